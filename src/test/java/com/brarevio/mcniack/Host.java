package com.brarevio.mcniack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Does the host's part of Android for the app under Robolectric: hands each service intent that the
 * app starts to its service (one running instance a class), destroys a service once it stopped
 * itself after its last start, and records every local broadcast of the app.
 */
final class Host {
    /**
     * Pairs of a prefix and space-separated names. The filter gets prefix+name for each name.
     */
    private static final String[] BROADCASTS = {
            "com.brarevio.mcniack.AudioCache.broadcast.", "ALREADY_IN_CACHE DOWNLOADING DOWNLOADED STATUS_CHANGE DELETED SAVED LOADED CANCELLED ERROR",
            "com.brarevio.mcniack.FileDownloader.broadcast.", "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR",
            "com.brarevio.mcniack.AudioCacheSaver.broadcast.", "SAVED CANCELLED ERROR",
            "com.brarevio.mcniack.AudioCacheLoader.broadcast.", "LOADED FILE_NOT_FOUND CANCELLED ERROR",
            "com.brarevio.mcniack.AudioCacheUpdater.broadcast.", "SAVED CANCELLED ERROR",
            PlaylistManager.ACTION_PREFIX + "broadcast.",
            "ERROR PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED",
    };

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so received() and actions() can iterate while the receiver adds.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Start id of each class's last start. A stopSelf with an older id leaves the service running.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final BroadcastReceiver receiver;
    private int startId;

    Host(final PrintStream log) {
        IntentFilter filter = new IntentFilter();
        for (int i = 0; i < BROADCASTS.length; i += 2)
            for (String name : BROADCASTS[i + 1].split(" "))
                filter.addAction(BROADCASTS[i] + name);
        // Lets broadcasts that carry CATEGORY_DEFAULT match. Intents with no category match either
        // way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (log != null)
                    log.println(intent.getAction() + " " + intent.getExtras());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Ends the app's run: its services are destroyed and the recording stops. */
    void close() {
        // Keys are copied first because the loop removes from running.
        for (String name : running.keySet().toArray(new String[0]))
            running.remove(name).destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** The running instance of the service, created as Android creates it for a bind or a start. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            // Only create() is called here. onStartCommand runs once for each start handed on in
            // runUntil.
            controller = Robolectric.buildService(type).create();
            running.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Binds to the service as a client in this process does: through its LocalBinder. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> type) {
        // onBind must return a LocalBinder of T; any other binder fails the cast.
        return ((LocalBinder<T>) service(type).onBind(new Intent(app, type))).getService();
    }

    /** Stops the service, as stopService or the system does. */
    void stop(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = running.remove(type.getName());
        if (controller != null)
            controller.destroy();
    }

    /** Hands on the started services and runs the main looper until done holds; fails after 20 s. */
    void runUntil(String what, Condition done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                // startId rises across all classes, so each start gets a new, larger id.
                lastStartIds.put(type.getName(), ++startId);
                running.get(type.getName()).withIntent(next).startCommand(0, startId);
            }
            // Runs the main-thread work queued so far, which delivers the pending local
            // broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            for (String name : running.keySet().toArray(new String[0])) {
                ShadowService shadow = shadowOf(running.get(name).get());
                // Only a stopSelf with the latest start id destroys the service. A class never
                // started has -1, which never matches.
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.getOrDefault(name, -1))
                    running.remove(name).destroy();
            }
            if (done.holds())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + "; broadcasts: " + actions());
            // A short pause lets worker threads progress between passes.
            Thread.sleep(5);
        }
    }

    /** Runs until a local broadcast with one of these actions has been received, and returns it. */
    Intent runUntilBroadcast(String... actions) throws Exception {
        // An array, so the lambda can hand the match back.
        Intent[] found = new Intent[1];
        runUntil(String.join(" or ", actions), () -> {
            for (String action : actions)
                if ((found[0] = received(action)) != null)
                    return true;
            return false;
        });
        return found[0];
    }

    /** The last broadcast received with this action, or null. */
    Intent received(String action) {
        // Keeps the last match, so a repeated action returns the newest broadcast.
        Intent found = null;
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                found = intent;
        return found;
    }

    String actions() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : broadcasts)
            text.append(intent.getAction().replace("com.brarevio.mcniack.", "")).append(' ');
        return text.toString();
    }

    interface Condition {
        boolean holds() throws Exception;
    }
}
