/*
 * Drives one audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, next and previous requests to AudioService
 * by starting it with action intents. The activity binds to AudioService in onStart and unbinds in
 * onStop, and serviceConnection reconciles the local playlist with the service's playlist before
 * honouring a pending auto-play track. Playback state comes back through local broadcasts handled
 * by the inner receivers, which update the title, seek bar, play and pause buttons and a blinking
 * elapsed-time label while paused. Expandable playlists are loaded, expanded and saved through
 * Audio501034_PlaylistManager, and context-menu actions cover track-info dialogs, ringtone
 * assignment after permission checks, sharing and cache downloads.
 */
package com.almevio.txt;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener in three roles. refreshAdapter passes it to PlaylistAdapter as
 * both the track-click and the context-menu listener, and onCreate registers it as the click
 * listener of the play, pause, previous, next, shuffle and repeat buttons, so onClick, onItemClick
 * and populateContextMenu all work on the same fields.
 */
public class Audio501034 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {
	private static boolean defaultFlag = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. updateSeekBar
	 * replaces the title from the service only while this is null or equals the no_track string,
	 * and it is saved and restored under StatusText.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheConnection. Context actions that use audioCacheService start
	 * AudioCacheService with an intent instead when it is null.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The fields from trackInfoScrollY to trackInfoDescription hold what the info dialog shows.
	 * setTrackInfo writes them, onPrepareDialog renders them, and onSaveInstanceState with
	 * onCreate carries them across recreation, so the dialog comes back with the same text and
	 * scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set by the track-info context action before
	 * showDialog(3) and cleared when a result is shown or the fetch is cancelled. While it is
	 * non-null it is saved, and onCreate treats it as a pending request.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch, kept so that the progress dialog's cancel handler and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL compared by isNewStreamUrl. It is volatile, so a write from any thread is visible
	 * to the UI thread that reads it in onPrepareDialog.
	 */
	volatile String lastBadStreamUrl;
	private boolean playlistIsExpandable;
	private boolean autoPlayFirstTrack;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager listLayoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu calls
	 * showRefreshItem again once refreshItem is found. It is saved across recreation.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * True for expandable playlists; when it is false onCreateOptionsMenu removes the refresh
	 * item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be on screen. Its OK and cancel handlers clear
	 * it, and onCreate uses it to ask for a playlist load with maxAge 0.
	 */
	boolean trackInfoShowing;
	/**
	 * The playlist this screen shows. serviceConnection may replace it with the service's own
	 * instance when the two match, after which a change to one is seen in the other.
	 */
	private Playlist playlist;
	private ActivityTaskHandle taskHandle;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Holds -1 until onCreate resolves it; it feeds the fallback share text.
	 */
	int categoryId;
	/**
	 * Pending ringtone request: type 1, 2 or 3 and the track index, or -1 for none. Both fields
	 * outlive the permission dialogs so that onRequestPermissionsResult and onActivityResult can
	 * finish the request, and each exit path resets both to -1.
	 */
	private int permissionRequestType;
	private int permissionTrackIndex;
	private PlayerType playerType;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the existing toast
	 * instead of creating another.
	 */
	private Toast toast;
	/**
	 * controlColor tints play, pause, previous, next, the title and the times, and also marks an
	 * active shuffle or repeat indicator; indicatorColor tints those indicators when inactive.
	 * applyTheme recomputes both.
	 */
	private int controlColor;
	private int indicatorColor;
	/**
	 * serviceBound becomes true in onServiceConnected, and bindingService marks a bind request
	 * that has not connected yet. onStart binds only when both are false, and onStop unbinds when
	 * either is true.
	 */
	private boolean serviceBound;
	private boolean bindingService;
	/**
	 * Switches for the ringtone, notification, alarm and share context entries and for the toolbar
	 * share action; they are assigned only in the constructor.
	 */
	private boolean showRingtoneOption;
	private boolean showNotificationOption;
	private boolean showAlarmOption;
	private boolean showShareOption;
	private boolean showShareAction;
	/**
	 * Current phase of the blink; the runnable given to blinkHelper flips it on each call.
	 */
	private boolean blinkVisible;
	/**
	 * Created in the constructor, so runnables posted to it run on the thread that built the
	 * activity, the UI thread.
	 */
	private final Handler handler;
	private int displayRotation;
	/**
	 * Track index from the AutoPlayTrack intent extra, or -1. serviceConnection or refreshAdapter
	 * consumes it once and resets it to -1, so a later bind or reload does not start it again.
	 */
	private int autoPlayTrack;
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheConnection;
	/**
	 * Drives the paused-state blink of the elapsed-time view through the runnable built in the
	 * constructor.
	 */
	private BlinkController blinkHelper;
	/**
	 * Self-reposting progress poll, started by updateSeekBar while the service plays.
	 */
	private Runnable progressRunnable;
	
	/**
	 * Sets the -1 sentinels (no category, no pending permission, no auto-play track, unknown
	 * rotation) and builds the service callbacks and both runnables before any lifecycle method
	 * can use them.
	 */
	public Audio501034() {
		this.categoryId = -1;
		this.permissionRequestType = -1;
		this.permissionTrackIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.controlColor = -536870913;
		this.indicatorColor = -536870913;
		this.serviceBound = false;
		this.bindingService = false;
		this.showRingtoneOption = true;
		this.showNotificationOption = true;
		this.showAlarmOption = true;
		this.showShareOption = true;
		this.showShareAction = true;
		this.blinkVisible = false;
		this.handler = new Handler();
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		// Runs each time a bind to AudioService completes, whether it was started by onStart or
		// playTrack. It takes the service object, refreshes the seek bar, restarts the blink if
		// this playlist is paused, reconciles the playlists and then honours a pending auto-play
		// request.
		this.serviceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				// The binder carries a reference to the service; the null checks that follow allow
				// that reference to give null.
				Audio501034.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
				Audio501034.this.serviceBound = true;
				Audio501034.this.updateSeekBar();
				// A paused track of this screen's playlist starts blinking again after a rebind,
				// for example when the activity returns to the foreground.
				if (Audio501034.this.audioService != null && Audio501034.this.isPlayingCurrent() && Audio501034.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					Audio501034.this.startBlink();
				}
				// A non-empty service playlist that matches is adopted, one that does not match is
				// left alone, and an empty or absent one is replaced by this screen's playlist.
				if (Audio501034.this.playlist != null && Audio501034.this.audioService != null) {
					final Playlist servicePlaylist = Audio501034.this.audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// Adopting the service's instance keeps the current index and play state
						// in one object, and the adapter is pointed at that same object.
						if (Audio501034.this.playlist.matches(servicePlaylist)) {
							Audio501034.this.playlist = servicePlaylist;
							// errorCount is reset before every setAutoStart(false) in this class, so a
							// fresh prepare never inherits failed attempts from earlier playback.
							Audio501034.this.audioService.errorCount = 0;
							Audio501034.this.audioService.setAutoStart(false);
							final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio501034.this.recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						Audio501034.this.audioService.setPlaylist(Audio501034.this.playlist);
						Audio501034.this.audioService.errorCount = 0;
						Audio501034.this.audioService.setAutoStart(false);
					}
					// Auto-play waits until the playlist is reconciled. An explicit track wins
					// over autoPlayFirstTrack, and both flags are cleared so a rebind does not
					// play again. Example: an intent with AutoPlayTrack 2 leads to playTrack(2)
					// here once the bind completes.
					if (Audio501034.this.autoPlayTrack >= 0) {
						Audio501034.this.playTrack(Audio501034.this.autoPlayTrack);
						Audio501034.this.autoPlayTrack = -1;
						Audio501034.this.autoPlayFirstTrack = false;
					}
					else if (Audio501034.this.autoPlayFirstTrack) {
						Audio501034.this.playTrack(0);
						Audio501034.this.autoPlayFirstTrack = false;
					}
				}
				Audio501034.this.updateIndicators();
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				// Only the flag is cleared; audioService keeps its reference until onDestroy.
				Audio501034.this.serviceBound = false;
			}
		};
		// When the cache service connects it is given the file name to use and asked to preload
		// this screen's cache file.
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				Audio501034.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
				Audio501034.this.cacheServiceBound = true;
				Audio501034.this.audioCacheService.setCurrentFile("audio_cache.dat");
				Audio501034.this.audioCacheService.preloadCache("Audio501034_cache.dat");
			}
			
			@Override
			public final void onServiceDisconnected(final ComponentName componentName) {
				Audio501034.this.cacheServiceBound = false;
				Audio501034.this.taskHandle = null;
			}
		};
		// The runnable given to BlinkController toggles the elapsed-time view; startBlink and
		// stopBlink turn the blink on and off.
		this.blinkHelper = new BlinkController(new Runnable() {
			@Override
			public final void run() {
				if (Audio501034.this.currentTimeView != null) {
					// The visibility is set from the old flag and then the flag is flipped, so
					// each tick alternates the time view between visible and invisible.
					// Invisible keeps the view's layout space so the controls do not shift.
					Audio501034.this.currentTimeView.setVisibility(Audio501034.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
					Audio501034.this.blinkVisible = !Audio501034.this.blinkVisible;
				}
			}
		});
		// Updates the seek bar and elapsed time once, then reposts itself one second later only
		// while the service reports playing, so the loop ends by itself on pause or stop. It also
		// stops when the service is gone or the seek bar has not been looked up.
		this.progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (Audio501034.this.audioService == null) {
					return;
				}
				final int position;
				if (Audio501034.this.seekBar != null) {
					position = Audio501034.this.audioService.getPosition();
					if (position != -1) {
						Audio501034.this.seekBar.setProgress(position);
						Audio501034.this.setCurrentTime(TimeFormatter.format(position));
					}
					else {
						// A position of -1 means none is known; SeekBar clamps the value to its
						// minimum and the label shows 0:00.
						Audio501034.this.seekBar.setProgress(position);
						Audio501034.this.setCurrentTime("0:00");
					}
					if (Audio501034.this.audioService.isPlaying()) {
						Audio501034.this.seekBar.postDelayed(Audio501034.this.progressRunnable, 1000L);
					}
				}
			}
		};
	}
	
	/**
	 * Builds the share sentence for one item: the title with any of artist, album and year in
	 * brackets, plus the URI for remote items, or the URI alone when the title is empty. The
	 * result is formatted through the listening_to string.
	 */
	private String getShareText(final AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String fullTitle = title;
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					// Parts are joined in artist, album, year order, with ", " only between parts
					// that are present. Example: title Song, no artist, album Live and year 1999
					// give "Song (Live, 1999)".
					String detailed = title + " (";
					if (hasArtist) {
						detailed += artist;
						if (hasAlbum) {
							detailed = detailed + ", " + album;
						}
						if (hasYear) {
							detailed = detailed + ", " + year;
						}
					}
					else if (hasAlbum) {
						detailed += album;
						if (hasYear) {
							detailed = detailed + ", " + year;
						}
					}
					else if (hasYear) {
						detailed += year;
					}
					fullTitle = detailed + ")";
				}
				nowPlaying = fullTitle;
				// Remote items also get their URI appended after a space, giving for example "Song
				// (Live, 1999) " followed by the URI.
				if (audioItem.isRemote()) {
					String prefix;
					// fullTitle is never empty here because an empty title takes the else branch, so
					// the space separator is always added.
					if (fullTitle.length() > 0) {
						prefix = fullTitle + " ";
					}
					else {
						prefix = fullTitle;
					}
					nowPlaying = prefix + audioItem.uri;
				}
			}
			else {
				// Without a title the URI stands alone, or nothing remains when the URI is empty
				// too.
				final String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * Takes a ringtone request (type 1 ringtone, 2 notification, 3 alarm) for a track index. With
	 * storage write permission it acts at once; otherwise it asks for the permission and passes
	 * type as the request code, so onRequestPermissionsResult can map the answer back. The pending
	 * fields carry type and index across the dialogs.
	 */
	private void checkPermissionAndSetRingtone(final int type, final int index) {
		this.permissionRequestType = type;
		this.permissionTrackIndex = index;
		// Any result other than PERMISSION_GRANTED means storage write access
		// must be requested first.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform says a rationale is due, the explanation dialog comes first, and
			// only its OK button issues the real permission request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
							// Any button other than BUTTON_POSITIVE clears the
							// pending request so a stale type or index cannot be replayed later.
							case DialogInterface.BUTTON_POSITIVE: {
								// permissionRequestType equals type at this point, so the request
								// code is 1, 2 or 3.
								ActivityCompat.requestPermissions(Audio501034.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio501034.this.permissionRequestType);
								return;
							}
							default: {
								Audio501034.this.permissionRequestType = -1;
								Audio501034.this.permissionTrackIndex = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio501034.this.permissionRequestType = -1;
						Audio501034.this.permissionTrackIndex = -1;
					}
				});
				return;
			}
			// No rationale is needed, so the system permission prompt is shown directly.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}
		// Request type 3 maps to ringtone type 4, matching getRingtoneTypeName's numbering: 1
		// ringtone, 2 notification, 4 alarm. Other types do nothing.
		switch (type) {
			case 1: {
				this.setAsRingtone(index, 1);
				break;
			}
			case 2: {
				this.setAsRingtone(index, 2);
				break;
			}
			case 3: {
				this.setAsRingtone(index, 4);
				break;
			}
			default: {
				break;
			}
		}
		// Cleared after acting, so a later permission callback cannot repeat the request.
		this.permissionRequestType = -1;
		this.permissionTrackIndex = -1;
	}
	
	/**
	 * maxAge is the maximum age in milliseconds that the playlist manager accepts for the saved
	 * playlist file. onCreate passes one day (86400000) normally and 0 while track info is showing
	 * or pending.
	 */
	private void loadPlaylist(final long maxAge) {
		// The outcome comes back as a broadcast handled by PlaylistManagerReceiver: LOADED adopts
		// the manager's current playlist, and NOT_LOADED starts an expansion.
		final Intent intent = new Intent("com.almevio.txt.Audio501034.PlaylistManager.action.LOAD", null, this, Audio501034_PlaylistManager.class);
		intent.putExtra("com.almevio.txt.PlaylistManager.extra.FILENAME", "Audio501034_playlist.json");
		intent.putExtra("com.almevio.txt.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}
	
	/**
	 * Fills the info-dialog fields for a live stream. With real metadata the station name is added
	 * to the title after a blank line, and the metadata text lists status, listeners, peak,
	 * maximum and bitrate, one per line; with none, only the title and description are set.
	 * Artist, album and year are cleared so onPrepareDialog hides those rows.
	 */
	private void setTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
		String s;
		// StreamMetadata.empty() is compared by reference, so only that exact instance counts as
		// no metadata.
		if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
			final String property = System.getProperty("line.separator");
			// Example: title Radio One and name Jazz give "Radio One", two line separators, then
			// "Jazz"; an empty name leaves the title unchanged.
			this.trackInfoTitle = streamMetadata.getName().length() > 0 ? item.title + property + property + streamMetadata.getName() : item.title;
			// A non-zero status selects the online string and zero the offline one.
			s = new StringBuilder()
					.append(this.getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
					.append(this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners)).append(property)
					.append(this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners)).append(property)
					.append(this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners)).append(property)
					.append(this.getString(R.string.metadata_bitrate, streamMetadata.bitrate))
					.toString();
		}
		else {
			this.trackInfoTitle = item.title;
			s = "";
		}
		this.trackInfoShoutcast = s;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}
	
	/**
	 * Clears the pending task and item at once, so a later save no longer records a request, then
	 * posts the dialog swap to the UI handler. There the progress dialog 3 is removed, the fields
	 * are filled, the scroll offset is reset and dialog 2 is shown for onPrepareDialog to render.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata streamMetadata) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio501034.this.removeDialog(3);
					Audio501034.this.setTrackInfo(item, streamMetadata);
					Audio501034.this.trackInfoScrollY = 0;
					Audio501034.this.trackInfoShowing = true;
					Audio501034.this.showDialog(2);
				}
			});
		}
	}
	
	/**
	 * Shuffle on uses the control color and keeps the current drawable. Sequential and any other
	 * mode reset the shuffle drawable and use the indicator color.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.indicatorColor;
					break;
				}
				case SHUFFLE: {
					color = this.controlColor;
					break;
				}
				default: {
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies a shuffle mode to both playlists, updates the indicator, stores the mode under
	 * PLAYLIST_MODE and shows message if it is non-empty. The local list is shuffled first and the
	 * adapter refreshed. The service's list is shuffled only when there is no local list or
	 * hasSameOrder reports a difference, so both are not shuffled separately when they already
	 * share an order. Switching to sequential only changes the mode field.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
				refreshAdapter();
			}
		}
		Playlist servicePlaylist;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// The enum name is stored so that getShuffleMode can restore it with valueOf;
				// commit writes synchronously.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * Off shows the repeat icon in the indicator color. One track shows the repeat-one icon and
	 * all tracks shows the repeat icon, both in the control color. The last setColorFilter call
	 * sets the tint that remains, so for all tracks the colorPrimary filter gives way to the
	 * control color.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.indicatorColor;
					break;
				}
				case ONE_TRACK: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.controlColor;
					break;
				}
				case ALL_TRACKS: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = this.controlColor;
					break;
				}
				default: {
					view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Pushes the mode to the service first, then to the local playlist, refreshes the indicator
	 * and stores it under REPEAT_MODE for getRepeatMode. A null or empty message shows no toast,
	 * which keeps the options-menu path silent.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * OK and Cancel share one listener, so it must branch on the which argument; dismissal by back
	 * or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * The pause button is shown only when the caller reports playback and the service is playing
	 * this activity's playlist. Otherwise play is shown.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && this.isPlayingCurrent();
		// Views are found on first use and cached in the fields; when both exist, exactly one of
		// play and pause is left visible.
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * True only when the cache service is connected, the path is non-empty and a file exists at
	 * the path the cache service resolves. CacheSyncTask uses it to check records against the
	 * disk.
	 */
	private boolean cachedFileExists(final String path) {
		return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
	}
	
	private boolean isNewStreamUrl(final String url) {
		// A null URL never counts as new. Any other URL differs unless it equals lastBadStreamUrl.
		// onPrepareDialog uses this to decide whether to fetch stream metadata.
		return url != null && !url.equals(this.lastBadStreamUrl);
	}
	
	/**
	 * Reached when canWriteSettings is false, which can happen only on API 23 and later. After the
	 * user confirms, the system write-settings screen for this package opens with request code 50,
	 * and onActivityResult resumes the pending request if access was granted.
	 */
	private void requestWriteSettings(final int type, final int index) {
		this.permissionRequestType = type;
		this.permissionTrackIndex = index;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.almevio.txt"));
						Audio501034.this.startActivityForResult(intent, 50);
						return;
					}
					default: {
						Audio501034.this.permissionRequestType = -1;
						Audio501034.this.permissionTrackIndex = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio501034.this.permissionRequestType = -1;
				Audio501034.this.permissionTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Hands a freshly loaded playlist to the service while keeping its playback position. When the
	 * service holds a different instance that matches, the current index is carried over: the
	 * service list's own index is used if its item is the service's current item; otherwise the
	 * current item is looked up in the loaded list. A service list that does not match leaves the
	 * service untouched.
	 */
	private void syncServicePlaylist(final Playlist loadedPlaylist) {
		if (this.audioService != null && loadedPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkThread();
				if (!servicePlaylist.isSameInstance(this.playlist)) {
					if (!servicePlaylist.matches(loadedPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							// indexOf is tried first and indexOfUri second. Example: if indexOf
							// finds nothing and the current item's URI sits at index 4, the loaded
							// list's current index becomes 4.
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the loaded list's current index as it
					// was.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.state = this.audioService.getState();
			}
			// This also runs when the service has no playlist yet, so the service then starts with
			// the loaded list.
			this.audioService.setPlaylist(loadedPlaylist);
			this.audioService.errorCount = 0;
		}
	}
	
	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(final String s) {
		if (s != null && s.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(s);
				this.toast.show();
			}
		}
	}
	
	/**
	 * Tints the music controls. A color of -1 asks for ThemeUtils.getContrastColor of the toolbar
	 * theme color; with no theme, controlColor keeps its previous value. indicatorColor becomes
	 * the theme's secondary color against controlColor, or controlColor itself with no theme.
	 * onCreate calls this with -1 and onToolbarSwatchReady with the toolbar's foreground color.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
				this.controlColor = color;
			}
		}
		else {
			this.controlColor = color;
		}
		this.indicatorColor = this.controlColor;
		final int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, themeId), this.controlColor);
		}
		final ImageView playView = (ImageView)this.findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView)this.findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.controlColor);
		}
		final TextView currentView = (TextView)this.findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(this.controlColor);
		}
		final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextView = (ImageView)this.findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalView = (TextView)this.findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(this.controlColor);
		}
	}
	
	/**
	 * Checks in order that external storage is mounted, a playlist is present, the index is valid,
	 * the item is not a live stream, and telephony exists when type is 1. Each failure shows a
	 * long toast and stops; on success SetRingtoneService receives the item, the playlist folder
	 * and the type. type must be 1, 2 or 4, since getRingtoneTypeName throws for any other value.
	 */
	private void setAsRingtone(final int index, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem currentItem;
				if (this.playlist.isValidIndex(index)) {
					currentItem = this.playlist.getItem(index);
				}
				else {
					currentItem = null;
				}
				if (currentItem != null) {
					if (currentItem.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!this.hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.almevio.txt.SetRingtoneService.AUDIO_ITEM", currentItem);
					intent.putExtra("com.almevio.txt.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.almevio.txt.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}
	
	private void setTotalTime(final String s) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(s);
		}
	}
	
	/**
	 * The item comes from the adapter at index, not from the playlist. Nothing is started if the
	 * adapter is missing or the service is not bound yet.
	 */
	private void playTrack(final int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		// recyclerView must already be set, as onCreate does, because the item is read through its
		// adapter.
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item;
		if (playlistAdapter != null) {
			item = playlistAdapter.getItem(index);
		}
		else {
			item = null;
		}
		if (item != null && this.audioService != null) {
			// The playlist is handed over on every play, so the service plays this screen's list
			// even if it held another one.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.errorCount = 0;
			this.audioService.setAutoStart(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.almevio.txt.extra.TRACK_INDEX", index);
			this.startService(intent);
			// Dropping the cached title view makes updateSeekBar treat the title as unset and copy
			// the new track's title from the service.
			this.trackTitleView = null;
			// Without a connection the bind finishes in serviceConnection, which calls
			// updateSeekBar itself.
			if (!this.serviceBound) {
				this.bindingService = true;
				// Binding with the same intent delivers the play request and sets up the
				// connection together.
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updateSeekBar();
		}
	}
	
	private void setCurrentTime(final String s) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(s);
		}
	}
	
	/**
	 * Gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps ringtone types 1, 2 and 4 to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		switch (type) {
			case 1: {
				return this.getString(R.string.ringtone);
			}
			case 2: {
				return this.getString(R.string.notification_sound);
			}
			case 4: {
				return this.getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
	}
	
	private void setTrackTitle(final String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays of files,
	 * titles, descriptions and track types. A template playlist with the name, the stored modes
	 * and the owner class is placed in the manager first, and the result is saved to the JSON file
	 * after expanding. The refresh spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides
	 * it.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.almevio.txt.Audio501034.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio501034_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Audio501034/playlist_939197_495624_501034";
		playlistBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
		playlistBuilder.shuffleMode = this.getShuffleMode();
		playlistBuilder.repeatMode = this.getRepeatMode();
		playlistBuilder.ownerClassName = this.getClass().getName();
		Audio501034_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.almevio.txt.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501034_track_files);
		intent.putExtra("com.almevio.txt.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501034_track_titles);
		intent.putExtra("com.almevio.txt.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501034_track_descriptions);
		intent.putExtra("com.almevio.txt.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501034_track_types);
		intent.putExtra("com.almevio.txt.PlaylistManager.extra.FILENAME", "Audio501034_playlist.json");
		intent.putExtra("com.almevio.txt.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshItem();
	}
	
	/**
	 * Points the list at the current playlist, creating PlaylistAdapter on first use, and scrolls
	 * to the position saved under listIndex. With a connected service it then honours a pending
	 * auto-play, but only when the service is stopped or paused on a different playlist, so a
	 * playing track or a paused track of this list is not restarted.
	 */
	void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio501034));
		}
		else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.listLayoutManager != null) {
				this.listLayoutManager.scrollToPosition(listIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final boolean matches = this.playlist.matches(this.audioService.getPlaylist());
				// Example: with the service paused on this same list and autoPlayTrack 1, nothing
				// plays, and autoPlayTrack still becomes -1.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				// Without a first-track request the method returns here, before autoPlayFirstTrack
				// is cleared.
				if (!this.autoPlayFirstTrack) {
					return;
				}
				final boolean matches2 = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches2)) {
					this.playTrack(0);
				}
			}
			this.autoPlayFirstTrack = false;
		}
	}
	
	/**
	 * Shuffle and repeat modes live in this named file; the list position and player state go to
	 * the activity's own preferences through getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.almevio.txt.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Reads REPEAT_MODE with OFF as the default; the playlist and service fallbacks apply only
	 * when no preferences object is available. A stored name that is not a RepeatMode constant
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/**
	 * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row, or 0 when none is, and with a playlist its state name
	 * and current index. Example: rows 3 to 9 fully visible give listIndex 3, which refreshAdapter
	 * scrolls back to. Called on pause and before a refresh.
	 */
	private void savePlaylistState() {
		if (this.listLayoutManager == null) {
			return;
		}
		int findFirstCompletelyVisibleItemPosition;
		if ((findFirstCompletelyVisibleItemPosition = this.listLayoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
			findFirstCompletelyVisibleItemPosition = 0;
		}
		final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		final SharedPreferences.Editor edit = preferences.edit();
		if (edit == null) {
			return;
		}
		edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
		if (this.playlist != null) {
			edit.putString("playerState", this.playlist.state.name());
			edit.putInt("currentTrack", this.playlist.getCurrentIndex());
		}
		edit.commit();
	}
	
	/**
	 * True only when the service is connected and its playlist matches this screen's; the
	 * transport buttons, the seek bar and the broadcast handling all depend on it.
	 */
	private boolean isPlayingCurrent() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}
	
	/**
	 * Below API 23, writing system settings needs no runtime grant.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}
	
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE counts
		// as no phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * If the options menu is not built yet, only the flag is set, and onCreateOptionsMenu shows
	 * the spinner later.
	 */
	void showRefreshItem() {
		this.startProgressWhenActionReady = (this.refreshItem == null);
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
		}
	}
	
	/**
	 * Used when playback stops: progress goes to 0 and the elapsed time to 0:00, while the total
	 * time is kept.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTime("0:00");
	}
	
	/**
	 * Also clears the deferred flag, so a later menu build does not show the spinner.
	 */
	private void hideRefreshItem() {
		if (this.refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.startProgressWhenActionReady = false;
	}
	
	/**
	 * Looks up the seek bar on every call, since onStop clears it. For this screen's playlist it
	 * sets the maximum to the duration, fills in position and times, starts the one-second poll
	 * while playing and wires up user seeking. Otherwise it disables the bar, resets the times,
	 * shows the no_track title, stops the blink and redraws the list.
	 */
	private void updateSeekBar() {
		if ((this.seekBar = (SeekBar)this.findViewById(R.id.seekbar)) == null) {
			return;
		}
		if (this.audioService != null && this.isPlayingCurrent()) {
			this.seekBar.setEnabled(true);
			// Without a loaded track the bar stays enabled at 0 and the time labels keep their
			// text.
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				// The service title replaces the label only when no title view is cached, no
				// status is known or the label is the no_track placeholder, so a now-playing text
				// from a broadcast is not overwritten.
				if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
					this.setTrackTitle(this.audioService.getTitle());
				}
				final int position = this.audioService.getPosition();
				String currentTime;
				if (position != -1) {
					this.seekBar.setProgress(position);
					currentTime = TimeFormatter.format(position);
				}
				else {
					this.seekBar.setProgress(0);
					currentTime = "0:00";
				}
				this.setCurrentTime(currentTime);
				final int duration = this.audioService.getDuration();
				String totalTime;
				// A duration of -1 means unknown and shows 0:00.
				if (duration != -1) {
					totalTime = TimeFormatter.format(duration);
				}
				else {
					totalTime = "0:00";
				}
				this.setTotalTime(totalTime);
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressRunnable, 1000L);
				}
			}
			else {
				this.seekBar.setProgress(0);
			}
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					// Only changes made by the user (fromUser true) seek. Programmatic setProgress calls
					// from the progress loop would otherwise seek in a loop.
					if (!fromUser || Audio501034.this.audioService == null) {
						return;
					}
					if (Audio501034.this.isPlayingCurrent()) {
						// Seeking acts only on this screen's playlist, but the time label follows
						// the thumb either way.
						Audio501034.this.audioService.seekTo(progress);
					}
					Audio501034.this.setCurrentTime(TimeFormatter.format(progress));
				}
				
				@Override
				public final void onStartTrackingTouch(final SeekBar seekBar) {
				}
				
				@Override
				public final void onStopTrackingTouch(final SeekBar seekBar) {
				}
			});
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
		else {
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.updatePlayPauseButtons(false);
			this.setCurrentTime("0:00");
			this.setTotalTime("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.stopBlink();
			final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * The playlist is placed in the manager's current-playlist slot before the SAVE request is
	 * started with the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.almevio.txt.Audio501034.PlaylistManager.action.SAVE", null, this, Audio501034_PlaylistManager.class);
		intent.putExtra("com.almevio.txt.PlaylistManager.extra.FILENAME", "Audio501034_playlist.json");
		Audio501034_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	
	private void startBlink() {
		if (this.blinkHelper != null) {
			this.blinkHelper.start();
		}
	}
	
	/**
	 * Does nothing until currentTimeView has been looked up; after stopping, the view is made
	 * visible so it is not left hidden in the middle of a blink.
	 */
	void stopBlink() {
		if (this.blinkHelper != null && this.currentTimeView != null) {
			this.blinkHelper.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Both indicators follow the stored preferences rather than the playlist fields.
	 */
	private void updateIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}
	
	/**
	 * Negative indexes are ignored; any other index goes straight to playTrack.
	 */
	@Override
	public final void onItemClick(final int index) {
		if (index < 0) {
			return;
		}
		this.playTrack(index);
		getEventName();
		this.getActivityTitleForAnalytics();
	}
	
	/**
	 * Adds entries whose group id names the action and whose item id is the track index, a pair
	 * that onContextItemSelected decodes. Group 6 is track info (only when the item exists), 1 is
	 * ringtone (only on devices with telephony), 2 is notification, 3 is alarm and 4 is share.
	 */
	@Override
	public final void populateContextMenu(final ContextMenu menu, final int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			final AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.showRingtoneOption && this.hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.showNotificationOption) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.showAlarmOption) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.showShareOption) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio501034_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return Audio501034.navigationHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Request code 50 comes from requestWriteSettings. The result code is ignored and
	 * canWriteSettings is checked directly. With access granted and a request pending, the flow
	 * continues into the storage permission check; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		switch (requestCode) {
			case 50: {
				if (this.canWriteSettings()) {
					if (this.permissionRequestType != -1 && this.permissionTrackIndex != -1) {
						this.checkPermissionAndSetRingtone(this.permissionRequestType, this.permissionTrackIndex);
					}
				}
				else {
					this.permissionRequestType = -1;
					this.permissionTrackIndex = -1;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Handles the transport and indicator buttons by id. Play hands this playlist to the service
	 * and starts the play action at the current index, or 0 without a playlist. Previous and next
	 * go to the service only when it plays this playlist; otherwise they just move the local
	 * cursor and redraw. Shuffle toggles, and repeat cycles off, one track, all tracks.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.errorCount = 0;
				final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				int currentIndex;
				if (this.playlist != null) {
					currentIndex = this.playlist.getCurrentIndex();
				}
				else {
					currentIndex = 0;
				}
				intent.putExtra("com.almevio.txt.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("com.almevio.txt.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				getEventName();
				this.getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			if (this.isPlayingCurrent()) {
				this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.previous();
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (this.isPlayingCurrent()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			final Playlist.RepeatMode repeatMode = this.getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}
	
	/**
	 * Decodes the group and item ids, where the item id is the track index. An item id of -1 and
	 * unknown groups go to the base class. Every handled group returns true, even when it did
	 * nothing.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		// Track info only records the item and opens the progress dialog; onPrepareDialog starts
		// the fetch for it.
		if (groupId == 6) {
			if (this.playlist != null) {
				final AudioItem item = this.playlist.getItem(itemId);
				if (item != null) {
					item.type.isLiveStream();
					this.trackInfoItem = item;
					this.showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1: {
				if (!this.showRingtoneOption) {
					break;
				}
				// Ringtone types first need system-settings write access; without it
				// requestWriteSettings asks, and onActivityResult resumes the request.
				if (this.canWriteSettings()) {
					this.checkPermissionAndSetRingtone(1, itemId);
					break;
				}
				this.requestWriteSettings(1, itemId);
				break;
			}
			case 2: {
				if (!this.showNotificationOption) {
					break;
				}
				if (this.canWriteSettings()) {
					this.checkPermissionAndSetRingtone(2, itemId);
					break;
				}
				this.requestWriteSettings(2, itemId);
				break;
			}
			case 3: {
				if (!this.showAlarmOption) {
					break;
				}
				if (this.canWriteSettings()) {
					this.checkPermissionAndSetRingtone(3, itemId);
					break;
				}
				this.requestWriteSettings(3, itemId);
				break;
			}
			case 4: {
				if (!this.showShareOption) {
					break;
				}
				Intent shareIntent = null;
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						final String text = this.getShareText(item);
						// An empty share text falls back to the listening_to string with the
						// category title.
						final String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ResourceHelper.getCategoryTitle(this, this.categoryId)) : text;
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					this.startActivity(shareIntent);
				}
				break;
			}
			// Download and play: a PendingIntent for AudioService's play action is built, carrying
			// the track index, playlist id, manager prefix, an optional title and a second
			// PendingIntent that reloads the playlist. It is handed to the cache service or sent
			// inside a DOWNLOAD intent. Each PendingIntent gets its own request code from
			// RequestCodes.next(), so the system keeps them apart.
			case 11: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						final int requestCode = RequestCodes.next();
						final Playlist currentPlaylist = this.playlist;
						final String title = item.title;
						final Intent intent = new Intent("com.almevio.txt.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.almevio.txt.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.almevio.txt.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							intent.putExtra("com.almevio.txt.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.almevio.txt.extra.PLAYLIST_MANAGER_PREFIX", Audio501034_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.almevio.txt.extra.TITLE", title);
						}
						final Intent loadIntent = Audio501034_PlaylistManager.createLoadIntent(this, "Audio501034_playlist.json");
						intent.putExtra("com.almevio.txt.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						final PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
						if (service == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						if (this.audioCacheService != null) {
							this.audioCacheService.startDownload(item.uri, false, true, service);
						}
						else {
							final Intent intent3 = new Intent("com.almevio.txt.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent3.putExtra("com.almevio.txt.extra.FROM_URI", item.uri);
							intent3.putExtra("com.almevio.txt.extra.AUTOPLAY", true);
							intent3.putExtra("com.almevio.txt.extra.AUTOPLAY_INTENT", service);
							this.startService(intent3);
						}
						getEventName();
						this.getActivityTitleForAnalytics();
						return true;
					}
				}
				return true;
			}
			// Queues a download without autoplay, either on the connected cache service or through
			// a DOWNLOAD intent with AUTOPLAY false.
			case 12: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.queueDownload(item.uri);
							return true;
						}
						final Intent downloadIntent = new Intent("com.almevio.txt.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.almevio.txt.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.almevio.txt.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
						return true;
					}
				}
				return true;
			}
			// Cancelling needs a connected cache service; without one the action does nothing.
			case 13: {
				if (this.playlist == null || this.audioCacheService == null) {
					return true;
				}
				final AudioItem item = this.playlist.getItem(itemId);
				if (item != null) {
					this.audioCacheService.cancelDownload(item.uri);
					return true;
				}
				return true;
			}
			// Groups 14 and 15 both start the track.
			case 14:
			case 15: {
				this.playTrack(itemId);
				getEventName();
				this.getActivityTitleForAnalytics();
				return true;
			}
			// Pause here, and stop in group 17, act only when this item is the current track of
			// the service's playlist and that playlist matches this screen's.
			case 16: {
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.errorCount = 0;
					this.audioService.setAutoStart(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
					return true;
				}
				return true;
			}
			case 17: {
				if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.errorCount = 0;
					this.audioService.setAutoStart(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					return true;
				}
				return true;
			}
			// For the current track, restart seeks the service to 0 and zeroes the cached
			// progress; for any other track it only zeroes the cached progress, which needs a
			// connected cache service. The list redraws only if something changed.
			case 18: {
				if (this.audioService != null && this.playlist != null) {
					boolean changed = false;
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.errorCount = 0;
						this.audioService.setAutoStart(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.updateProgress(this.playlist.getUrl(itemId), 0);
						}
						changed = true;
					}
					else if (this.audioCacheService != null) {
						this.audioCacheService.updateProgress(this.playlist.getUrl(itemId), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Deletes the cached file, either on the connected cache service or through a DELETE
			// intent.
			case 19: {
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(item.uri);
							return true;
						}
						final Intent intent4 = new Intent("com.almevio.txt.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						intent4.putExtra("com.almevio.txt.extra.FROM_URI", item.uri);
						this.startService(intent4);
						return true;
					}
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}
	
	/**
	 * Inflates the music controls, wires the buttons, sets up the list, restores the saved dialog
	 * and status state, then obtains a playlist. Expandable playlists load through the manager
	 * unless it is already loading; fixed ones are built from the resource arrays and shown at
	 * once. Binding to the service is left to onStart.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio501034_activity_title);
		// The control bar is inflated into its stub; if inflation gives nothing, the stub is
		// hidden.
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps its own id.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
		if (imageButton2 != null) {
			imageButton2.setOnClickListener(this);
		}
		final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageButton3 != null) {
			imageButton3.setOnClickListener(this);
		}
		final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (imageButton4 != null) {
			imageButton4.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// Several methods use recyclerView without checking it, so the layout must contain it.
		this.recyclerView.setHasFixedSize(true);
		this.listLayoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.listLayoutManager);
		if (this.categoryId == -1) {
			this.categoryId = ResourceHelper.getCategoryId(this);
		}
		boolean trackInfoPending;
		// Restores what onSaveInstanceState wrote; the keys, including LastBad7Html, must match
		// those used there.
		if (bundle != null) {
			trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
			this.trackInfoShowing = trackInfoPending;
			this.lastBadStreamUrl = bundle.getString("LastBad7Html");
			// A saved in-flight info request also counts as pending, so the playlist is loaded
			// below with maxAge 0.
			this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		this.autoPlayFirstTrack = false;
		// When no load is running, an expandable playlist is fetched from the manager's saved file
		// with a maximum age of one day (86400000 ms), or 0 while track info is showing or
		// pending. A fixed playlist is built directly from the resource arrays.
		if (!Audio501034_PlaylistManager.isLoading(this)) {
			this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio501034_track_types, R.array.Audio501034_track_files);
			if (this.playlistIsExpandable) {
				this.needRefreshAction = true;
				long maxAge;
				if (!this.trackInfoShowing && !trackInfoPending) {
					maxAge = 86400000L;
				}
				else {
					maxAge = 0L;
				}
				this.loadPlaylist(maxAge);
			}
			else {
				final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Audio501034/playlist_939197_495624_501034";
				final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Audio501034_track_files, R.array.Audio501034_track_titles, R.array.Audio501034_track_descriptions, R.array.Audio501034_track_types);
				resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getShuffleMode();
				resourceBuilder.repeatMode = this.getRepeatMode();
				resourceBuilder.ownerClassName = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshAdapter();
			}
		}
		else {
			// A load already in progress, as across recreation, is not restarted. The flags are
			// computed only on a fresh start, and the spinner is shown if the manager is still
			// expanding.
			if (bundle == null) {
				this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio501034_track_types, R.array.Audio501034_track_files);
				this.needRefreshAction = this.playlistIsExpandable;
			}
			if (Audio501034_PlaylistManager.isExpanding(this)) {
				this.showRefreshItem();
			}
		}
		// The volume keys control media volume on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
		this.applyTheme(-1);
	}
	
	/**
	 * Dialog 2 is the track-info view that onPrepareDialog fills; dialog 3 is the indeterminate
	 * progress shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// Both dismissing the dialog and cancelling it
				// clear trackInfoShowing so it is not restored.
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int n) {
						Audio501034.this.trackInfoShowing = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio501034.this.trackInfoShowing = false;
					}
				}).create();
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch with interruption and
				// forgets the item, and removeDialog makes the next showDialog(3) build a fresh
				// dialog. With no task running, the fields stay as they are.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (Audio501034.this.trackInfoTask != null) {
							Audio501034.this.trackInfoTask.cancel(true);
							Audio501034.this.trackInfoTask = null;
							Audio501034.this.trackInfoItem = null;
							Audio501034.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}
	
	/**
	 * Inflates the menu, pins share as an always-visible action or removes it, and keeps the
	 * refresh item only when needRefreshAction is set, starting its spinner if a request was
	 * deferred. The base class builds the rest with false as its last argument.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenActionReady) {
				this.showRefreshItem();
			}
		}
		else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any running info fetch and drops the item and the service reference before the base
	 * class tears down.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Items handled here set b to true and end in this method. Items that leave b false, including
	 * both shuffle entries, also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean b;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				b = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved before the refresh so refreshAdapter can scroll back
				// once the rebuilt playlist arrives.
				this.savePlaylistState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				b = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					b = true;
					break;
				}
				b = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					b = true;
					break;
				}
				b = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					b = true;
					break;
				}
				b = false;
				break;
			}
			// Share prefers the service's track: listening_to with its title unless that is the
			// no_track placeholder, plus the URI for remote items. Without a loaded track it uses
			// the playlist's current item through getShareText, and with neither it uses the
			// category title.
			case R.id.share: {
				String text = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String title = this.audioService.getTitle();
					if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, title);
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					text = this.getShareText(this.playlist.getCurrentItem());
				}
				final String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ResourceHelper.getCategoryTitle(this, this.categoryId)) : text;
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				this.startActivity(intent);
				b = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				b = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				b = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				b = true;
				break;
			}
			default: {
				b = false;
				break;
			}
		}
		if (!b) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}
	
	/**
	 * The list position and playlist state are saved each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePlaylistState();
		this.retainingInstance = false;
	}
	
	/**
	 * For dialog 3 it starts the matching fetch: stream metadata for a live stream with a new URL,
	 * asset info for bundled files, and stream info otherwise. Each task reports back through its
	 * listener. For dialog 2 it copies the trackInfo fields into the view and hides each heading,
	 * divider and text whose value is empty.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id != 2) {
			if (id != 3) {
				return;
			}
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				// A live stream whose URL equals lastBadStreamUrl skips the network query and is shown
				// with empty metadata.
				if (item.type.isLiveStream()) {
					if (this.isNewStreamUrl(item.uri)) {
						this.trackInfoItem = item;
						final TrackItemCallback metadataListener = new TrackItemCallback(this, item);
						final StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
						this.trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
						return;
					}
					this.showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				this.trackInfoItem = item;
				final TrackInfoListener infoListener = new TrackInfoListener(this, item);
				if (item.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					this.trackInfoTask = assetTask;
					try {
						final String url = item.uri;
						final String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder music and URI a.mp3 give music/a.mp3; an empty or
						// missing folder leaves the URI unchanged.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (IOException ex) {
						// If the asset cannot be opened, the pending state is cleared and a
						// TrackInfoFallback for the item is posted.
						ex.printStackTrace();
						this.trackInfoTask = null;
						this.trackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new TrackInfoFallback(this, item));
						}
						return;
					}
				}
				final StreamInfoTask streamTask = new StreamInfoTask(infoListener);
				this.trackInfoTask = streamTask;
				streamTask.execute(new String[] { item.uri });
				return;
			}
			// Without an item there is nothing to fetch, so an UnableToGetInfoRunnable is posted
			// instead.
			if (this.handler != null) {
				this.handler.post(new UnableToGetInfoRunnable(this));
			}
			return;
		}
		if (this.trackInfoShowing && this.trackInfoView != null) {
			final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				String trackInfoTitle;
				// An empty or missing title is replaced by the track_has_no_title string.
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					trackInfoTitle = this.trackInfoTitle;
				}
				else {
					trackInfoTitle = this.getString(R.string.track_has_no_title);
				}
				textView.setText(trackInfoTitle);
			}
			final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
			final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
			final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (viewById != null) {
					viewById.setVisibility(View.VISIBLE);
				}
				if (viewById2 != null) {
					viewById2.setVisibility(View.VISIBLE);
				}
				if (textView2 != null) {
					textView2.setText(this.trackInfoArtist);
					textView2.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (viewById != null) {
					viewById.setVisibility(View.GONE);
				}
				if (viewById2 != null) {
					viewById2.setVisibility(View.GONE);
				}
				if (textView2 != null) {
					textView2.setVisibility(View.GONE);
				}
			}
			final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
			final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
			final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (viewById3 != null) {
					viewById3.setVisibility(View.VISIBLE);
				}
				if (viewById4 != null) {
					viewById4.setVisibility(View.VISIBLE);
				}
				if (textView3 != null) {
					textView3.setText(this.trackInfoAlbum);
					textView3.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (viewById3 != null) {
					viewById3.setVisibility(View.GONE);
				}
				if (viewById4 != null) {
					viewById4.setVisibility(View.GONE);
				}
				if (textView3 != null) {
					textView3.setVisibility(View.GONE);
				}
			}
			final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
			final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
			final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (viewById5 != null) {
					viewById5.setVisibility(View.VISIBLE);
				}
				if (viewById6 != null) {
					viewById6.setVisibility(View.VISIBLE);
				}
				if (textView4 != null) {
					textView4.setText(this.trackInfoYear);
					textView4.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (viewById5 != null) {
					viewById5.setVisibility(View.GONE);
				}
				if (viewById6 != null) {
					viewById6.setVisibility(View.GONE);
				}
				if (textView4 != null) {
					textView4.setVisibility(View.GONE);
				}
			}
			final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (viewById7 != null) {
					viewById7.setVisibility(View.VISIBLE);
				}
				if (viewById8 != null) {
					viewById8.setVisibility(View.VISIBLE);
				}
				if (textView5 != null) {
					textView5.setText(this.trackInfoShoutcast);
					textView5.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (viewById7 != null) {
					viewById7.setVisibility(View.GONE);
				}
				if (viewById8 != null) {
					viewById8.setVisibility(View.GONE);
				}
				if (textView5 != null) {
					textView5.setVisibility(View.GONE);
				}
			}
			final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
			final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
			final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (viewById9 != null) {
					viewById9.setVisibility(View.VISIBLE);
				}
				if (viewById10 != null) {
					viewById10.setVisibility(View.VISIBLE);
				}
				if (textView6 != null) {
					textView6.setText(this.trackInfoDescription);
					textView6.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll restore is posted so it runs after the new description text
						// has been laid out.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio501034.this.trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (viewById9 != null) {
					viewById9.setVisibility(View.GONE);
				}
				if (viewById10 != null) {
					viewById10.setVisibility(View.GONE);
				}
				if (textView6 != null) {
					textView6.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Before each display, checks the submenu entries that match the stored shuffle and repeat
	 * modes; a repeat mode other than one track or all tracks checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		final MenuItem item3 = menu.findItem(R.id.repeat_mode);
		if (item3 != null) {
			final SubMenu subMenu2 = item3.getSubMenu();
			if (subMenu2 != null) {
				int itemId = R.id.repeat_mode_off;
				switch (this.getRepeatMode()) {
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				final MenuItem item4 = subMenu2.findItem(itemId);
				if (item4 != null) {
					item4.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1 to 3 are the ringtone types passed by checkPermissionAndSetRingtone, and 3
	 * maps to alarm type 4. The track index comes from the pending field, and the pending request
	 * is cleared for every request code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Only a grant in the first result slot counts. An empty result array, as on a
				// cancelled request, is treated as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.permissionTrackIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.permissionTrackIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.permissionTrackIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.permissionRequestType = -1;
		this.permissionTrackIndex = -1;
	}
	
	/**
	 * After the activity was stopped, an expandable playlist is refreshed according to the
	 * manager's last status: EXPANDED starts another expansion and SAVED reloads the file with a
	 * one-day maximum age. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistIsExpandable) {
			AdManager.resume();
			final PlaylistStatus readStatus = Audio501034_PlaylistManager.readStatus(this);
			if (readStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (readStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Stores the keys that onCreate reads back. The scroll offset is read from the live dialog
	 * only while it is showing; otherwise no offset is written and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		bundle.putString("LastBad7Html", this.lastBadStreamUrl);
		bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
		if (this.trackInfoShowing && this.trackInfoView != null) {
			final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (viewById != null) {
				this.trackInfoScrollY = viewById.getScrollY();
				bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	
	/**
	 * Re-reads the player type, starts binding to AudioService with the START action if no bind is
	 * active or pending, registers each of the three local receivers once, and refreshes the seek
	 * bar. The receivers use LocalBroadcastManager, so they hear only broadcasts sent within this
	 * app process and run on the main thread.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindingService) {
			this.bindingService = true;
			final Intent intent = new Intent("com.almevio.txt.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.almevio.txt.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.almevio.txt.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.almevio.txt.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.almevio.txt.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.almevio.txt.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.almevio.txt.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			if ((this.audioServiceReceiver = new AudioServiceReceiver()) != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter3 = new IntentFilter("com.almevio.txt.SetRingtoneService.RINGTONE_SET");
			intentFilter3.addAction("com.almevio.txt.SetRingtoneService.ERROR");
			intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
			if ((this.setRingtoneReceiver = new SetRingtoneReceiver()) != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter3);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter intentFilter4 = new IntentFilter("com.almevio.txt.Audio501034.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter4.addAction("com.almevio.txt.Audio501034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter4.addAction("com.almevio.txt.Audio501034.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter4.addAction("com.almevio.txt.Audio501034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter4.addAction("com.almevio.txt.Audio501034.PlaylistManager.broadcast.ERROR");
			intentFilter4.addCategory(Intent.CATEGORY_DEFAULT);
			if ((this.playlistManagerReceiver = new PlaylistManagerReceiver()) != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter4);
			}
		}
		this.updateSeekBar();
	}
	
	/**
	 * Mirrors onStart. It saves an expandable playlist unless a save is already running, cancels
	 * the cache sync, unbinds, unregisters the receivers and drops the cached seek bar and title
	 * view so the next start looks them up again. Both bind flags are reset so onStart binds
	 * afresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistIsExpandable && !Audio501034_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound || this.bindingService) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindingService = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshItem();
	}
	
	/**
	 * A background of -1 means no swatch color and leaves the control bar's background alone; the
	 * foreground goes to applyTheme, where -1 means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			final LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyTheme(foregroundColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.almevio.txt.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.almevio.txt.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Handles the manager's results. LOADED and EXPANDED adopt the manager's current playlist,
	 * reapply the stored modes, sync the service and redraw; LOADED also saves and refreshes the
	 * seek bar. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.almevio.txt.Audio501034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// Decided before the playlist is replaced: the service gets the new list only if
				// it exists and its playlist is absent or matches the old local one, so playback
				// of another playlist is not switched.
				if (Audio501034.this.audioService == null || Audio501034.this.audioService.getPlaylist() != null && !Audio501034.this.audioService.getPlaylist().matches(Audio501034.this.playlist)) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio501034.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio501034.this.getShuffleMode();
				final Playlist sharedPlaylist = Audio501034_PlaylistManager.getCurrentPlaylist();
				if (sharedPlaylist != null) {
					// The manager's instance is used directly, so this screen and the manager
					// share one object.
					Audio501034.this.playlist = sharedPlaylist;
					Audio501034.this.playlist.repeatMode = repeatMode;
					Audio501034.this.playlist.shuffleMode = shuffleMode;
					Audio501034.this.syncServicePlaylist(Audio501034.this.playlist);
					Audio501034.this.refreshAdapter();
					Audio501034.this.updateIndicators();
					Audio501034.this.savePlaylist();
					if (updateService) {
						Audio501034.this.audioService.setPlaylist(Audio501034.this.playlist);
						Audio501034.this.audioService.errorCount = 0;
					}
					Audio501034.this.updateSeekBar();
					if (Audio501034.this.audioService != null && Audio501034.this.isPlayingCurrent() && Audio501034.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio501034.this.startBlink();
					}
				}
				return;
			}
			if ("com.almevio.txt.Audio501034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio501034.this.expandPlaylist();
				return;
			}
			if ("com.almevio.txt.Audio501034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (Audio501034.this.audioService == null || Audio501034.this.audioService.getPlaylist() != null && !Audio501034.this.audioService.getPlaylist().matches(Audio501034.this.playlist)) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode2 = Audio501034.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode2 = Audio501034.this.getShuffleMode();
				final Playlist sharedPlaylist2 = Audio501034_PlaylistManager.getCurrentPlaylist();
				if (sharedPlaylist2 != null) {
					Audio501034.this.playlist = sharedPlaylist2;
					Audio501034.this.playlist.repeatMode = repeatMode2;
					Audio501034.this.playlist.shuffleMode = shuffleMode2;
					Audio501034.this.syncServicePlaylist(Audio501034.this.playlist);
					Audio501034.this.refreshAdapter();
					Audio501034.this.updateIndicators();
					if (updateService) {
						Audio501034.this.audioService.setPlaylist(Audio501034.this.playlist);
						Audio501034.this.audioService.errorCount = 0;
					}
				}
				Audio501034.this.hideRefreshItem();
				return;
			}
			if (!"com.almevio.txt.Audio501034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.almevio.txt.Audio501034.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String stringExtra = intent.getStringExtra("com.almevio.txt.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					// valueOf requires the STATUS extra to be a PlaylistStatus name.
					final PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio501034.this.hideRefreshItem();
							return;
						default:
							return;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	
	/**
	 * Every broadcast is ignored unless the service plays this screen's playlist. State changes
	 * drive the buttons, the blink and the seek bar and redraw the list; position changes move the
	 * bar; now-playing text becomes the title; errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio501034.this.isPlayingCurrent()) {
				return;
			}
			if ("com.almevio.txt.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.almevio.txt.extra.STATE");
				// Enum.valueOf throws on a missing or unknown STATE extra, so the extra must name
				// a PlaybackState.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing resets progress to 0:00 and already shows the pause button.
					case Preparing: {
						if (Audio501034.this.audioService != null) {
							Audio501034.this.setTrackTitle(Audio501034.this.audioService.getTitle());
						}
						Audio501034.this.updatePlayPauseButtons(true);
						Audio501034.this.stopBlink();
						if (Audio501034.this.seekBar != null) {
							Audio501034.this.seekBar.setProgress(0);
						}
						Audio501034.this.setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						Audio501034.this.resetSeekBar();
						Audio501034.this.updatePlayPauseButtons(false);
						Audio501034.this.stopBlink();
						// On stop, a real title is blanked, but the no_track placeholder stays.
						if (Audio501034.this.statusText != null && !Audio501034.this.statusText.equals(Audio501034.this.getString(R.string.no_track))) {
							Audio501034.this.setTrackTitle("");
						}
						break;
					}
					case Playing: {
						Audio501034.this.updateSeekBar();
						Audio501034.this.updatePlayPauseButtons(true);
						Audio501034.this.stopBlink();
						break;
					}
					case Paused: {
						Audio501034.this.updatePlayPauseButtons(false);
						Audio501034.this.startBlink();
						break;
					}
					default: {
						break;
					}
				}
				final RecyclerView.Adapter adapter = Audio501034.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.almevio.txt.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio501034.this.seekBar != null) {
					final int intExtra = intent.getIntExtra("com.almevio.txt.extra.SEEK_POSITION", 0);
					Audio501034.this.seekBar.setProgress(intExtra);
					Audio501034.this.setCurrentTime(TimeFormatter.format(intExtra));
				}
				return;
			}
			if ("com.almevio.txt.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String stringExtra = intent.getStringExtra("com.almevio.txt.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows no_track. While the service is stopped, new text is
				// blanked unless the label is already the placeholder.
				if (stringExtra != null && stringExtra.length() != 0) {
					if (Audio501034.this.audioService != null && Audio501034.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Audio501034.this.statusText != null
							&& !Audio501034.this.statusText.equals(Audio501034.this.getString(R.string.no_track))) {
						stringExtra = "";
					}
				}
				else {
					stringExtra = Audio501034.this.getString(R.string.no_track);
				}
				Audio501034.this.setTrackTitle(stringExtra);
				return;
			}
			if (!"com.almevio.txt.broadcast.TRACK_CHANGED".equals(action)
					&& "com.almevio.txt.broadcast.ERROR".equals(action)) {
				final String stringExtra2 = intent.getStringExtra("com.almevio.txt.extra.ERROR_MESSAGE");
				if (stringExtra2 != null) {
					Audio501034.this.setTrackTitle(stringExtra2);
				}
			}
		}
	}
	
	/**
	 * Background pass that brings the cache service's records in line with the files on disk and
	 * with the service's play state. It returns true when any record changed, so onPostExecute
	 * redraws the list. The audio field must be set before execute, and doInBackground reads the
	 * activity's fields from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio501034 audio;
		
		@Override
		protected final Object doInBackground(final Object... array) {
			final Playlist playlist = this.audio.playlist;
			boolean changed = false;
			if (playlist != null && this.audio.audioCacheService != null) {
				// Read once per pass: whether caching is enabled and whether downloads may run.
				final boolean storageAvailable = CacheSettings.isCacheEnabled();
				final boolean downloadAllowed = CacheSettings.isDownloadAllowed();
				if (this.audio.audioService != null) {
					final boolean isCurrent = this.audio.playlist.matches(this.audio.audioService.getPlaylist());
					// For another playlist, AudioItem.empty() serves as the comparison item for
					// sameItem.
					final AudioItem currentItem = isCurrent ? this.audio.audioService.getCurrentItem() : AudioItem.empty();
					final int count = this.audio.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						final AudioItem item = this.audio.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean sameItem = item.isSameAs(currentItem);
							if (this.audio.audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = this.audio.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									// A record flagged as cached whose file is gone, or whose
									// storage is disabled, is marked not downloaded.
									if (!(storageAvailable && this.audio.cachedFileExists(cacheItem.filePath))) {
										this.audio.audioCacheService.setItemDownloaded(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED record without the cached flag gets the flag
									// when its file exists; otherwise it drops back to NONE.
									if (storageAvailable && this.audio.cachedFileExists(cacheItem.filePath)) {
										this.audio.audioCacheService.setItemDownloaded(url, true);
									}
									else {
										this.audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are queued again when downloads are allowed and
								// the item is downloadable and not live. Records left in PLAYING
								// or STREAMING that are not the service's current track are set to
								// STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										this.audio.audioCacheService.queueDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !sameItem)) {
									this.audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Any other state leaves the
							// record alone and does not set the change flag.
							if (isCurrent && sameItem) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (this.audio.audioService.isPlaying()) {
									if (this.audio.audioService.isStreaming()) {
										service = this.audio.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										service = this.audio.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!this.audio.audioService.isPaused()) {
										continue;
									}
									service = this.audio.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service, only the download flags are reconciled.
					final int count = this.audio.playlist.size();
					changed = false;
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						final AudioItem item = this.audio.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (this.audio.audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = this.audio.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (storageAvailable && this.audio.cachedFileExists(cacheItem.filePath)) {
										continue;
									}
									this.audio.audioCacheService.setItemDownloaded(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && this.audio.cachedFileExists(cacheItem.filePath)) {
										this.audio.audioCacheService.setItemDownloaded(url, true);
									}
									else {
										this.audio.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.audio.playlist != null) {
				final AudioCacheService service = this.audio.audioCacheService;
			}
			return new Boolean(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		/**
		 * Redraws only when the pass was not cancelled, something changed and the list still
		 * exists.
		 */
		@Override
		protected final void onPostExecute(final Object o) {
			final Boolean b = (Boolean)o;
			if (!this.isCancelled() && b && this.audio.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
