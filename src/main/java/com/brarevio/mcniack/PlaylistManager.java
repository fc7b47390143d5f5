/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so other components can poll
 * progress through readStatus and the is… helpers. A loaded or expanded playlist is stored in the
 * static currentPlaylist, which expand and save then read, so a load or a setCurrentPlaylist call
 * must come first. Cancel requests are acted on in onStartCommand on the main thread, which flips
 * flags that the worker checks between steps.
 */
package com.brarevio.mcniack;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

  public static final String ACTION_PREFIX = "com.brarevio.mcniack.Audioplayer_1617492533_d2f98e5f8d.PlaylistManager.";
  public static final String EXTRA_PREFIX = "com.brarevio.mcniack.PlaylistManager.";
  public static final String PREFS_NAME = "com.brarevio.mcniack.Audioplayer_1617492533_d2f98e5f8d.PlaylistManager";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String BRC_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  public static final String BRC_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String BRC_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BRC_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BRC_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  /**
   * These resource-id extras are private and never put by this class; when an expand intent lacks
   * one, getIntExtra yields 0 for it.
   */
  private static final String EX_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EX_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EX_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EX_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public static final String EX_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  public static final String EX_STATUS = EXTRA_PREFIX + "extra.STATUS";
  public static final String EX_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  public static final String EX_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  public static final String EX_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  /**
   * Shared-preferences key under which setStatus stores the enum name and readStatus parses it
   * back.
   */
  private static final String KEY_STATUS = "STATUS";
  /**
   * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
   * worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set by a cancel request and never reset here, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;
  /**
   * Published so onStartCommand and onDestroy, on the main thread, can mark the running load or
   * save cancelled.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Static, so it outlives each service instance; a later expand or save works on whatever the
   * last load or expand stored.
   */
  private static Playlist currentPlaylist;

  public PlaylistManager() {
    super("PlaylistManager");
  }

  /**
   * A max age of 0 turns the age check in loadPlaylist off, so any successfully read file is
   * accepted; without this extra onHandleIntent would default to one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
    intent.putExtra(EX_FILENAME, filename);
    intent.putExtra(EX_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the file loaded, was not cancelled and is fresh enough; every
   * other path returns null and leaves the reason in status, except a cancelled load, which keeps
   * LOADING for onHandleIntent to handle.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    try {
      long nowMillis = System.currentTimeMillis();
      playlistFile.load(this, filename);
      if (!playlistFile.isCancelled() && !(playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED)) {
        // Loaded and not cancelled -> check age of data
        long age = nowMillis - playlistFile.timestampMillis;
        // Example: maxAgeMillis 86400000 and a file stamped two days before gives age 172800000,
        // which is STALE; a timestamp later than now gives a negative age, also STALE, unless
        // maxAgeMillis is 0 or less.
        if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
          // Within max age or age filter disabled
          playlist = new Playlist(playlistFile, this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist here, before onHandleIntent checks for cancellation
          // and publishes it as current.
          AudioService.onPlaylistLoaded(playlist);
        } else {
          // Too old
          setStatus(PlaylistStatus.STALE);
        }
      } else if (playlistFile.state == Playlist.PlaylistFile.LoadState.FAILED) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Returns UNKNOWN when nothing is stored yet; a stored string that is not a PlaylistStatus name
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename fails at once with ERROR_SAVING; on success the
   * early return skips the error tail, and an IOException falls through to it.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replacing playlistFile means a later cancel targets this save; onDestroy skips it while
    // status is SAVING.
    playlistFile = new Playlist.PlaylistFile(playlist);
    try {
      playlistFile.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is written first, then the value is committed to preferences synchronously, so
   * broadcastError and readers of the preferences see the same status once this returns.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    putStatus(KEY_STATUS, newStatus);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(PlaylistManager.BRC_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(PlaylistManager.EX_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus value) {
    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }

  /**
   * The status extra is read from the field, so callers call setStatus first to report the right
   * reason.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(PlaylistManager.BRC_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(PlaylistManager.EX_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(PlaylistManager.EX_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(PlaylistManager.EX_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * These helpers read the persisted status rather than the field, so they work from any
   * component; a stored EXPANDING stays until the next setStatus.
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast method depends on this being set, which holds because onCreate runs before
    // any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stop running load and expand work, unless a save is in progress
    if (status != PlaylistStatus.SAVING && playlistFile != null) {
      // Only a load or save in STARTED or RUNNING is marked cancelled; finished work is left as it
      // is.
      boolean fileThreadRunning =
              (playlistFile.state == Playlist.PlaylistFile.LoadState.STARTED
                      || playlistFile.state == Playlist.PlaylistFile.LoadState.RUNNING);
      if (fileThreadRunning) {
        playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
    }
    if (playlistExpander != null) {
      boolean expanderThreadRunning =
              (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.STARTED
              || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING);
      if (expanderThreadRunning) {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one intent at a time; each branch sets its status first so
   * isLoadingOrExpanding and the like report progress while the work runs.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    Playlist playlist;
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EX_FILENAME);
        // The default max age is one day: 24 * 60 * 60 * 1000 = 86400000 ms.
        final long maxAgeMillis = intent.getLongExtra(EX_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancelled?
        if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())) {
          // Checked after loading because a cancel can arrive on the main thread mid-load; it then
          // overrides even a successful load, which is not made current.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          Intent loadIntent = new Intent();
          loadIntent.setAction(BRC_PLAYLIST_LOADED);
          loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Made current before the broadcast is sent, so receivers calling getCurrentPlaylist see
          // the new playlist.
          setCurrentPlaylist(playlist);
          loadIntent.putExtra(EX_FILENAME, filename);
          loadIntent.putExtra(EX_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(loadIntent);
        } else {
          Intent loadIntent = new Intent();
          loadIntent.setAction(BRC_PLAYLIST_NOT_LOADED);
          loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carrying the status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
          loadIntent.putExtra(PlaylistManager.EX_STATUS, status.name());
          loadIntent.putExtra(EX_FILENAME, filename);
          broadcastManager.sendBroadcast(loadIntent);
        }
        return;

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist sourcePlaylist = getCurrentPlaylist();
        if (sourcePlaylist != null) {
          final String playlistId = sourcePlaylist.id;
          final int filesResId = intent.getIntExtra(EX_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EX_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EX_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EX_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EX_FILENAME);
          // Only an empty string is excluded here; a null filename passes and is then rejected by
          // savePlaylist with ERROR_SAVING.
          final boolean saveAfterExpanding =
                  !"".equals(filename) && intent.getBooleanExtra(EX_SAVE_AFTER_EXPANDING, false);
          // Cancelled?
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          } else {
            Resources resources = getResources();
            if (resources != null) {
              // The expander copies the source's id, name and metadata, then expand(...).build()
              // produces the new playlist.
              playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              playlistExpander.title = sourcePlaylist.title;
              playlistExpander.image = sourcePlaylist.image;
              playlistExpander.description = sourcePlaylist.description;
              playlistExpander.flags = sourcePlaylist.flags;
              playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            } else {
              playlist = null;
            }
          }
          // Cancelled?
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the source playlist, not the expanded one.
            AudioService.onPlaylistExpanded(sourcePlaylist);
            Intent expandIntent = new Intent();
            expandIntent.setAction(BRC_PLAYLIST_EXPANDED);
            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            expandIntent.putExtra(EX_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandIntent);
            // The save runs after the expanded broadcast, so receivers get EXPANDED before SAVED
            // or an error.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        } else {
          // No current playlist
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          // Without a current playlist the error carries neither a filename nor a playlist id.
          broadcastError(null, null);
        }
        return;
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again unless its input is rejected.
        setStatus(PlaylistStatus.SAVING);
        playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EX_FILENAME);
        savePlaylist(playlist, filename);
        return;
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel reaches work already in
    // progress instead of waiting its turn.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      // PlaylistFile and PlaylistExpander are volatile, may be null
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      // stopSelf is called before super.onStartCommand queues this cancel intent, which does
      // nothing in onHandleIntent.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
