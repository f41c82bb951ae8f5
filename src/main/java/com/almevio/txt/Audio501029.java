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
import android.media.RingtoneManager;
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
 * Acts as its own click, row-click and row-context listener, so the buttons, the PlaylistAdapter
 * rows and the context menu all call back into this one object and share its fields.
 */
public class Audio501029 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {
    /**
     * Ids for the old managed-dialog API; showDialog with one of these routes through
     * onCreateDialog once and then onPrepareDialog on every show, and removeDialog discards the
     * instance so the next show creates it again.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Values 1 to 3 serve two roles: they are the sound-type codes passed through
     * setSoundWithPermission, and that method reuses them as the storage permission request code,
     * so onRequestPermissionsResult can map the answer back to the same sound type.
     */
    private static final int RCODE_SET_AS_RINGTONE = 1;
    private static final int RCODE_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int RCODE_SET_AS_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult to resume a
     * pending sound change.
     */
    private static final int RCODE_WRITE_SETTINGS = 50;

    /**
     * Group ids tell onContextItemSelected which action was picked, while the item id carries the
     * track position; populateContextMenu adds only the track info, ringtone, notification, alarm
     * and share groups, and the remaining groups are dispatched by the same switch.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_FROM_CACHE = 14;
    private static final int MENU_GROUP_PLAY_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_SEEK_TO_ZERO = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, sent as the max-age extra of playlist manager LOAD
     * requests from onCreate and onRestart.
     */
    private static final long MILLISEC_24_HOURS = 86400000L;
    /**
     * File name given to the playlist manager for LOAD, SAVE and EXPAND, so all three requests
     * work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio501029_playlist.json";
    /**
     * Keys for repeat and shuffle modes stored by enum name in the preferences file from
     * getModePreferences; they are read back with valueOf, so a stored name must match a current
     * enum constant.
     */
    private static final String PLAYLIST_REPEAT = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Keys in the activity's own getPreferences file, written by savePlaylistState; only the list
     * index is read back, by refreshAdapter.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_LAST_TRACK_PLAYED = "currentTrack";

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    /**
     * Used to control miscellaneous state changes.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Found in onCreate and used without null checks in many places, so every method that touches
     * it assumes onCreate has already run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Handler for broadcasts from this app.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Used to indicate the refresh action exists.
     */
    private boolean refreshNeeded;
    /**
     * Indicates whether the track info dialog is showing.
     */
    boolean showingTrackInfo;
    /**
     * Address of the last stream whose track info could not be used.
     */
    volatile String lastBadStreamUrl;
    /**
     * Title to use in the track info dialog.
     */
    String trackInfoTitle;
    /**
     * Album to use in the track info dialog.
     */
    String trackInfoAlbum;
    /**
     * Artist to use in the track info dialog.
     */
    String trackInfoArtist;
    /**
     * Year to use in the track info dialog.
     */
    String trackInfoYear;
    /**
     * Shoutcast info to use in the track info dialog.
     */
    String trackInfoShoutcast;
    /**
     * Description to use in the track info dialog.
     */
    String trackInfoDescription;
    /**
     * Whether the playlist can be expanded by the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * Helps determine whether the activity is being finished or restarted
     * because of a configuration change.
     */
    private boolean retainingInstance;
    /**
     * Interface to the data being presented.
     */
    private Playlist playlist;
    /**
     * String displayed in the now playing text view.
     */
    private String statusText;
    /**
     * Value of toolbar swatch color that was received from tool bar.
     */
    private int toolbarColor;
    /**
     * This reference is set when starting AudioService. It is used to control playback via AudioService.
     */
    private AudioService audioService;
    /**
     * Reference to the service that caches audio files.
     */
    private AudioCacheService cacheService;
    /**
     * Button on the placeholder that gets inflated.
     */
    private ImageButton playButton;
    /**
     * Button on the placeholder that gets inflated.
     */
    private ImageButton pauseButton;
    /**
     * Receives intents from AudioService.
     */
    private AudioServiceReceiver serviceReceiver;
    /**
     * Receives intents from SetRingtoneService.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives intents from PlaylistManager.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * View references are looked up lazily and cached; onStop clears trackTitleView and seekBar so
     * they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Indicates whether the ringtone item is offered in the context menu.
     */
    private boolean ringtoneEnabled;
    /**
     * Indicates whether the notification sound item is offered in the context menu.
     */
    private boolean notificationEnabled;
    /**
     * Indicates whether the alarm sound item is offered in the context menu.
     */
    private boolean alarmEnabled;
    /**
     * Indicates whether the share item is offered in the context menu.
     */
    private boolean shareEnabled;
    /**
     * Indicates whether the Share menu item should be shown in the options menu.
     */
    private boolean shareVisible;
    /**
     * Sets color of music control icons.
     */
    private int primaryColor;
    /**
     * Sets color of icons background
     */
    private int secondaryColor;
    /**
     * This is the view we set the track info dialog up to display.
     */
    private View trackInfoView;
    /**
     * This is the track we are getting info on.
     */
    AudioItem pendingTrack;
    /**
     * The ID of the category for this activity.
     */
    int categoryId;
    /**
     * Track to start once the service connection is ready.
     */
    private int autoPlayTrack;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotationIndex;
    /**
     * Pending sound change carried across the permission dialogs and the settings screen; -1 in
     * both means nothing is pending, and every path that finishes or abandons the change sets both
     * back to -1.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionTrack;
    /**
     * Indicates which player to use. This is determined by the user's settings.
     */
    private PlayerType playerType;
    /**
     * Pops up with different messages when actions happen.
     */
    private Toast toast;
    /**
     * serviceBound becomes true only in onServiceConnected; serviceStarting is set as soon as a
     * bind is issued, so onStart does not issue a second bind while the first is still connecting.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    /**
     * Blinks the elapsed time while paused.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Phase of the blink; stopBlink makes the view visible again whatever this holds.
     */
    private boolean titleVisible;
    /**
     * Refresh action item in the options menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress should be shown once the refresh action is in the menu.
     */
    private boolean refreshInProgress;
    /**
     * Set when the first track should be started once the playlist is ready.
     */
    private boolean startPending;
    /**
     * Holds track info task when its operating. Keeping a reference to the task here prevents
     * the garbage collector from taking it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private ActivityTaskHandle pendingLoad;
    /**
     * Background task that brings the cache states in line with the playlist.
     */
    private CacheTask cacheTask;
    /**
     * Runs on connection to AudioService: it takes the service reference, refreshes the controls,
     * reconciles which Playlist instance is used, then performs any track start requested before
     * the connection existed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder exposes the service through a reference whose get() can yield null, so
            // the steps below check audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The controls are redrawn as soon as the service is known, because until now
            // updateSeekAndControls took the no-service branch.
            updateSeekAndControls();

            // Restores the blinking elapsed time when the service was already paused on this
            // screen's playlist before the activity bound to it.
            if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, is given this screen's list;
                // errorCount is reset and auto-start turned off so the hand-over itself does not
                // begin playback.
                if ((currentPlaylist == null) || (currentPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // When the service already holds the same list, the activity adopts the
                    // service's instance and gives it to the adapter, so the current index and
                    // state seen by the rows are the ones the service changes. A different list is
                    // left alone so the service keeps playing it.
                    if (playlist.matches(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // A track index from the launching intent wins over startPending; both are cleared
                // here so the start happens only once, even if refreshAdapter later sees the same
                // flags.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPending = false;
                }
                else if (startPending) {
                    playTrackAt(0);
                    startPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value, so code guarded by
            // audioService != null can still reach it.
            serviceBound = false;
        }
    };
    /**
     * Connection to the service that deals with downloading entire audio files and with cacheing streams.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // After binding, the service is told which cache file to use and to preload this
            // screen's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Audio501029_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Drops pendingLoad along with the binding.
            pendingLoad = null;
        }
    };
    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Updates the elapsed time readout.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // A position of -1 is shown as "0:00" instead of being formatted.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Constructor
     */
    public Audio501029() {
        categoryId = -1;

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;

        playerType = PlayerType.STREAM;
        toast = null;

        primaryColor = 0xDFFFFFFF;
        secondaryColor = 0xDFFFFFFF;

        serviceBound = false;
        serviceStarting = false;

        titleVisible = false;
        autoPlayTrack = -1;

        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareVisible = true;
        lastRotationIndex = -1;
    }

    /**
     * Always yields "audio_event"; the lower-casing is applied to the fixed word "Audio".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when the
        // activity is being recreated for a configuration change, which happens after this point.
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A track whose info was still being fetched is saved so onCreate can set getTrackInfo and
        // fetch it again after recreation.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset of the info dialog is captured only while it is showing and its view
        // exists; otherwise the last stored trackInfoScrollY is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These six strings are what onPrepareDialog writes into the info dialog, so saving them
        // lets the dialog be rebuilt without repeating the fetch.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file with a maximum age; the
     * outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {

        Intent intent = new Intent("com.almevio.txt.Audio501029.PlaylistManager.action.LOAD", null, this, Audio501029_PlaylistManager.class);
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause. The playing argument counts only when the service is on
     * this screen's playlist, so while the service plays some other list the play button stays
     * visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With a refresh menu item present, the helper is applied to it and the pending flag is
     * cleared; with no item yet, refreshInProgress stays true and onCreateOptionsMenu calls this
     * again once the item is found.
     */
    void updateRefreshItem() {
        boolean start = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            start = false;
        }

        refreshInProgress = start;
    }

    /**
     * Counterpart of updateRefreshItem; the pending flag is always cleared, so a menu built later
     * will not apply refresh progress.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshInProgress = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The manager is checked first so a save is not stacked on top of a save or expansion
        // already in progress.
        if (playlistExpandable && !Audio501029_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still connecting when the screen stops is unbound too; serviceStarting is cleared
        // only on this branch.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next onStart and updateSeekAndControls look the views up again instead of
        // reusing stale references.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start so a change in the user's settings takes effect without
        // recreating the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so that neither a live binding nor one still connecting gets a
        // duplicate bind.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and player type
            // extra ride along in the bind intent.
            Intent intent = new Intent("com.almevio.txt.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.almevio.txt.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls it after
        // unregistering, so there is at most one registration of each.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.txt.broadcast.STATE_CHANGED");
            filter.addAction("com.almevio.txt.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.almevio.txt.broadcast.POSITION_CHANGED");
            filter.addAction("com.almevio.txt.broadcast.TRACK_CHANGED");
            filter.addAction("com.almevio.txt.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.txt.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.almevio.txt.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Every result of the playlist manager's load, save and expand requests arrives through
        // these five actions.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.almevio.txt.Audio501029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.almevio.txt.Audio501029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.almevio.txt.Audio501029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.almevio.txt.Audio501029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.almevio.txt.Audio501029.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever service state is known now; if the service is not yet
        // connected this shows the empty "no track" state until onServiceConnected runs it again.
        updateSeekAndControls();

    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons. With the service on this screen's
     * playlist it reads duration and position, starts the once-a-second progress loop while
     * playing and installs the drag listener; otherwise it resets everything to the "no track"
     * state.
     */
    private void updateSeekAndControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Both the service and a matching playlist are required; a service playing another
            // list counts as nothing playing on this screen.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view has been cached yet, when
                    // there is no status, or when it still says "no track"; playTrackAt clears
                    // trackTitleView to force this replacement after starting a track.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    // A position of -1 sets the bar to 0 and shows "0:00".
                    int seekPos = audioService.getPosition();

                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    // A duration of -1 shows "0:00" as the total time.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // The progress loop is started only while playing; paused or prepared-but-idle
                    // tracks show a fixed position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call. Dragging seeks the service only while
                // it plays this screen's playlist, but the elapsed text follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                //Hide the controls that aren't needed
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // The adapter is refreshed so rows drawn with a playing or paused state go back to
                // idle.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the sound change continues to the storage
        // permission step only if the permission is now granted and a request is still pending;
        // otherwise the pending pair is cleared.
        if (requestCode == RCODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio501029_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(MILLISEC_24_HOURS);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // refreshInProgress may have been set before the menu existed, by expandPlaylist or by
            // restored state; this call applies it to the new item.
            if (refreshInProgress) {
                updateRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and the menu through its own overload, with false
        // as the third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int id = R.id.shuffle_mode_off;

                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem newItem = subMenu.findItem(id);

                if (newItem != null) {
                    newItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    break;
                }

                MenuItem newItem = subMenu.findItem(id);

                if (newItem != null) {
                    newItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.goto_current_track :
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // Repeat changes need a playlist; with none, handled stays false and the base class sees
        // the item.
        case R.id.repeat_mode_all :
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_off :
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_single :
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

            break;

        // handled stays false for the shuffle entries, so after the mode is set the base class is
        // also offered the item and decides the return value.
        case R.id.shuffle_mode_off :
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on :
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // The scroll state is saved before the manager rebuilds the playlist, so refreshAdapter
        // can restore the same row when PLAYLIST_EXPANDED arrives.
        case R.id.refresh :
            handled = true;
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Sends the service's stop action as a start command; with no service connected the item
        // is still treated as handled.
        case R.id.stop :
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

            handled = true;
            break;

        // The shared text comes from the first source that yields something: the now-playing title
        // plus the stream address when the service has a prepared remote item, else describeTrack
        // on the playlist's current item, else the category title. For title "Song" on a remote
        // item the text becomes the listening_to string for "Song", a space, then the item's uri.
        case R.id.share :
        {
            String shareText = "";

            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getTitle();

                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if ((currentItem != null) && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                shareText = describeTrack(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, ResourceHelper.getCategoryTitle(this, categoryId));
            }

            handled = true;

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            break;
        }

        default :
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void populateContextMenu(ContextMenu contextMenu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a telephony phone type, as
            // reported by isPhone.
            if (ringtoneEnabled && isPhone()) {
                contextMenu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackNum = item.getItemId();

        if (trackNum == -1) {
            return super.onContextItemSelected(item);
        }

        Intent serviceIntent;

        switch (item.getGroupId()) {
        case MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem aitem = playlist.getItem(trackNum);

                if (aitem != null) {
                    // Setting pendingTrack and showing the progress dialog is what starts the
                    // fetch, because onPrepareDialog for DIALOG_TRACK_INFO_PROGRESS launches the
                    // task for pendingTrack.
                    aitem.type.isLiveStream();
                    pendingTrack = aitem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }

            break;

        // The three sound groups share one path: without permission to write system settings the
        // user is first sent to the settings screen, and the storage permission check follows in
        // setSoundWithPermission. The RCODE_SET_AS values are the sound-type codes, not
        // RingtoneManager types.
        case MENU_GROUP_RINGTONE:

            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(RCODE_SET_AS_RINGTONE, trackNum);
                }
                else {
                    setWriteSettingsWithPermission(RCODE_SET_AS_RINGTONE, trackNum);
                }

                return true;
            }

            break;

        case MENU_GROUP_NOTIFICATION:

            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(RCODE_SET_AS_NOTIFICATION_SOUND, trackNum);
                }
                else {
                    setWriteSettingsWithPermission(RCODE_SET_AS_NOTIFICATION_SOUND, trackNum);
                }

                return true;
            }

            break;

        case MENU_GROUP_ALARM:

            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(RCODE_SET_AS_ALARM_SOUND, trackNum);
                }
                else {
                    setWriteSettingsWithPermission(RCODE_SET_AS_ALARM_SOUND, trackNum);
                }

                return true;
            }

            break;

        // The share text is built by describeTrack for the chosen row; a missing playlist or item
        // shows an error toast and falls through to the final return.
        case MENU_GROUP_SHARE:

            if (shareEnabled) {
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(trackNum);

                    if (aitem != null) {
                        String shareText = describeTrack(aitem);

                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, ResourceHelper.getCategoryTitle(this, categoryId));
                        }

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
                    startActivity(shareIntent);
                    return true;
                }
            }

            break;

        // Both entries simply start the row, leaving the service to decide between cached and
        // streamed playback.
        case MENU_GROUP_PLAY_FROM_CACHE:
        case MENU_GROUP_PLAY_STREAM:
            playTrackAt(trackNum);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        // Live streams and items that are not downloadable are skipped. The bound cache service is
        // called directly when connected; otherwise a DOWNLOAD intent starts the service with
        // autoplay turned off.
        case MENU_GROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem aitem = playlist.getItem(trackNum);

                if ((aitem != null) && aitem.isDownloadable() && !aitem.type.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.queueDownload(aitem.uri);
                        return true;
                    }

                    serviceIntent = new Intent("com.almevio.txt.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.almevio.txt.extra.FROM_URI", aitem.uri);
                    serviceIntent.putExtra("com.almevio.txt.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                    return true;
                }
            }
            break;

        // Cancelling needs the bound cache service; there is no intent-based path here.
        case MENU_GROUP_CANCEL_DOWNLOAD:
            if ((playlist != null) && (cacheService != null)) {
                AudioItem aitem = playlist.getItem(trackNum);

                if (aitem != null) {
                    cacheService.cancelDownload(aitem.uri);
                    return true;
                }
            }
            break;

        // Deleting goes through the bound cache service when available, otherwise through a DELETE
        // intent that starts it.
        case MENU_GROUP_DELETE_FROM_CACHE:
            if (playlist != null) {
                AudioItem aitem = playlist.getItem(trackNum);

                if (aitem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(aitem.uri);
                        return true;
                    }

                    serviceIntent = new Intent("com.almevio.txt.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.almevio.txt.extra.FROM_URI", aitem.uri);
                    startService(serviceIntent);
                    return true;
                }
            }
            break;

        // Queues a download whose completion fires a prepared PLAY request for this row; the
        // request also carries the playlist id, the manager's action prefix, the title and a
        // pending LOAD intent, so playback can start even if this activity is gone.
        case MENU_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem aitem = playlist.getItem(trackNum);

                if ((aitem != null) && aitem.isDownloadable() && !aitem.type.isLiveStream()) {
                    // Each PendingIntent gets its own code from RequestCodes.next(), so the load
                    // and play intents are not merged with one another or with earlier ones that
                    // share the same target.
                    int requestCode = RequestCodes.next();
                    Playlist listPlaylist = playlist;
                    String trackTitle = aitem.title;
                    serviceIntent = new Intent("com.almevio.txt.audio.action.PLAY", null, this, AudioService.class);
                    serviceIntent.putExtra("com.almevio.txt.extra.TRACK_INDEX", trackNum);
                    serviceIntent.putExtra("com.almevio.txt.extra.PLAYER_TYPE", 0);

                    if (listPlaylist != null) {
                        serviceIntent.putExtra("com.almevio.txt.extra.PLAYLIST_ID", listPlaylist.id);
                    }

                    serviceIntent.putExtra("com.almevio.txt.extra.PLAYLIST_MANAGER_PREFIX", Audio501029_PlaylistManager.getActionPrefix());

                    if ((trackTitle != null) && !trackTitle.isEmpty()) {
                        serviceIntent.putExtra("com.almevio.txt.extra.TITLE", trackTitle);
                    }

                    Intent loadIntent = Audio501029_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    serviceIntent.putExtra("com.almevio.txt.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    // When the cache service is bound the download is queued with the play intent;
                    // otherwise the same intent rides on a DOWNLOAD start request with autoplay
                    // on.
                    PendingIntent actionIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                    if (actionIntent != null) {
                        if (cacheService != null) {
                            cacheService.startDownload(aitem.uri, false, true, actionIntent);
                        }
                        else {
                            serviceIntent = new Intent("com.almevio.txt.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.almevio.txt.extra.FROM_URI", aitem.uri);
                            serviceIntent.putExtra("com.almevio.txt.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.almevio.txt.extra.AUTOPLAY_INTENT", actionIntent);
                            startService(serviceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }

                    // A null PendingIntent ends in an error toast, and the event is still reported
                    // as consumed.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }

            break;

        // Pause and stop act only when the service holds this list and the chosen row is its
        // current track, so another row's menu cannot stop unrelated playback.
        case MENU_GROUP_PAUSE:
            if ((audioService != null) && (playlist != null)
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                audioService.errorCount = 0;
                audioService.setAutoStart(false);
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                return true;
            }
            break;

        case MENU_GROUP_STOP:
            if ((audioService != null) && (playlist != null)
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                audioService.errorCount = 0;
                audioService.setAutoStart(false);
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                return true;
            }
            break;

        // On the current track of the service's list, the service seeks to 0 and the cache's saved
        // position is reset; for any other row only the cache position is reset, which needs the
        // cache service.
        case MENU_GROUP_SEEK_TO_ZERO:
                boolean handled = false;

                if ((audioService != null) && (playlist != null)) {
                    boolean isSameList = playlist.matches(audioService.getPlaylist());

                    if (isSameList && playlist.isCurrentIndex(trackNum)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUrl(trackNum), 0);
                        }

                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUrl(trackNum), 0);
                        handled = true;
                    }

                    // The rows are redrawn so any saved-position display drops back to zero.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

        default:
            return super.onContextItemSelected(item);
        }

        // Every case that breaks lands here, so the event counts as consumed even when an action
        // was skipped for lack of a playlist, service or item.
        return true;
    }

    /**
     * Expects RingtoneManager type values, so alarms must arrive as TYPE_ALARM (4) and not as the
     * menu code 3; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        int labelId = 0;

        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            labelId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            labelId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            labelId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(labelId);
    }

    /**
     * Builds the share text for one item: the title followed by whichever of album, artist and
     * year are non-empty in parentheses, then the uri for remote items. Title "Rain", album "Sky",
     * no artist, year "1999" gives "Rain (Sky, 1999)". An item with no title uses its uri, or ""
     * if that is empty, and the result always goes through the listening_to string.
     */
    private String describeTrack(AudioItem aitem) {
        String text = "";

        if (aitem != null) {
            text = aitem.title;

            if ((text != null) && (text.length() > 0)) {
                String album = aitem.album;
                String artist = aitem.artist;
                String year = aitem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The comma placement depends on which parts exist: album first, then artist, then
                // year, each after a comma only if something precedes it.
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                if (aitem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += aitem.uri;
                }
            }
            else {
                text = aitem.uri;

                if ((text == null) || (text.length() == 0)) {
                    text = "";
                }
                else {
                    text = aitem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Callers pass a click listener that switches on DialogInterface.BUTTON_POSITIVE and
     * BUTTON_NEGATIVE, plus a cancel listener; the same click listener is passed for both buttons.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of a sound change, after write-settings access: it records the pending pair,
     * then either asks for storage permission or, with it already granted, starts the change and
     * clears the pair.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the user first sees an explanation; only a positive answer
            // requests the permission, using pendingPermissionRequest (1 to 3) as the request code
            // that onRequestPermissionsResult switches on. Without the explanation the request
            // goes out directly with soundType as the code, and the pair stays pending until the
            // result.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio501029.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                            break;

                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()

                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }

        // Menu code 3 becomes RingtoneManager.TYPE_ALARM here; codes 1 and 2 are passed through
        // unchanged because they equal the ringtone and notification types.
        switch (soundType) {
        case RCODE_SET_AS_RINGTONE:
            setSoundFromMenu(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case RCODE_SET_AS_NOTIFICATION_SOUND:
            setSoundFromMenu(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case RCODE_SET_AS_ALARM_SOUND:
            setSoundFromMenu(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * First step of a sound change when write-settings access is missing: after the user agrees,
     * the system write-settings screen opens for this package, and onActivityResult with
     * RCODE_WRITE_SETTINGS continues from the pending pair.
     */
    private void setWriteSettingsWithPermission(final int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;

                    // Negative, other buttons and cancellation all clear the pending pair, so a
                    // later return from settings cannot replay an abandoned request.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.almevio.txt"));
                        startActivityForResult(intent, RCODE_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener()

            {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Final step of a sound change. It requires mounted external storage, a playlist and a valid
     * index; live streams and a ringtone on a device without a phone type are refused with a
     * toast, and anything else is handed to SetRingtoneService with the item, the audio folder and
     * the RingtoneManager type.
     */
    private void setSoundFromMenu(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem aitem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    aitem = playlist.getItem(trackIndex);
                }

                if (aitem != null) {
                    if (aitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service does the work in the background; its outcome is broadcast as
                        // RINGTONE_SET or ERROR, which SetRingtoneReceiver listens for.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.almevio.txt.SetRingtoneService.AUDIO_ITEM", aitem);
                        serviceIntent.putExtra("com.almevio.txt.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.almevio.txt.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * True for any non-null value that differs from lastBadStreamUrl; onPrepareDialog uses a false
     * result to skip the network fetch for a live stream and show empty info instead.
     */
    private boolean isNewStreamUrl(String url) {
        return ((url != null) && !url.equals(lastBadStreamUrl));
    }

    /**
     * Needs the bound cache service, a non-empty name and an existing file at the service's cache
     * path; any missing piece yields false.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * statusText is stored even when no title view exists, because it is saved with the instance
     * state and compared with the "no track" string elsewhere.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Finds the seek bar if needed and zeroes it and the elapsed text; the total time is left as
     * it was.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * A named preferences file holding the repeat and shuffle modes, separate from the
     * activity-scoped file used for the list index.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.almevio.txt.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, this screen's playlist, the icon and
     * the preferences file, then shows the optional message. commit writes synchronously, so the
     * next getSavedRepeatMode sees the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getModePreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on this screen's playlist and on the service's playlist. When the
     * service shares or matches the same order after our shuffle, it is not shuffled a second
     * time; a service list in a different order is shuffled on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                refreshAdapter();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences settings = getModePreferences();

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name with OFF as the default; valueOf throws for a name that no longer
     * matches an enum constant. The playlist, service and OFF fallbacks below are reached only
     * when no preferences object was returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getModePreferences();
        Playlist.RepeatMode repeatMode = null;

        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(PLAYLIST_REPEAT, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup for shuffle with SEQUENTIAL as the default; the fallbacks are reached only
     * without a preferences object.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getModePreferences();
        Playlist.ShuffleMode shuffleMode = null;

        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Redraws both mode buttons from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the saved row and performs any pending start.
     */
    void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio501029));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved index is the first fully visible row recorded by savePlaylistState; it
        // defaults to 0.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int listIndex = settings.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // A pending start runs only when the service is stopped, or paused on a different list, so
        // playback already running, or paused on this same list, is not restarted by a reload. The
        // flags are cleared whether or not playback started.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.matches(servicePlaylist);
                boolean start = audioService.isStopped();

                if (start || (audioService.isPaused() && !same)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                startPending = false;
            }
            else if (startPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean same = playlist.matches(servicePlaylist);
                boolean start = audioService.isStopped();

                if (start || (audioService.isPaused() && !same)) {
                    playTrackAt(0);
                }

                startPending = false;
            }
        }
    }

    /**
     * Needs the layout manager; with no fully visible row (-1) index 0 is stored. The player state
     * and current index are added only when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.state.name());
                        editor.putInt(PREF_LAST_TRACK_PLAYED, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The test used throughout to decide whether the service's playback belongs to this screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Handing over the list before the PLAY intent makes the service play this
                // screen's tracks even if it was on another list.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index;

                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                else {
                    index = 0;
                }

                intent.putExtra("com.almevio.txt.extra.TRACK_INDEX", index);
                intent.putExtra("com.almevio.txt.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, starting from the stored value rather than
            // the playlist's field.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each new mode.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();

            switch (repeatMode) {
            case OFF:
                // Repeat only the current item.
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                // Repeat the entire playlist.
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501029_activity_title);
    }

    /**
     * Fills the managed dialogs each time they are shown. The info dialog gets its fields from the
     * trackInfo strings; the progress dialog starts the fetch task that will later supply them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each of the artist, album, year, Shoutcast and description sections is shown with
            // its heading and divider only when its string is non-empty, and hidden as a whole
            // otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or null title is replaced by the "no title" string.
                    textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View headingLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the description text has been laid out; scrolling earlier could be cut
                        // short by the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (headingLine != null) {
                        headingLine.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // With no pending track the progress dialog has nothing to wait for, so the else
            // branch posts the error runnable, which removes it and says the info is unavailable.
            final AudioItem aitem = pendingTrack;

            if (aitem != null) {
                // Live streams are fetched with StreamMetadataTask unless isNewStreamUrl rejects
                // the address, in which case empty metadata is shown at once.
                if (aitem.type.isLiveStream()) {
                    if (isNewStreamUrl(aitem.uri)) {
                        pendingTrack = aitem;
                        // onMetadata shows the info dialog and clears lastBadStreamUrl; onError
                        // follows a failed fetch and stores the address for isNewStreamUrl.
                        StreamMetadataFetcher.ItemCallback callbacks = new StreamMetadataFetcher.ItemCallback() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                lastBadStreamUrl = null;
                                showTrackInfo(aitem, metadata);
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }

                            @Override
                            public void onError(String url, int errorCode) {
                                lastBadStreamUrl = url;
                            }
                        };
                        StreamMetadataTask shoutcastTask = new StreamMetadataTask(callbacks);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {aitem.uri});
                    }
                    else {
                        showTrackInfo(aitem, StreamMetadata.empty());
                    }
                }
                else {
                    pendingTrack = aitem;

                    InfoListener callbacks = new Audio501029InfoListener(this, aitem);

                    // Bundled assets are read through an AssetFileDescriptor by AssetInfoTask;
                    // every other item goes to StreamInfoTask by uri.
                    if (aitem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                        trackInfoTask = assetTask;

                        try {
                            String trackName = aitem.uri;
                            // With a non-empty audio folder the asset path becomes folder/name,
                            // which must match where the asset was packaged.
                            String audioFolder = playlist != null ? playlist.folder : null;

                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                trackName = audioFolder + "/" + trackName;
                            }

                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(trackName)});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and the dialog
                            // still appears with empty metadata, posted to the UI handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(aitem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamInfoTask streamTask = new StreamInfoTask(callbacks);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {aitem.uri});
                    }
                }
            }
            else {
                if (uiHandler != null) {
                    uiHandler.post(new Audio501029ErrorTask(this));
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Before Android 6.0 the write-settings permission needed no runtime approval, so this always
     * answers true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing telephony manager counts as a phone; only a reported PHONE_TYPE_NONE makes this
     * false.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio501029_activity_title);
        // The stub is replaced by the music controls layout; setInflatedId(View.NO_ID) keeps the
        // inflated layout's own id instead of giving it a new one.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View stubbed = viewStub.inflate();

            if (stubbed == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The category is resolved only once per instance, since the constructor starts it at -1.
        if (categoryId == -1) {
            categoryId = ResourceHelper.getCategoryId(this);
        }

        boolean getTrackInfo = false;

        // Restores everything written in onSaveInstanceState. getTrackInfo becomes true if the
        // dialog was showing or a fetch was unfinished, which later forces a fresh playlist load
        // with a maximum age of 0.
        if (savedInstanceState != null) {
            boolean savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            getTrackInfo = savedShowingTrackInfo;
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                getTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored flags decide whether the refresh item and its progress appear when the menu
            // is next built.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Will be true if it was set before rotating
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // A track index from the launching intent, started by onServiceConnected or
            // refreshAdapter once both the playlist and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // A fresh creation never auto-starts the first track.
        startPending = false;

        // When the manager is not already loading or expanding, this screen obtains its playlist
        // now: an expandable one is loaded from the saved file, and a fixed one is built directly
        // from the four resource arrays and bound at once.
        if (!Audio501029_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio501029_track_types, R.array.Audio501029_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Normally a saved playlist up to 24 hours old is accepted; while restoring track
                // info the maximum age is 0.
                startPlaylistLoad(!showingTrackInfo && !getTrackInfo ? MILLISEC_24_HOURS : 0);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio501029/playlist_939197_495624_501029";
                Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Audio501029_track_files, R.array.Audio501029_track_titles, R.array.Audio501029_track_descriptions, R.array.Audio501029_track_types);
                // The stored modes are applied to the new playlist so it starts with the same
                // shuffle and repeat settings the mode buttons show.
                filledBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                filledBuilder.shuffleMode = getSavedShuffleMode();
                filledBuilder.repeatMode = getSavedRepeatMode();
                filledBuilder.ownerClassName = getClass().getName();
                playlist = filledBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // With the manager busy, its broadcast will deliver the playlist later. A fresh start
            // recomputes whether the list is expandable, while a restore keeps the flags read from
            // the bundle; an expansion in progress brings back the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio501029_track_types, R.array.Audio501029_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio501029_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotationIndex = display.getRotation();
        }

        // Passing 0xFFFFFFFF asks applyThemeColors to derive the icon colours from the toolbar
        // theme.
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets primaryColor for play, pause, prev, next and the text views, and secondaryColor for the
     * shuffle and repeat buttons. 0xFFFFFFFF is a request to derive primary as the contrast colour
     * of the toolbar theme; any other value is used as given.
     */
    private void applyThemeColors(int color) {
        if (0xFFFFFFFF == color) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                // This local secondaryColor shadows the field and holds the theme colour only long
                // enough to compute the contrast colour.
                int secondaryColor = ThemeUtils.getThemeColor(this, themeId);
                color = ThemeUtils.getContrastColor(secondaryColor);
                primaryColor = color;
            }
        }
        else {
            primaryColor = color;
        }

        // Without a toolbar theme, secondary equals primary; with one, it is derived from the
        // theme colour and primary.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, themeId), primaryColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);

        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.pause);

        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = (TextView)findViewById(R.id.track_title);

        if (track_title != null) {
            track_title.setTextColor(primaryColor);
        }

        TextView current_time = (TextView)findViewById(R.id.time_current);

        if (current_time != null) {
            current_time.setTextColor(primaryColor);
        }

        icon = (ImageView)findViewById(R.id.prev);

        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.next);

        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView)findViewById(R.id.indicator_repeat);

        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total_time = (TextView)findViewById(R.id.time_total);

        if (total_time != null) {
            total_time.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch colour of 0xFFFFFFFF leaves the controls background unchanged; the title colour is
     * always passed on, and if it is 0xFFFFFFFF the icon colours are derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleRgb) {
        if (0xFFFFFFFF != rgb) {
            toolbarColor = rgb;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleRgb);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case RCODE_SET_AS_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundFromMenu(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }

            break;

        case RCODE_SET_AS_NOTIFICATION_SOUND:

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundFromMenu(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;

        case RCODE_SET_AS_ALARM_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundFromMenu(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }

            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Vertical scroll of the info dialog, saved with the instance state, applied after the dialog
     * is prepared and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            // Cancelling the progress dialog stops the fetch and forgets the track, so onCreate
            // will not restart it after a configuration change.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });

            dialog = progressDialog;
            break;

            case DIALOG_TRACK_INFO:
                // This view is kept in trackInfoView, the field that onPrepareDialog fills and
                // onSaveInstanceState reads the scroll offset from.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                // Both closing the dialog with OK and cancelling it clear showingTrackInfo, so the
                // state saved afterwards does not reopen it.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                         showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                         showingTrackInfo = false;
                    }
                });

                return builder.create();

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * One Toast object is reused, so quick repeated mode changes replace the visible text instead
     * of queuing several toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary colour; SHUFFLE keeps the current icon
     * and tints it with the primary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;

            case SHUFFLE:
                color = primaryColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary colour; the final setColorFilter decides the
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;

            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;

            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;

            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts one row: it selects it in the playlist, hands the playlist to the service with its
     * error count reset and auto-start off, then sends a PLAY intent with the index. It needs both
     * an adapter item at that index and a connected service, or nothing is started.
     */
    private void playTrackAt(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem aitem = adapter != null ? adapter.getItem(trackNum) : null;

        if ((aitem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.almevio.txt.extra.TRACK_INDEX", trackNum);
            startService(intent);
            // Clearing the cached title view makes updateSeekAndControls replace the title with
            // the service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                // The service can't be controlled until it connects.
                serviceStarting = true;
                // The same PLAY intent is used for the bind, and serviceStarting stops onStart
                // from binding again while it connects.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekAndControls();
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static current-playlist slot before the
     * SAVE request starts, because the request itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.almevio.txt.Audio501029.PlaylistManager.action.SAVE", null, this, Audio501029_PlaylistManager.class);
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio501029_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Rebuilds the playlist through the manager: an empty playlist with the same name, modes and
     * owner is registered, and the resource array ids are sent with SAVE_AFTER_EXPANDING so the
     * result is also written to the playlist file. The refresh item shows progress until
     * PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.almevio.txt.Audio501029.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501029_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio501029/playlist_939197_495624_501029";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio501029_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.almevio.txt.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501029_track_files);
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501029_track_titles);
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501029_track_descriptions);
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501029_track_types);
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshItem();
    }

    /**
     * Starting and stopping the blink go through BlinkController, which calls the runnable above.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping needs the elapsed-time view; the view is forced visible so a stop in the hidden
     * phase does not leave it blank.
     */
    void stopBlink() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the fetch state at once, then on the UI handler removes the progress dialog, fills
     * the info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem aitem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String status;

                    // Only real metadata adds the song title and the status lines;
                    // StreamMetadata.empty() or null leaves the title as the item title and the
                    // status empty, which hides the Shoutcast section.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, two line
                        // breaks, then the song: item "Radio" with song "Tune" gives "Radio", a
                        // blank line, and "Tune".
                        trackInfoTitle = metadata.getName().length() > 0 ? aitem.title + lineSeparator + lineSeparator + metadata.getName() : aitem.title;
                        // A metadata status of 0 reads as offline and any other value as online;
                        // the listener counts and bitrate follow, one per line.
                        status = getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = aitem.title;
                        status = "";
                    }

                    trackInfoShoutcast = status;

                    // Artist, album and year are blanked so those sections are hidden for every
                    // track shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = aitem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Applies the playlist manager's results on the main thread. A loaded or expanded playlist
     * replaces the current one, keeps the stored modes, is reconciled with the service and rebound
     * to the list; a failed load falls back to an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.almevio.txt.Audio501029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service should follow the new list
                // only if it has no list yet or is on the one being replaced.
                boolean serviceFollows = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio501029_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshAdapter so the service and the new playlist agree on the
                    // current track before the rows are drawn.
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // A freshly loaded list is saved back through the manager.
                    savePlaylist();

                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateSeekAndControls();

                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlink();
                    }
                }
            }
            else if ("com.almevio.txt.Audio501029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.almevio.txt.Audio501029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceFollows = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio501029_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    // No explicit save follows an expansion because expandPlaylist asked the
                    // manager to save after expanding.
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.almevio.txt.Audio501029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.almevio.txt.Audio501029.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is turned into a PlaylistStatus with valueOf, so it must name
                // an existing constant; only ERROR_EXPANDING changes the screen, by ending the
                // refresh progress.
                String statusText = intent.getStringExtra("com.almevio.txt.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. A
     * service whose list matches the old playlist, or that has no list, just takes the new one; a
     * service on an unrelated list is left untouched.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkThread();

                // When the service list does not match the current playlist, the new list is
                // adopted only if it is the same list.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Keep the track that the service is on selected in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();

                    // The service list's own index is kept only if it still points at the item the
                    // service is playing; otherwise the item is looked up in the new list, first
                    // as an item and then by uri, and -1 means no match.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that is not valid for the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the controls in step with AudioService broadcasts; every broadcast is ignored while
     * the service is on a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.almevio.txt.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.almevio.txt.extra.STATE");
                // The state extra is turned into a PlaybackState with valueOf, so a missing or
                // unknown name throws here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                // Preparing shows the new title and the pause button, stops the blink and zeroes
                // the position ahead of playback.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    updatePlayPauseButtons(true);
                    stopBlink();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                // Stopped resets the position and shows play; a real title is cleared to "", while
                // a title that already says "no track" is kept.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();

                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;

                // Playing reruns updateSeekAndControls, which reads the new duration and restarts
                // the once-a-second progress loop.
                case Playing:
                    updateSeekAndControls();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;

                // Paused shows play and blinks the elapsed time; the progress loop ends by itself
                // because the service is no longer playing.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows so their playing or paused marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.almevio.txt.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates pushed by the service move the bar and the elapsed text even
                // when the progress loop is not running.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.almevio.txt.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.almevio.txt.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.almevio.txt.extra.NOW_PLAYING_TEXT");
                String newTitle;

                // An empty text becomes "no track". While the service is stopped, a new text
                // replaces a real title with "" instead, matching what the Stopped case does.
                if ((text == null) || (text.length() == 0)) {
                    newTitle = getString(R.string.no_track);
                }
                else {
                    newTitle = text;

                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            newTitle = "";
                        }
                    }
                }

                setTrackTitle(newTitle);
            }
            else if ("com.almevio.txt.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.almevio.txt.broadcast.ERROR".equals(action)) {
                // Service error messages are shown in the title line; a null message leaves the
                // title unchanged.
                String text = intent.getStringExtra("com.almevio.txt.extra.ERROR_MESSAGE");

                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.almevio.txt.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.almevio.txt.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with this playlist and with
     * actual files. It returns whether any record changed so onPostExecute knows to redraw the
     * rows; onStop cancels it, and the loops stop at the next item once cancelled.
     */
    final class CacheTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean needRefresh = false;

            if ((playlist != null) && (cacheService != null)) {
                // Both settings are read once per run, so a change made while the task runs takes
                // effect on the next run.
                boolean allowStreamCaching = CacheSettings.isCacheEnabled();
                boolean allowDownloads = CacheSettings.isDownloadAllowed();

                if (audioService != null) {
                    // Only on the list the service is playing can an item be current; other lists
                    // compare against AudioItem.empty().
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    AudioItem current = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem aitem = playlist.getItem(index);

                        if (aitem != null) {
                            String uriString = aitem.uri;
                            boolean isSameItem = aitem.isSameAs(current);

                            if (cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = cacheService.getItem(uriString);

                                // A record marked cached loses that mark when stream caching is
                                // off or its file has gone.
                                if (cacheItem.cached) {
                                    if (!(allowStreamCaching && isCachedFilePresent(cacheItem.filePath))) {
                                        cacheService.setItemDownloaded(uriString, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record becomes cached when caching is allowed
                                    // and the file exists, and otherwise goes back to NONE; either
                                    // way the rows need redrawing.
                                    if (allowStreamCaching && isCachedFilePresent(cacheItem.filePath)) {
                                        cacheService.setItemDownloaded(uriString, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }

                                    needRefresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Downloads queued earlier are started here when downloads are
                                // allowed, skipping live streams and items that are not
                                // downloadable.
                                if (allowDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                    if (aitem.isDownloadable() && !aitem.type.isLiveStream()) {
                                        cacheService.queueDownload(aitem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A record left as playing or streaming for a track the
                                    // service is not on is set to STOPPED.
                                    if (!(isCurrent && isSameItem)) {
                                        // Marked as playing but not the current track of the current playlist.
                                        cacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; when it is neither, continue leaves
                            // the record as it is.
                            if (isCurrent && isSameItem) {
                                CacheItem.CacheState state;

                                if (audioService.isPlaying()) {
                                    state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }

                                cacheService.setItemStatus(uriString, state);
                                needRefresh = true;
                            }
                        }
                    }
                }
                else {
                    // Without a connected service only the cached-file checks run, since no track
                    // can be marked as current.
                    int count = playlist.size();

                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem aitem = playlist.getItem(index);

                        if (aitem != null) {
                            String uriString = aitem.uri;

                            if (cacheService.hasItem(uriString)) {
                                CacheItem cacheItem = cacheService.getItem(uriString);

                                if (cacheItem.cached) {
                                    if (!(allowStreamCaching && isCachedFilePresent(cacheItem.filePath))) {
                                        cacheService.setItemDownloaded(uriString, false);
                                        needRefresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowStreamCaching && isCachedFilePresent(cacheItem.filePath)) {
                                        cacheService.setItemDownloaded(uriString, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }

                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(needRefresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean needRefresh = ((Boolean)result).booleanValue();

            // The rows are redrawn only when the run changed something and was not cancelled, and
            // only if the list view exists.
            if (!isCancelled() && needRefresh && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
