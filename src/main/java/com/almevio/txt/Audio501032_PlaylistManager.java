/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Each step records a status both in a volatile field and
 * in private shared preferences, so static checks from other components can read it. A load reads
 * a named file through a loader, accepts it only if it is young enough, publishes it as the shared
 * current playlist and notifies the audio service. An expand builds a new playlist from the
 * current one plus four string-array resources, replaces the current playlist and may then save
 * it. A cancel is acted on before it is queued, flagging the running loader or expander.
 */
package com.almevio.txt;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio501032_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.almevio.txt.Audio501032.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.almevio.txt.Audio501032.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.almevio.txt.Audio501032.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.almevio.txt.Audio501032.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.almevio.txt.Audio501032.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.almevio.txt.Audio501032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.almevio.txt.Audio501032.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.almevio.txt.Audio501032.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.almevio.txt.Audio501032.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = "com.almevio.txt.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.almevio.txt.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.almevio.txt.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.almevio.txt.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.almevio.txt.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.almevio.txt.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.almevio.txt.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.almevio.txt.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.almevio.txt.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_MANAGER_PREFS = "com.almevio.txt.Audio501032.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * In-memory copy of the last status written by setStatus; the broadcast builders and onDestroy
	 * read this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread in onHandleIntent. It
	 * is not reset within this instance, so once set, any later load, and any later expand that
	 * has a current playlist, reports cancellation.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives individual service instances; the load and expand handlers
	 * replace it and the save handler reads it.
	 */
	private static Playlist currentPlaylist;

	public Audio501032_PlaylistManager()
	{
		super("Audio501032_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return "com.almevio.txt.Audio501032.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
	 * the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * commit writes to storage before returning, so a readStatus call from another component sees
	 * the new value as soon as this method returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the age check
	 * passes. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
	 * status still LOADING when the loader failed or was cancelled without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				// The clock is read before loading, so time spent in load does not count towards
				// the playlist's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					// Example: with a max age of 86,400,000 ms, a timestamp 90,000,000 ms old
					// gives STALE. A timestamp in the future gives a negative age, which is also
					// STALE unless the max age is non-positive.
					long age = now - this.loader.timestamp;
					// a non-positive max age accepts a playlist of any age
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Sends the current status as the reason, so callers must set an error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * A max age of 0 accepts the playlist however old it is, overriding the one-day default used
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadNow = new Intent(ACTION_LOAD, null, context, Audio501032_PlaylistManager.class);
		loadNow.putExtra(EXTRA_FILENAME, filename);
		loadNow.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadNow;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they reflect the last value written by any
	 * instance of the service, not only a running one.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, a pending or running loader is left alone so the write is not interrupted; an
	 * expander that is pending or running is cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
			{
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent joins the worker queue, so a cancel reaches the
	 * job in progress instead of waiting behind it. The cancel intent itself is still queued and
	 * does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, used only when the
				// intent carries no max-age extra.
				long defaultMaxAge = 24L * 60L * 60L * 1000L;
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);
				if (filename == null || "".equals(filename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel that arrives during the load takes priority over a successful result:
				// nothing is published and an error broadcast is sent instead.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						this.setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(broadcast);
					}

					return;
				}
				// Reached when loading produced no playlist; the status extra tells receivers why,
				// such as STALE, NOT_FOUND, ERROR_LOADING, or LOADING if it was never changed.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, this.status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(broadcast);
				return;
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = this.getCurrentPlaylist();
				if (playlist != null)
				{
					String playlistId = playlist.id;
					Playlist expanded = null;
					boolean saveAfterExpanding = false;
					// Each resource id defaults to 0 when absent, and getStringArray(0) throws
					// Resources.NotFoundException, so all four extras must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test, so the flag is read; savePlaylist
					// then reports ERROR_SAVING. Only an empty filename disables saving.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Carries the source playlist's timestamp, description, title and
								// version into the expander before building.
								this.expander.timestamp = playlist.timestamp;
								this.expander.description = playlist.description;
								this.expander.title = playlist.title;
								this.expander.version = playlist.version;
								expanded = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}

						}

					}
					// Checked after expansion, so a cancel made while expanding takes priority
					// over a non-null result.
					if (this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so receivers calling getCurrentPlaylist see the new one.
							this.setCurrentPlaylist(expanded);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
						// When saving follows, the status moves from EXPANDED to SAVING and then
						// to SAVED or ERROR_SAVING, and a saved broadcast follows the expanded
						// one.
						if (saveAfterExpanding)
						{
							this.savePlaylist(expanded, filename);
						}

					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}

				}
				else
				{
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries no playlist id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}

			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whichever playlist is current; if none was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(this.getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader for writing and stores it in the shared loader field,
	 * which onDestroy does not cancel while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		// Sets SAVING again because the expand path calls this method directly, without going
		// through the save action.
		this.setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader != null)
		{
			try
			{
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(broadcast);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}

		}
	}
}
