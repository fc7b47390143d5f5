package com.brarevio.mcniack;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService whose work, once the service is stopped, ends with a CANCELLED broadcast.
 */
abstract class CancellableIntentService extends IntentService {
    /** Set when the service is stopped; work that is still running checks it. */
    volatile boolean cancelled;

    CancellableIntentService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy. The worker thread may still be inside onHandleIntent and
        // sees the flag through volatile.
        cancelled = true;
        super.onDestroy();
    }

    /** For a service started with startForegroundService: a notification while it works. */
    final void enterForeground(int notificationId) {
        // On Android 8 and later the notification goes to channel "audio_cache", which has to
        // exist for it to show.
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    final void send(Intent broadcast) {
        // An intent with a category matches only filters that list it, so receivers must include
        // CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
