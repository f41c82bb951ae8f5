/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is handled at once on the main thread in onStartCommand by flagging the loader, the
 * expander and the service. Each step records a PlaylistStatus both in a volatile field and in a
 * private preferences file, so UI code can poll it through readStatus. Results go out as local
 * broadcasts carrying status, filename and playlist id extras. The static sCurrentPlaylist is
 * filled by a successful load or expand, or by setCurrentPlaylist, and EXPAND and SAVE read it, so
 * one of those must come first.
 */
package com.almevio.txt;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio501029_PlaylistManager extends IntentService {

    /**
     * Used to build both the request actions and, through BROADCAST_PREFIX, the names of the
     * result broadcasts.
     */
    static final String ACTION_PREFIX = "com.almevio.txt.Audio501029.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Extra keys use a prefix of their own, not ACTION_PREFIX, so senders and receivers must use
     * these constants rather than rebuild the strings.
     */
    private static final String EXTRA_PREFIX = "com.almevio.txt.PlaylistManager.extra.";

    /**
     * This preferences file holds only the status name under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.almevio.txt.Audio501029.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum playlist age in milliseconds; zero or a negative value turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Package-visible so receivers can read the status and playlist id from the broadcasts.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The same string as BROADCAST_PREFIX + "ERROR", so all five broadcast actions share one
     * prefix.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Set in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once CANCEL arrives every later LOAD or EXPAND handled by this
     * instance ends in a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save; volatile so a CANCEL on the main thread reaches the
     * instance the worker is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Current playlist loaded/expanded by this service.
     */
    private static Playlist sCurrentPlaylist;

    /**
     * Passes a max age of 0, so the loaded playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio501029_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The name is given to the worker thread.
     */
    public Audio501029_PlaylistManager() {
        super("Audio501029_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL interrupt work in
     * progress instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state field, the expander through its
                    // cancel method.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still handed on, so a CANCEL also reaches onHandleIntent later, where no
        // branch matches it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running; only loading or expanding work is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // loading or expanding or saving can be interrupted
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename gives ERROR_LOADING; with null, the error broadcast
                // carries no filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns, so a load that set FRESH and notified
                    // AudioService is still reported as CANCELLED_LOADING; an expander left from
                    // an earlier EXPAND also counts.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // The broadcast carries the status loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader reported failure.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a later change to the static does not affect this
                // expansion.
                final Playlist playlist = sCurrentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four array ids must be supplied, since getStringArray throws
                    // Resources.NotFoundException for an id with no string array and 0 is the
                    // default.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test; savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    boolean bSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Checked before any array is read, so a cancel that came earlier costs no
                    // work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so CANCEL and onDestroy can
                            // reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] cachedFileNames = resources.getStringArray(filesResId);
                                final String[] cachedTitles = resources.getStringArray(titlesResId);
                                final String[] cachedDescriptions = resources.getStringArray(descriptionsResId);
                                final String[] cachedTrackTypes = resources.getStringArray(trackTypesResId);
                                expander.timestamp = playlist.timestamp; // carry the original playlist's properties over
                                expander.description = playlist.description;
                                expander.title = playlist.title;
                                expander.version = playlist.version;
                                // Blocks the worker thread until the expansion ends or is
                                // cancelled.
                                expandedPlaylist = expander
                                        .expand(cachedFileNames, cachedTitles, cachedDescriptions, cachedTrackTypes)
                                        .build();
                            }
                        }
                    }

                    // the expansion may have been cancelled meanwhile
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            // This also replaces sCurrentPlaylist with the expanded playlist, so a
                            // following SAVE writes the expanded form.
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (bSaveAfterExpanding) {
                                // savePlaylist sets its own status and broadcast, so the recorded
                                // status moves on from EXPANDED to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist the error broadcast has neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded first so onDestroy does not cancel the save loader.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = sCurrentPlaylist;
                // A null current playlist or a null or empty filename ends in ERROR_SAVING.
                savePlaylist(playlist, filename);
            }

        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and its age is within
     * maxAge; with maxAge 86400000 and a file two days old, age is 172800000, so status becomes
     * STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;

        // Assigned before load starts so a CANCEL can mark this instance.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long loadTimestamp = System.currentTimeMillis();
                loader.load(this, filename);
                // playlist loading can be interrupted
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A timestamp later than the load time gives a negative age, which is treated
                    // as stale unless maxAge is zero or less.
                    final long age = (loadTimestamp - loader.timestamp);
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // AudioService is told here, before onHandleIntent checks for
                        // cancellation.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
        }

        // Applied after the try so an exception's status replaces LOADING.
        if (errorStatus != null) {
            setStatus(errorStatus);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one built around the playlist to save; onDestroy
            // leaves it running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on a null playlist, a null or empty filename, or an IOException while saving.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so when this returns, readStatus from other components already
     * sees the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                // status allows us to detect if service is busy loading/expanding playlist
                // and to check the results of the asynchronous tasks (e.g. whether loaded successfully )
                // from the UI/Activity via their broadcasts
                sharedPrefEditor.putString(PREF_STATUS, status.name());
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * The status extra is always added; filename and playlist id only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Local broadcasts reach only receivers registered in this process.
        mBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        mBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Assigned before the broadcast is sent, so a receiver calling getCurrentPlaylist gets
            // this playlist.
            sCurrentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            mBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaces the loaded playlist with the expanded one before receivers are notified.
            sCurrentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            mBroadcastManager.sendBroadcast(intent);
        }
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * The status comes from the preferences file, so it is the last value written, which may be
     * from an earlier run of the service.
     */
    static boolean isExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * call this from UI to know the status of the IntentService at any given time
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        // UNKNOWN is returned when no status has been written yet.
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = activity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
            // valueOf accepts only enum names; setStatus writes only name() values.
            ret = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without a prior LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }
}
