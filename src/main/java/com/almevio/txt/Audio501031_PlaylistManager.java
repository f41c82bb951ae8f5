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
 * A service that loads, expands and saves Playlists, and broadcasts the
 * results locally.
 */
public class Audio501031_PlaylistManager extends IntentService {
	// Actions
	private static final String ACTION_PREFIX = "com.almevio.txt.Audio501031.PlaylistManager.";

	/**
	 * Handled early in onStartCommand, because IntentService runs onHandleIntent serially and a
	 * queued cancel would arrive only after the work it should stop.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * This prefix lacks the "Audio501031." segment used by the action prefix, so receivers must
	 * use these exact constants rather than rebuild the keys.
	 */
	private static final String EXTRA_PREFIX = "com.almevio.txt.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.almevio.txt.Audio501031.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static so expand and save requests, each handled in a later onHandleIntent call, can reach
	 * the Playlist from an earlier load.
	 */
	private static Playlist loadedPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Creates an Intent that requests loading a Playlist.
	 * @param context Context to use
	 * @param filename Filename of Playlist to load
	 * @return Intent to start Audio501031_PlaylistManager with
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio501031_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No max age, so the age of the saved Playlist is not checked
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Indicates whether or not the current operation has been cancelled
	 */
	private volatile boolean cancelled;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
	 * while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status; setStatus also persists it so static callers without an
	 * instance can read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Default constructor
	 */
	public Audio501031_PlaylistManager() {
		super("Audio501031_PlaylistManager");
	}

	/**
	 * Loads Playlist.
	 * @param playlistFilename Filename of Playlist to load
	 * @param maxAge Max age in milliseconds a Playlist can be in order to load
	 *            it (0 or less for no limit).
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus status = null;
			try {
				long now = System.currentTimeMillis(), age;
				loader.load(this, playlistFilename);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						age = now - loader.timestamp;
						// With maxAge 0 or less any age is accepted. Otherwise a negative age
						// (creation time in the future) is rejected as stale too. For example,
						// maxAge 86400000 and age 90000000 gives STALE.
						if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
							setStatus(PlaylistStatus.STALE);
							// Returns before the final status check, so STALE stays the recorded
							// status and the caller broadcasts NOT_LOADED with it.
							return null;
						}
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Only the exception paths set this local; the success and stale paths already called
			// setStatus themselves.
			if (status != null) {
				setStatus(status);
			}
		}
		return result;
	}

	/**
	 * Saves Playlist
	 * @param playlist Playlist to save
	 * @param playlistFilename Filename of Playlist to save
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean saved = false;
		// A null playlist or an empty or null filename skips saving and falls through to
		// ERROR_SAVING below.
		if ((playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				if (saved) {
					// Broadcast saved intent
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, playlistFilename);
					// The SAVED status has already been persisted before receivers hear of it, so
					// a getStatus call from a receiver sees SAVED.
					broadcastManager.sendBroadcast(intent);
				}
			} else {
				return;
			}
		}
		if (!saved) {
			// Set status to error
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast error intent
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Broadcasts error intent with current status
	 * @param filename Filename of Playlist related to error (null if error is
	 *            not Playlist-related).
	 * @param playlistId Playlist ID of Playlist related to error (null if error
	 *            is not Playlist-related).
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was last set, so callers must call setStatus before
		// broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Retrieves status of current operation.
	 * @param context Context to use
	 * @return Status of last operation as stored in the preferences
	 *         ({@link PlaylistStatus#UNKNOWN} if none is stored).
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			// valueOf throws if the stored text is not a current enum constant name, for example
			// after a constant is renamed.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Indicates whether or not currently expanding
	 * @param context Context to use
	 * @return true if an expand is currently in progress
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether or not currently loading
	 * @param context Context to use
	 * @return true if a load (or expand) is currently in progress
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading, and in isSaving as saving, because an expand may end with a
		// save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Indicates whether or not currently saving
	 * @param context Context to use
	 * @return true if a save (or expand) is currently in progress
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Handles load, expand and save requests for {@link Playlist}.
	 * @param intent Intent passed to service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction(), broadcastAction;
			Intent broadcastIntent;
			// Handle load Intent
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a one-day limit applies (86400000 ms); createLoadIntent
				// passes 0 to disable the limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel sent during the load is detected here, because onStartCommand sets
					// the flag and the loader state from another thread.
					if (!cancelled && ((loader == null) || !loader.isCancelled())
							&& ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							// Broadcast Intent if Playlist loaded
							if (playlist != null) {
								broadcastAction = BROADCAST_PLAYLIST_LOADED;
								broadcastIntent = new Intent();
								broadcastIntent.setAction(broadcastAction);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast Intent if Playlist not loaded
							broadcastAction = BROADCAST_PLAYLIST_NOT_LOADED;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(broadcastAction);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, for example STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Set status to cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast error intent
						broadcastError(filename, null);
					}
				} else {
					// Set status to error
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast error intent
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = loadedPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Missing extras default to 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0), descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports ERROR_SAVING
					// for it.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					// Check to make sure not cancelled
					if (cancelled) {
						// Set status to cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast error intent
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								String[] files = null, titles = null, descriptions = null, trackTypes = null;
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (expander != null) {
									files = res.getStringArray(filesResId);
									titles = res.getStringArray(titlesResId);
									descriptions = res.getStringArray(descriptionsResId);
									trackTypes = res.getStringArray(trackTypesResId);
									// Copy settings from the source Playlist
									expander.timestamp = playlist.timestamp;
									expander.description = playlist.description;
									expander.title = playlist.title;
									expander.version = playlist.version;
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Checked after expanding, so a cancel that reaches the expander mid-run wins
					// over a partial result.
					if (((expander != null) && expander.isCancelled())) {
						// Set status to cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast error intent
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Broadcast Intent if Playlist expanded
						if (newPlaylist != null) {
							broadcastAction = BROADCAST_PLAYLIST_EXPANDED;
							broadcastIntent = new Intent();
							broadcastIntent.setAction(broadcastAction);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared Playlist before the broadcast, so receivers
							// calling getLoadedPlaylist get the expanded one.
							loadedPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the EXPANDED broadcast, so receivers see EXPANDED before any
						// SAVED or save error.
						if (saveAfterExpanding) {
							// Save expanded Playlist to the requested file
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast error intent
						broadcastError(null, playlistId);
					}
				} else {
					// Set status to error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast error intent
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here (cancelling is handled in onStartCommand)
			}
		}
	}

	/**
	 * Handles cancel requests as soon as they arrive
	 * @param intent Intent passed to service
	 * @param flags Flags passed to service
	 * @param startId ID passed to service
	 * @return Result of the superclass implementation
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancelled
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super, so it is queued too, and
				// onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets up service
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Destroys service (called when service killed or stopSelf called).
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not cut short; loads and expands are
		// stopped.
		if (status != PlaylistStatus.SAVING) {
			// Cancel processing of Loader
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		// Cancel processing of Expander
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Sets current status of Audio501031_PlaylistManager
	 * @param status Value to set status to
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the status is on disk before the next step reads
				// it.
				editor.commit();
			}
		}
	}

	/**
	 * Retrieves Playlist last loaded by Audio501031_PlaylistManager.
	 * @return Playlist that was last loaded or expanded, or null if there is
	 *         none.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Lets other code replace the shared Playlist that expand and save requests work on.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio501031_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
}
