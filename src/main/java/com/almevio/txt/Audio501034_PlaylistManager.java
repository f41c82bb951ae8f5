/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, and reports each outcome
 * as a local broadcast. A load reads a file through Playlist.PlaylistLoader, checks its age and,
 * on success, stores it in the static currentPlaylist. An expand takes that current playlist,
 * feeds four string-array resources to a Playlist.PlaylistExpander, replaces currentPlaylist with
 * the result and can then save it. Every status change goes through setStatus, which also persists
 * it to shared preferences, so the static readStatus and isLoading helpers can check progress
 * without a service instance. A cancel action, handled in onStartCommand on the main thread, flags
 * the running work, cancels the loader and expander, then stops the service.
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
 * Work runs one intent at a time on the worker thread, while onStartCommand and onDestroy run on
 * the main thread and can reach the loader, expander and cancelled fields during that work.
 */
public class Audio501034_PlaylistManager extends IntentService {
    private static final String TAG = "Audio501034_PlaylistManager";

    /**
     * Action and broadcast strings start with this prefix; the EXTRA_ keys use a different prefix
     * and do not.
     */
    private static final String ACTION_PREFIX = "com.almevio.txt.Audio501034.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = "com.almevio.txt.Audio501034.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST
            = "com.almevio.txt.Audio501034.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL_PLAYLIST_MANAGER
            = "com.almevio.txt.Audio501034.PlaylistManager.action.CANCEL";

    /**
     * Each broadcast is sent with Intent.CATEGORY_DEFAULT; the loaded one carries the filename and
     * playlist id, the not-loaded one the status name and filename.
     */
    private static final String BROADCAST_PLAYLIST_LOADED
            = "com.almevio.txt.Audio501034.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
            = "com.almevio.txt.Audio501034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED
            = "com.almevio.txt.Audio501034.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED
            = "com.almevio.txt.Audio501034.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS and, only when they are non-null, EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    private static final String BROADCAST_ERROR
            = "com.almevio.txt.Audio501034.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.almevio.txt.PlaylistManager.extra.FILENAME";
    /**
     * A long extra; 0 or less disables the age check, and an absent extra falls back to
     * DEFAULT_MAX_AGE_MSECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.almevio.txt.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.almevio.txt.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.almevio.txt.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of string arrays, read with a default of 0, so an expand intent must supply all
     * four for the lookups to find arrays.
     */
    private static final String EXTRA_FILES_RES_ID = "com.almevio.txt.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.almevio.txt.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.almevio.txt.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.almevio.txt.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.almevio.txt.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PLAYLIST_MANAGER_PREFS = "com.almevio.txt.Audio501034.PlaylistManager";
    /**
     * The value stored under this key is always a PlaylistStatus name written by setStatus, which
     * lets readStatus convert it back with valueOf.
     */
    private static final String PLAYLIST_STATUS_KEY = "STATUS";

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day.
     */
    private static final long DEFAULT_MAX_AGE_MSECS = 86400000L;

    /**
     * In-memory copy of the last status; broadcasts read it, so setStatus must run before they are
     * built.
     */
    private volatile PlaylistStatus status;

    /**
     * Static, so the current playlist is shared with the static accessors and outlives a single
     * service instance while the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Held in fields so the main thread can cancel them; volatile so that thread sees the objects
     * the worker thread assigned.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so every broadcast below has a
     * manager.
     */
    private LocalBroadcastManager broadcaster;

    public Audio501034_PlaylistManager() {
        // The name passed to IntentService names its worker thread; the initial UNKNOWN status is
        // kept only in memory, not persisted.
        super(TAG);
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates an intent to load a playlist with the specified filename.
     *
     * @param context the context calling the loading of the playlist
     * @param filename the filename of the playlist to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent addressed to this service class, so only it receives the load action.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST
                , null   // No data URI
                , context
                , Audio501034_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of 0 disables the check for a stale playlist
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handles the load, expand and save actions.
     * <p>
     * The result of each action is sent through the local broadcast manager.
     *
     * @param intent the intent naming the action and carrying its extras
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and changes no status.
        if (intent != null) {
            final String action = intent.getAction();

            // Take action depending on action passed with the intent
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Actual loading occurs in a worker method: loadPlaylist(...)
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by createLoadIntent always carry 0 here, so the one-day default
                // applies only to intents built without that extra.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MSECS);
                // An empty or null filename ends with ERROR_LOADING and an error broadcast that
                // omits the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename,maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns because onStartCommand
                    // may set these flags while the load runs; it takes precedence, so a cancelled
                    // load never becomes the current playlist even if one was built.
                    if (cancelled   // The service was cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before sending the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_FILENAME, filename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(newIntent);
                        }
                    } else {
                        Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status comes from loadPlaylist: NOT_FOUND, STALE or ERROR_LOADING,
                        // or still LOADING when the loader reported failure without throwing.
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(newIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a setCurrentPlaylist call during expansion does not
                // change the playlist being expanded.
                Playlist playlist = currentPlaylist;
                final Playlist expandedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is excluded here; with a null filename saveAfter can
                    // still be true, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter =
                            !"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resource work; this path returns at once, so nothing
                    // below runs for a cancelled expand.
                    if (cancelled) {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // Stored in the field rather than a local so onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.name
                            );
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                String[] filesArray =
                                        resources.getStringArray(filesResId);
                                String[] titlesArray =
                                        resources.getStringArray(titlesResId);
                                String[] descriptionsArray =
                                        resources.getStringArray(descriptionResId);
                                String[] trackTypesArray =
                                        resources.getStringArray(trackTypeResId);
                                // Copy the playlist's settings to the expander
                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expander.timestamp = playlist.timestamp;
                                expander.title = playlist.title;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                expandedPlaylist = expander
                                        .expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                        .build();
                            }
                        }
                    }
                    // A cancel that arrives during expand wins over any result, and the playlist
                    // is neither replaced nor saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the expanded playlist becomes current and
                        // before the broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        // Notify the local broadcaster
                        if (expandedPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting, as in the load branch, so receivers
                            // read the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(newIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so its status (SAVING, then
                        // SAVED or ERROR_SAVING) replaces EXPANDED in the persisted state.
                        if (saveAfter) {    // Only if a non-empty filename was given
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {    // There is no current playlist
                    // Without a loaded playlist there is nothing to expand; the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // The actual saving occurs in a worker method: savePlaylist(...)
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment; a null playlist or a null or
                // empty filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Attempts to load a playlist with the specified filename.
     *
     * @param filename name of the file to load
     * @param maxAgeMillisecs maximum accepted age of the file, or 0 or less for no limit
     * @return the playlist or null if it could not be loaded, was cancelled or is stale
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Stays null on cancellation, failure, a stale file or an exception; the caller tells
        // these apart through status and the cancel flags.
        Playlist playlist = null;

        // Kept in the field so a cancel from the main thread can set its state to CANCELLED while
        // load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {    // Loader created OK
            try  {
                // The time is taken before loading, so the age is measured from when the load
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing to return when loading was cancelled or failed
                } else {    // A playlist should be ready
                    // For example, with now = 100,000,000 and timestamp = 10,000,000, age is
                    // 90,000,000, above the 86,400,000 default, so the playlist is STALE.
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, is treated as stale
                    // unless the age check is disabled.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation and makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Returns the status of the last playlist that was worked with.
     *
     * @param context the context whose persisted state has to be read
     * @return The last status written
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been persisted under the key.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_STATUS_KEY)) {
            String statusStr
                    = prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Returns the prefix of the action strings of <code>Audio501034_PlaylistManager</code>.
     *
     * @return prefix ending with the dot (.) character
     */
    public static String getActionPrefix() {
        // Lets receivers filter broadcasts by prefix; it does not match the EXTRA_ keys.
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist
     * @param playlist the playlist or null to clear it
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Changes the playlist that later expand and save actions use; a load or expand in
        // progress keeps its own copy.
        currentPlaylist = playlist;
    }
    private static final String ACTION_SAVE_PLAYLIST
            = "com.almevio.txt.Audio501034.PlaylistManager.action.SAVE";
    /**
     * Saves the specified playlist to a file on the local device.
     * @param playlist the playlist to save
     * @param filename name of the destination file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Both the in-memory and persisted status become ERROR_SAVING before the error broadcast,
        // which reads the status field.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being saved; while status is SAVING,
            // onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is set before the broadcast, so a receiver calling readStatus sees it.
                setStatus(PlaylistStatus.SAVED);
                Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(newIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename,null);
            }
        }
    }

    private void setStatus(final PlaylistStatus state) {
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value on disk.
        status = state;
        // Persist the status so that other components can read it
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the status first; each caller here does so.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(newIntent);
    }

    static Playlist getCurrentPlaylist() {
        // May be null before the first successful load or after setCurrentPlaylist(null).
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, so it works from any component without a bound or running
        // service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, since an expand can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; other running or pending loads are marked
        // CANCELLED directly.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isRunning() || loader.isPending())) {
            // Stop the loader unless a save is in progress
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // The expander is cancelled whether or not a save is running.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because the worker thread may be busy with a long
            // load or expand, and a queued intent would wait behind it.
            if (ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) {
                // Cancel loading and expanding, if any
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Kill self (calling onDestroy...)
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it because
        // its action matches no branch.
        return super.onStartCommand(intent, flags, startId);
    }




}
