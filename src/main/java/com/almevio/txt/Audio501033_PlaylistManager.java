/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus
 * both in the volatile status field and in private SharedPreferences, so the static isLoading,
 * isSaving and isExpanding helpers can read progress from another component. A playlist that loads
 * or expands successfully is kept in a static shared field, and the EXPAND and SAVE actions read
 * it from there, so they need an earlier LOAD or a setSharedPlaylist call. CANCEL is acted on in
 * onStartCommand on the main thread: it sets a flag and marks the current loader or expander
 * cancelled, and onHandleIntent checks this once its work returns.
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

public class Audio501033_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread assigns these tasks while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by a CANCEL intent; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError sends it as the STATUS extra and
	 * onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives this instance, which IntentService stops once its queue is empty.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Assigned in onCreate; every broadcast in this class goes through it.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Audio501033_PlaylistManager() {
		super("Audio501033_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, which turns off the age check in loadPlaylist because only positive
	 * ages are tested; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.almevio.txt.Audio501033.PlaylistManager.action.LOAD", null, context, Audio501033_PlaylistManager.class);
		intent.putExtra("com.almevio.txt.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.almevio.txt.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader is neither cancelled nor failed and the data is
	 * fresh enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * with the caller's LOADING status left as it was after a cancel or a failure that threw
	 * nothing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loadTask = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loadTask != null) {
			try {
				// The current time before loading, so ageMS is how long ago the
				// loader's timestamp was taken; a negative age (timestamp in the future) also
				// counts as stale.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					long ageMS = now - loadTask.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp taken 90,000,000 ms
					// before now, ageMS exceeds the limit, so the status becomes STALE and null is
					// returned.
					if (maxAgeMillis > 0L) {
						if (ageMS < 0L || ageMS > maxAgeMillis) {
							// file is too old
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = loadTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus persisted, and returns UNKNOWN when no status has been
	 * stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus plistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.almevio.txt.Audio501033.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			plistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return plistStatus;
	}
	
	/**
	 * Every action and broadcast name used in this class starts with this prefix.
	 */
	public static String getActionPrefix() {
		return "com.almevio.txt.Audio501033.PlaylistManager.";
	}
	
	/**
	 * Lets other code set the playlist that EXPAND and SAVE will act on.
	 */
	static void setSharedPlaylist ( Playlist playlist ) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Moves the status to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to
	 * ERROR_SAVING with an error broadcast. It also replaces loadTask, and onDestroy leaves the
	 * loader alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.almevio.txt.Audio501033.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.almevio.txt.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Sets the field before persisting; commit writes synchronously, so readStatus in another
	 * component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus plistStatus) {
		status = plistStatus;
		SharedPreferences prefs = getSharedPreferences("com.almevio.txt.Audio501033.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", plistStatus.name());
				edit.commit();
			}
		}
	}

	
	/**
	 * The STATUS extra is whatever was set last, so each caller sets the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.almevio.txt.Audio501033.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.almevio.txt.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.almevio.txt.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.almevio.txt.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus plistStatus = readStatus(contextWrapper);
		return (plistStatus == PlaylistStatus.LOADING || plistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as saving, since an expansion may end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus plistStatus = readStatus(contextWrapper);
		return (plistStatus == PlaylistStatus.SAVING || plistStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get a broadcaster instance
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach a task while the
	 * worker is still busy with an earlier intent. The intent is still passed to super, which
	 * queues it even after stopSelf.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// check the action
		if (intent != null) {
			String action = intent.getAction();
			if ("com.almevio.txt.Audio501033.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loadTask != null) loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expandTask != null) expandTask.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels a pending or running load unless the status is SAVING, and always cancels an active
	 * expansion.
	 */
	@Override
	public void onDestroy() {
		// if there is a load/save in progress 
		if (status != PlaylistStatus.SAVING) {
			// cancel loading (but not saving because we don't want to interrupt that)
			if (loadTask != null) {
				if (loadTask.isPending() || loadTask.isRunning()) loadTask.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		// if expanding, cancel that
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.almevio.txt.Audio501033.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.almevio.txt.PlaylistManager.extra.FILENAME");
				// get max age, default 1 full day
				final long maxAgeMillis = intent.getLongExtra("com.almevio.txt.PlaylistManager.extra.MAX_AGE_MILLISECS", 
																(1000L * 60L * 60L * 24L));
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// check if have been cancelled
					if (cancelled || 
						(loadTask != null && loadTask.isCancelled() || 
								(expandTask != null && expandTask.isCancelled() ))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction("com.almevio.txt.Audio501033.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// store loaded playlist as shared playlist
								Audio501033_PlaylistManager.sharedPlaylist = playlist;
								// broadcast loaded playlist filename
								intent2.putExtra("com.almevio.txt.PlaylistManager.extra.FILENAME", filename);
								intent2.putExtra("com.almevio.txt.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcaster.sendBroadcast(intent2);
							}
						} else {
							// report that the playlist was not loaded
							Intent intent2 = new Intent();
							intent2.setAction("com.almevio.txt.Audio501033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS explains the null result: STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING when the loader stopped without throwing.
							intent2.putExtra("com.almevio.txt.PlaylistManager.extra.STATUS", status.name());
							intent2.putExtra("com.almevio.txt.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(intent2);
						}
					}
				} else { // filename is null/empty
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.almevio.txt.Audio501033.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// get resource ID's
					int filesResId = intent.getIntExtra("com.almevio.txt.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.almevio.txt.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.almevio.txt.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.almevio.txt.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// get the save to file flag
					final String filename = intent.getStringExtra("com.almevio.txt.PlaylistManager.extra.FILENAME");
					// savePlaylist turns a null filename into ERROR_SAVING.
					boolean saveToFile = (! "".equals(filename) &&
											intent.getBooleanExtra("com.almevio.txt.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// vars for holding loading stuff
					Playlist partialPlaylist;
					Resources res;
					String[] trackFilenames, titles, descriptions, trackTypes;
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// got the resources?
						res = getResources();
						if (res != null) {
							// The expander takes the id and name of the shared playlist, and the
							// header fields are copied over just below.
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expandTask != null) {
								trackFilenames = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								// The playlist-level fields are carried over to the expanded playlist.
								expandTask.timestamp = playlist.timestamp;
								expandTask.description = playlist.description;
								expandTask.title = playlist.title;
								expandTask.version = playlist.version;
								// got the contents, now save to playlist
								partialPlaylist = expandTask.expand(trackFilenames, titles, descriptions, trackTypes).build();
								// The copy, not the built object, becomes the shared playlist.
								newPlaylist = partialPlaylist != null ? partialPlaylist.copy() : null;
							}
						}
					}
					// This is checked first, so a cancelled expansion reports CANCELLED_EXPANDING
					// even when it produced a playlist.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// notify AudioService with the unexpanded playlist
						AudioService.onPlaylistExpanded(playlist);
						// store the new expanded playlist
						if (newPlaylist != null) {
							Intent intent2 = new Intent();
							intent2.setAction("com.almevio.txt.Audio501033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							Audio501033_PlaylistManager.sharedPlaylist = newPlaylist;
							intent2.putExtra("com.almevio.txt.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcaster.sendBroadcast(intent2);
						}
						// save the playlist
						if (saveToFile) {
							// Saving then moves the status from EXPANDED to SAVING and on to SAVED
							// or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There was no shared playlist to expand, so the error carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.almevio.txt.Audio501033.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no shared playlist, savePlaylist reports ERROR_SAVING.
				Playlist playlist = sharedPlaylist;
				String filename = intent.getStringExtra("com.almevio.txt.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.almevio.txt.Audio501033.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
