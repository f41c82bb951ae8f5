/*
 * Shows one audio playlist as a scrolling list with player controls and drives playback through a
 * bound AudioService, sending it start intents and following its state through local broadcasts.
 * The playlist is either built at once from four parallel resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved as a JSON file by the
 * Audio501031_PlaylistManager service, which hands the result back through its static
 * loaded-playlist slot and a broadcast. onStart binds the service and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so the broadcast handlers run between
 * those two calls. Shuffle and repeat modes live in shared preferences and are copied onto both
 * the screen's playlist and the service's. A per-track context menu sets sounds through a chain of
 * permission steps, shares, shows track info in a managed dialog and drives cache downloads.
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
 * Acts as the click listener for the player buttons and as both listeners the PlaylistAdapter
 * calls back: onItemClick plays a row and populateContextMenu fills a row's long-press menu. Most
 * state below is either a lazily found view, a flag that survives between asynchronous steps
 * (service binding, permission prompts, info fetches), or a value saved in onSaveInstanceState and
 * read back in onCreate.
 */
public class Audio501031 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Set in onCreate. The three receivers are registered on this manager in onStart and removed
     * in onStop, so they hear only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The screen's playlist, null until onCreate builds it or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast delivers it. onServiceConnected may replace it with the
     * service's own instance when the two match, after which the screen and the service change the
     * same object.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in playerConnection; it stays null until the connection arrives and is
     * cleared in onDestroy, so uses are guarded by null checks. onServiceDisconnected leaves it
     * set and only clears serviceBound.
     */
    private AudioService audioService;
    /**
     * Bound cache service, set by cacheConnection. Where it is null, most context-menu cache
     * actions fall back to sending intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    /**
     * Asks for track 0 to start once both the service and the playlist exist; refreshAdapter and
     * onServiceConnected each consume it, whichever sees both first.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 meaning none. It takes
     * precedence over pendingAutoPlay and is reset to -1 once consumed, so one request starts a
     * track at most once.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Context-menu action (1 ringtone, 2 notification, 3 alarm) and track index, kept while the
     * permission dialogs and system screens run asynchronously; a refusal or a finished request
     * sets both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType streamQuality = PlayerType.STREAM;

    // UI - Player controls
    private ImageButton playButton;
    /**
     * Play and pause buttons are found on first use and cached after that.
     */
    private ImageButton pauseButton;
    /**
     * Cleared in onStop so the next bindPlayerUi or resetProgress looks it up again.
     */
    private SeekBar seekBar;
    /**
     * Set back to null by playTrack and onStop; bindPlayerUi treats a null view as a sign that the
     * title should be reloaded from the service.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Toolbar swatch colour, also painted on the music controls bar in onToolbarSwatchReady.
     */
    private int toolbarColor;

    // UI - Track info
    int categoryId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a real title is
     * already showing.
     */
    private String statusText;
    /**
     * Inflated in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill its sections
     * and by onSaveInstanceState to read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo strings here are written by showTrackInfo or the info listener right before
     * showDialog(2), then read by onPrepareDialog, where an empty or null one hides its section.
     * All of them are saved and restored with the instance state.
     */
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, restored by a posted scrollTo once the dialog is laid
     * out.
     */
    int trackInfoScrollY;
    /**
     * True from showDialog(2) until the dialog's OK button or cancel; onCreate reads the saved
     * value to decide how to reload the playlist.
     */
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose metadata fetch reported an error; isNewStreamUrl compares
     * against it so that stream is not fetched again. Declared volatile, so a write from another
     * thread is seen by the next read.
     */
    volatile String lastBadStreamUrl;
    /**
     * Track whose info dialog is being prepared. onSaveInstanceState stores it as a Parcelable so
     * a recreated screen knows an info fetch was in progress.
     */
    AudioItem pendingTrack;
    /**
     * Info or metadata task now running; onDestroy and the progress dialog's cancel listener
     * cancel it.
     */
    TrackInfoTask activeTask;

    // UI - Playlist list
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; refreshAdapter scrolls it to the saved position and savePlaybackState
     * reads the first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only while the options menu contains it.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spinner was asked for while refreshItem was still missing;
     * onCreateOptionsMenu replays the request once the item exists, and the flag is saved across
     * recreation.
     */
    private boolean refreshSpinning;

    // States - Player
    private int activeIconColor = -536870913;
    /**
     * Both colours start at the same fixed value and are replaced by applyThemeColors;
     * activeIconColor keeps it when applyThemeColors(-1) finds no toolbar theme.
     */
    private int inactiveIconColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected, while serviceStarted turns true as soon as
     * bindService is called; together they stop a second bindService while a bind is pending and
     * tell onStop whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Cache sync task, cancelled and dropped in onStop.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    // States - Context menu options
    private boolean showRingtoneOption = true;
    /**
     * These option flags gate both which context-menu entries populateContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    // States - Lifecycle related
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so callbacks from
     * background tasks post their dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Whether the refresh action is kept in the options menu; it is set from the expandable check
     * and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Display rotation taken in onCreate.
     */
    private int lastRotationValue = -1;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays; it decides between
     * loading through the playlist manager and building from resources, and whether onRestart and
     * onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause.
     */
    private boolean retainedInstance;

    /**
     * Dropped when the cache service disconnects.
     */
    private ActivityTaskHandle pendingConnectionTask;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is non-null exactly while it is registered, which lets onStart skip a second
     * registration and onStop skip unregistering one that was never added.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Returns "audio_event"; the input is a fixed literal, so the result is the same on every
     * call.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Blinks the current time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Called by BlinkController on each tick; each call flips the current-time view between
        // shown and hidden. startBlinking starts it when playback pauses, and stopBlinking stops
        // it and forces the view visible again.
        @Override
        public final void run() {
            // The view is found lazily by setCurrentTime, so a tick can arrive before it exists.
            if (currentTimeView != null) {
                int visibility;
                TextView textView;
                if (blinkVisible) {
                    textView = currentTimeView;
                    // INVISIBLE, unlike GONE, keeps the layout width, so the controls do not shift
                    // while the time blinks.
                    visibility = View.VISIBLE;
                } else {
                    textView = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                // Flipped after use, so ticks alternate: from the initial false the first tick
                // hides the time, the second shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows this.playlist in the list, creating the PlaylistAdapter on the first call and swapping
     * its playlist afterwards, then scrolls back to the row saved by savePlaybackState. It is also
     * where a pending autoplay runs if the service is already bound when the playlist arrives; in
     * the opposite order onServiceConnected handles it.
     */
    void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // This activity is passed as the context and as both the click and the
                // context-menu listener, so row taps reach onItemClick and long presses reach
                // populateContextMenu.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio501031));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Defaults to row 0 when no position has been saved yet.
                int index = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }
            if (this.playlist != null) {
                boolean play = false;
                if (this.audioService != null) {
                    if (this.pendingAutoPlayTrack >= 0) {
                        // play is true only when the service holds a different playlist. A stopped
                        // service gets playTrack for the requested index; a paused one gets it
                        // only when play is true. Example: paused on this same playlist, matches
                        // is true, play stays false, and the paused track is left as it is.
                        if (!this.playlist.matches(this.audioService.getPlaylist())) {
                            play = true;
                        }
                        if (this.audioService.isStopped() || (this.audioService.isPaused() && play)) {
                            playTrack(this.pendingAutoPlayTrack);
                        }
                        // Cleared even when nothing was started, so the request is acted on at
                        // most once.
                        this.pendingAutoPlayTrack = -1;
                        this.pendingAutoPlay = false;
                    } else if (this.pendingAutoPlay) {
                        if (!this.playlist.matches(this.audioService.getPlaylist())) {
                            play = true;
                        }
                        if (this.audioService.isStopped() || (this.audioService.isPaused() && play)) {
                            playTrack(0);
                        }
                        this.pendingAutoPlay = false;
                    }
                }
            }
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE. It differs from getPreferences,
     * which is private to this activity and holds the list position and player state.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.almevio.txt.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, with OFF's name as the default when nothing is stored,
     * and turns it back into the enum with valueOf. valueOf throws IllegalArgumentException for a
     * name the enum lacks, so the stored value has to come from RepeatMode.name(), as
     * setRepeatMode writes it. The playlist and service fallbacks are tried when getAppPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        Playlist.RepeatMode defaultMode = Playlist.RepeatMode.OFF;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultMode.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same scheme as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL;
     * setShuffleMode writes the value.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        Playlist.ShuffleMode defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultMode.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row so refreshAdapter can scroll back to it, plus the
     * playlist's state name and current index. findFirstCompletelyVisibleItemPosition returns -1
     * when no row is fully visible, such as for an empty list, and that is stored as 0. commit
     * writes synchronously, so the values are on disk when onPause returns.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int visibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == -1) {
                visibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visibleIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and plays a playlist matching this screen's. It gates
     * seeking, the prev and next routing and the service broadcasts, so playback started from
     * another playlist does not drive these controls.
     */
    private boolean isPlayingCurrentTrack() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs a separate grant the user gives in the system
     * settings screen; on older versions the manifest permission is enough, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checked both before offering and before setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE
        // (such as a Wi-Fi-only device) turns the ringtone option off.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh icon for the refresh_progress layout. If the menu has not been created,
     * refreshSpinning stays true and onCreateOptionsMenu calls this again once refreshItem is set;
     * after a successful swap the flag is cleared.
     */
    void showRefreshItem() {
        this.refreshSpinning = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.refreshSpinning = false;
        }
    }

    /**
     * Removing the action view brings back the item's normal icon; the flag is cleared in any case
     * so a later menu creation does not start the spinner.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Syncs the controls with the service. When the service is playing this playlist, the seek bar
     * is enabled, ranged to the track duration and set to the current position, the time labels
     * are formatted by TimeFormatter, and the once-a-second progressRunnable is started if audio
     * is playing. Otherwise each control is reset to the no-track state. Called from onStart,
     * onServiceConnected, playTrack, the Playing broadcast and after a playlist load.
     */
    private void bindPlayerUi() {
        int progress;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentTrack()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is reloaded from the service only when no view is cached yet or
                    // nothing but the no_track text is showing, so an error message or stream text
                    // set by a broadcast stays visible.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getTitle());
                    } else if (this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getTitle());
                    }
                    progress = this.audioService.getPosition();
                    String currentTime = "0:00";
                    // -1 from getPosition or getDuration means the value is unknown; the bar then
                    // starts at 0 and the label stays "0:00".
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);
                    progress = this.audioService.getDuration();
                    String totalTime = "0:00";
                    if (progress != -1) {
                        totalTime = TimeFormatter.format(progress);
                    }
                    setTotalTime(totalTime);
                    if (this.audioService.isPlaying()) {
                        // Posted on the seek bar, so the update runs on the UI thread;
                        // progressRunnable posts itself again each second while the service plays.
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Set again on each bind. onProgressChanged acts only on user drags, so the
                // setProgress calls in this class do not seek; the service seeks only while it
                // still plays this playlist, while the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean isUser) {
                        if (isUser && Audio501031.this.audioService != null) {
                            if (isPlayingCurrentTrack()) {
                                Audio501031.this.audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or playing another playlist.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // recyclerView is set in onCreate before any call here; redrawing the rows makes them
            // repaint for the new player state.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager service to read Audio501031_playlist.json, passing the largest age
     * in milliseconds the caller allows for it; onCreate passes 0 when restoring a dialog or a
     * pending info fetch and 86400000, which is 24 hours, otherwise. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long cacheTimeMilliseconds) {
        Intent intent = new Intent("com.almevio.txt.Audio501031.PlaylistManager.action.LOAD", null, this, Audio501031_PlaylistManager.class);
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.FILENAME", "Audio501031_playlist.json");
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeMilliseconds);
        startService(intent);
    }

    /**
     * The Intent carries only the file name; the playlist itself goes through the manager's static
     * setLoadedPlaylist slot, which has to be filled before startService. The same slot is also
     * written by expandPlaylist and read by PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.almevio.txt.Audio501031.PlaylistManager.action.SAVE", null, this, Audio501031_PlaylistManager.class);
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.FILENAME", "Audio501031_playlist.json");
        Audio501031_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Called when the service reports Paused and when the screen binds to, or reloads while, a
     * paused service.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Needs a found time view; forcing it visible after stopping means a blink never leaves the
     * time hidden.
     */
    void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used on the Stopped broadcast. onStop nulls seekBar, so it is looked up again here before
     * resetting.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reads both modes from the same sources as the getters and repaints their icons; called after
     * the service connects and after each playlist load.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True when the cache service is bound and the path, mapped through getCachePath, names an
     * existing file. A null or empty path gives false without touching the disk.
     */
    private boolean isCachedFileOnDisk(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getCachePath(path)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Both must exist; without a service the loaded playlist stays with the screen alone.
        if (this.audioService != null && loadedPlaylist != null) {
            // When the service holds no playlist yet, the steps below are skipped and the loaded
            // one is handed over as it is.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // checkThread is called on the class itself, not on an instance; it checks that the
                // playlist is handed over on the main thread.
                Playlist.checkThread();
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    // A loaded playlist that is a different playlist from the one in the service
                    // is not handed over. The early return leaves the service untouched, and
                    // errorCount is left as it is too.
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the item is searched in the loaded list, first as an
                    // item and then by URI. Example: the service plays X from index 3 and the
                    // loaded list has X at 5; getItem(3) is not X, indexOf gives 5, so the loaded
                    // list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1, when neither search finds the item, fails isValidIndex, so the loaded
                    // list keeps its own current index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the playlist it is about to receive.
                loadedPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            // Error count reset for the newly handed playlist, as the other hand-overs in this
            // class do.
            this.audioService.errorCount = 0;
        }
    }

    /**
     * Fills the info dialog fields for a live stream and opens dialog 2. It may be called from the
     * metadata task's callback, so the view and dialog work is posted to handler. Clearing
     * activeTask and pendingTrack up front marks the fetch as over, so a save during the wait does
     * not store the track as pending.
     */
    void showTrackInfo(AudioItem track, StreamMetadata streamMetadata) {
        final AudioItem audioItem = track;
        final StreamMetadata streamMetadata2 = streamMetadata;
        this.activeTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and drops the progress dialog before the info dialog is shown.
                    Audio501031.this.removeDialog(3);
                    String shoutcastText;
                    String str;
                    // StreamMetadata.empty() is compared by reference, so only the shared empty
                    // value takes this branch. With no metadata only the item title is shown and
                    // the stream section is hidden.
                    if (streamMetadata2 == null || streamMetadata2 == StreamMetadata.empty()) {
                        Audio501031.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    } else {
                        String newLineSeparator = System.getProperty("line.separator");
                        if (streamMetadata2.getName().length() > 0) {
                            // Example: title "Track" and stream name "Station" give "Track", a
                            // blank line, then "Station"; with an empty name only the title is
                            // used.
                            str = audioItem.title + newLineSeparator + newLineSeparator + streamMetadata2.getName();
                        } else {
                            str = audioItem.title;
                        }
                        Audio501031.this.trackInfoTitle = str;
                        // Any non-zero status value counts as online.
                        String statusString = Audio501031.this.getString(streamMetadata2.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // str is reused here and now holds the current and unique listener line.
                        str = Audio501031.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamMetadata2.currentListeners), Integer.valueOf(streamMetadata2.uniqueListeners)});
                        String peakListenersString = Audio501031.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamMetadata2.peakListeners)});
                        String maxListenersString = Audio501031.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamMetadata2.maxListeners)});
                        String bitrateString = Audio501031.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamMetadata2.bitrate)});
                        StringBuilder stringBuilder = new StringBuilder();
                        // Five lines joined by the platform line separator: status, listeners,
                        // peak, maximum and bitrate.
                        stringBuilder.append(statusString).append(newLineSeparator).append(str).append(newLineSeparator).append(peakListenersString).append(newLineSeparator).append(maxListenersString).append(newLineSeparator).append(bitrateString);
                        shoutcastText = stringBuilder.toString();
                    }
                    Audio501031.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are empty for streams, so onPrepareDialog hides those
                    // sections.
                    Audio501031.this.trackInfoArtist = "";
                    Audio501031.this.trackInfoAlbum = "";
                    Audio501031.this.trackInfoYear = "";
                    Audio501031.this.trackInfoDescription = audioItem.description;
                    Audio501031.this.trackInfoScrollY = 0;
                    Audio501031.this.showingTrackInfo = true;
                    Audio501031.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's, repaints the icon,
     * stores the mode under PLAYLIST_MODE and shows the message if one is given; menu items pass
     * null and get no toast. Choosing SHUFFLE reorders at once, while SEQUENTIAL only changes the
     * mode field and does no reordering here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                // The list is redrawn because the shuffle changed the order of its rows.
                refreshAdapter();
            }
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no screen playlist or hasSameOrder
            // finds the two orders differ.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active colour. The default branch covers any further
     * enum constant and returns after setting its own filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int iconColor;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = this.inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = this.activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    iconColor = this.activeIconColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first, then the playlist field, the icon and the stored REPEAT_MODE
     * value that getRepeatMode reads back; the toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers Back and a touch outside the dialog, so each way out reaches one of
     * the two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when the caller reports playing and the service plays this playlist; in
     * all other cases play is shown. Both buttons are looked up here if no earlier lookup found
     * them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentTrack()) {
            if (this.playButton == null) {
                this.playButton = (ImageButton) findViewById(R.id.play);
            }
            if (this.playButton != null) {
                // The hidden button is GONE, so exactly one of play or pause takes up space in
                // the controls.
                this.playButton.setVisibility(View.GONE);
            }
            if (this.pauseButton == null) {
                this.pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (this.pauseButton != null) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            return;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null URL and for the URL whose last metadata fetch failed, so onPrepareDialog
     * shows that stream's info without metadata instead of fetching it again.
     */
    private boolean isNewStreamUrl(String url) {
        return url != null && !url.equals(this.lastBadStreamUrl);
    }

    /**
     * First step of the set-as-sound chain on API 23 and later. The action and track are stored,
     * then a dialog explains the request; OK opens the system screen for this package's
     * write-settings grant with request code 50, and onActivityResult continues with
     * requestStoragePermission if the grant was given. Cancel, any other button and dismissing the
     * dialog clear the pending values.
     */
    private void requestWriteSettingsPermission(int actionId, int trackIndex) {
        this.pendingPermissionType = actionId;
        this.pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio501031.this.pendingPermissionType = -1;
                        Audio501031.this.pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.almevio.txt"));
                        Audio501031.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio501031.this.pendingPermissionType = -1;
                        Audio501031.this.pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio501031.this.pendingPermissionType = -1;
                Audio501031.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Second step: makes sure external storage may be written, then sets the sound. The action id
     * doubles as the permission request code, so onRequestPermissionsResult can map 1, 2 and 3
     * back to the sound. When a rationale is due a dialog comes first; otherwise the system prompt
     * is shown straight away.
     */
    private void requestStoragePermission(int actionId, int trackIndex) {
        this.pendingPermissionType = actionId;
        this.pendingPermissionTrack = trackIndex;
        // Without the grant the user is asked first; with it, the sound is set right away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio501031.this.pendingPermissionType = -1;
                                Audio501031.this.pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType equals the actionId stored above.
                                ActivityCompat.requestPermissions(Audio501031.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio501031.this.pendingPermissionType);
                                return;
                            default:
                                Audio501031.this.pendingPermissionType = -1;
                                Audio501031.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio501031.this.pendingPermissionType = -1;
                        Audio501031.this.pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionId);
            }
        } else {
            // Action ids map to sound types: 1 to 1, 2 to 2 and 3 to 4, the values
            // getSoundTypeLabel knows. Example: the alarm entry passes action 3, which sets the
            // sound with type 4.
            switch (actionId) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }

    /**
     * Empty or null messages are ignored. The Toast is created once with empty text and only its
     * text changes afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Picks the control colours and tints the player controls. A color of -1 means none was given:
     * the active colour is then the contrast colour of the toolbar theme colour, if that attribute
     * is set. The inactive colour is derived from the theme colour and the active one, or equals
     * the active colour when no toolbar theme is set. Play, pause, prev, next, the title and both
     * time labels take the active colour; shuffle and repeat take the inactive one until
     * updateModeIcons repaints them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                this.activeIconColor = color;
            }
        } else {
            this.activeIconColor = color;
        }
        this.inactiveIconColor = this.activeIconColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColor(this, toolbarTheme), this.activeIconColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.activeIconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.activeIconColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.activeIconColor);
        }
    }

    /**
     * Sets a playlist track as ringtone (1), notification (2) or alarm sound (4) by starting
     * SetRingtoneService with the item, the playlist folder and the type; the service reports back
     * through the RINGTONE_SET and ERROR broadcasts. It refuses, with a long toast, when external
     * storage is not mounted, there is no playlist, the index is invalid, the item is a live
     * stream, or a ringtone is asked for on a device without telephony.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.almevio.txt.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        serviceIntent.putExtra("com.almevio.txt.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("com.almevio.txt.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeLabel(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Throws IllegalArgumentException for any type but 1, 2 or 4, so setAsSound has to be given
     * one of those.
     */
    private String getSoundTypeLabel(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Starts one track of this playlist. The index is set on the playlist, the item is looked up
     * through the adapter, and the playlist is handed to the service before the play intent
     * carries the index. If the service is not bound yet, bindService is called with the same
     * intent and onServiceConnected refreshes the controls; otherwise bindPlayerUi runs at once.
     * Without a service or an item only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is set in onCreate; the adapter is null only before the first
        // refreshAdapter.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem selectedItem = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (selectedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.errorCount = 0;
            this.audioService.setAutoStart(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.almevio.txt.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Nulling the cached view makes bindPlayerUi reload the title from the service.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            bindPlayerUi();
        }
    }

    /**
     * Starts a rebuild of the playlist from the four resource arrays. An empty playlist shell
     * carrying the current modes and this class name goes through the manager's static slot; the
     * manager fills it, saves it to the JSON file because of SAVE_AFTER_EXPANDING, and answers
     * with PLAYLIST_EXPANDED, whose handler hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.almevio.txt.Audio501031.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio501031_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio501031/playlist_939197_495624_501031";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio501031_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.FILES_RES_ID", R.array.Audio501031_track_files);
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio501031_track_titles);
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio501031_track_descriptions);
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio501031_track_types);
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.FILENAME", "Audio501031_playlist.json");
        intent.putExtra("com.almevio.txt.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * The parent screens' class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the screen. The controls are inflated from their ViewStub and wired to onClick, the
     * list is set up, saved state is read back, and the launch intent's autoplay track is noted.
     * The playlist source is then chosen: when the manager is not already expanding, an expandable
     * playlist is loaded from the JSON file and any other is built straight from the resource
     * arrays; when an expansion is running, only the flags are recomputed and its result arrives
     * later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingInfo = false;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio501031_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the ids from the music_controls layout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that its own size does not depend on the adapter contents,
        // so content changes need no relayout of the list itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks an id not looked up yet.
        if (this.categoryId == -1) {
            this.categoryId = ResourceHelper.getCategoryId(this);
        }
        boolean restoringState = false;
        if (savedInstanceState != null) {
            // These keys match the ones written in onSaveInstanceState; statusText is shown again
            // at once so the title survives rotation.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                // A saved pending track means an info fetch was running when the screen was torn
                // down.
                restoringState = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is missing, which means no autoplay.
            this.pendingAutoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }

        this.pendingAutoPlay = false;
        if (!Audio501031_PlaylistManager.isExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio501031_track_types, R.array.Audio501031_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Max age 0 is passed when an info dialog or pending fetch is being restored, and
                // 86400000 ms, one day, otherwise.
                if (showingInfo || restoringState) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000);
                }
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio501031/playlist_939197_495624_501031";
                // fromResources reads the four arrays as parallel lists, entry i of each
                // describing track i.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio501031_track_files, R.array.Audio501031_track_titles, R.array.Audio501031_track_descriptions, R.array.Audio501031_track_types);
                resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                // The list can be shown at once because nothing is loaded asynchronously in this
                // branch.
                refreshAdapter();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start they are computed again.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio501031_track_types, R.array.Audio501031_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // Shows the spinner while a load is still running.
            if (Audio501031_PlaylistManager.isLoading(this)) {
                showRefreshItem();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotationValue = display.getRotation();
        }
        // -1 asks for colours derived from the theme; onToolbarSwatchReady may tint again later
        // with a given text colour.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 means none, and the controls bar keeps its background; the controls are still
     * tinted with textColor, which applyThemeColors treats as no colour when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio501031_activity_title);
    }

    /**
     * Asks the shared navigationHelper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task with interruption and drops the track and service references;
     * unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.activeTask != null) {
            this.activeTask.cancel(true);
            this.activeTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Writes the keys onCreate reads back. The pending track is stored only when present, and the
     * dialog scroll offset is read from the live view and written only while the info dialog
     * shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the player type, binds AudioService with the START action unless bound or binding, and
     * registers the three receivers, each once thanks to the null checks. bindPlayerUi then paints
     * whatever is known; if the connection arrives later, onServiceConnected paints again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamQuality = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.almevio.txt.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.almevio.txt.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            // The service broadcasts handled by AudioServiceReceiver. CATEGORY_DEFAULT is added to
            // this and the other filters, so a matching broadcast may carry no category or only
            // this one.
            IntentFilter filter = new IntentFilter("com.almevio.txt.broadcast.STATE_CHANGED");
            filter.addAction("com.almevio.txt.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.almevio.txt.broadcast.POSITION_CHANGED");
            filter.addAction("com.almevio.txt.broadcast.TRACK_CHANGED");
            filter.addAction("com.almevio.txt.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            // Result broadcasts from SetRingtoneService after setAsSound.
            IntentFilter filter = new IntentFilter("com.almevio.txt.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.almevio.txt.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            // The playlist manager's five broadcasts under this screen's action prefix, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.almevio.txt.Audio501031.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.almevio.txt.Audio501031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.almevio.txt.Audio501031.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.almevio.txt.Audio501031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.almevio.txt.Audio501031.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        bindPlayerUi();
    }

    /**
     * On return to a stopped screen with an expandable playlist, the manager's last status decides
     * what to do: after EXPANDED the playlist is expanded again, after SAVED it is reloaded from
     * the file with a one-day max age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio501031_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves list position and player state on each pause, and clears retainedInstance, which is
     * set during a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainedInstance = false;
    }

    /**
     * Tears down what onStart set up. An expandable playlist is saved first unless a save is
     * already running, the cache sync is cancelled, the service is unbound, the receivers are
     * removed and cached views are forgotten, so broadcasts cannot reach the screen while it is
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio501031_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // unbindService is called only when bound or binding, because unbinding a connection that
        // is not registered throws.
        if (this.serviceBound || this.serviceStarted) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Forces fresh view lookups and a title reload in the next bindPlayerUi.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the flag before the framework retains its object for the configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Share appears as a toolbar action only when showShareAction is set, and the refresh item is
     * kept only when refreshNeeded is set. A spinner asked for before the menu existed is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Request code 50 returns from the write-settings screen. The result code is not used; the
     * grant is checked again with canWriteSettings, and if it holds and a request is still
     * pending, the chain moves on to the storage permission. Without the grant the request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    requestStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the action ids given by requestStoragePermission. Pending values
     * are cleared after each result, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result, which happens when the request is cancelled, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Handles the options menu; anything not marked handled goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        boolean handled = false;
        switch (itemID) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices act only once a playlist exists; otherwise handled stays false and
            // they go on to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share:
                // Builds the share text from the service when it has a track: "listening to" with
                // its title unless that is empty or the no_track text, then a space and the URI
                // for a remote item. Without a service track it uses the screen playlist's current
                // item, and if the text is still empty, the category title.
                String toShare = "";
                if (!(this.audioService == null || !this.audioService.hasTrack())) {
                    String title = this.audioService.getTitle();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        toShare = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (!(trackItem == null || !trackItem.isRemote())) {
                        if (toShare.length() > 0) {
                            toShare = toShare + " ";
                        }
                        toShare = toShare + trackItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    toShare = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = toShare.length() == 0 ? getString(R.string.listening_to, ResourceHelper.getCategoryTitle(this, this.categoryId)) : toShare;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // handled stays false for both shuffle items, so they are also passed to
            // super.onOptionsItemSelected after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * The menu item id carries the track index and the group id the action. An id of -1 goes to
     * the superclass. Each listed group returns true even when its checks fail and nothing is
     * done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem contextItem;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Group ids match the menu.add calls in populateContextMenu. The item id carries the
            // track index.
            case 1:
                if (this.showRingtoneOption) {
                    // Sounds need the write-settings grant first where canWriteSettings is false;
                    // otherwise the chain starts at the storage step.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                        return true;
                    }
                    requestWriteSettingsPermission(1, position);
                }
                return true;
            case 2:
                if (this.showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                        return true;
                    }
                    requestWriteSettingsPermission(2, position);
                }
                return true;
            case 3:
                if (this.showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                        return true;
                    }
                    requestWriteSettingsPermission(3, position);
                }
                return true;
            case 4:
                if (this.showShareOption) {
                    Intent intent = null;
                    // Share text comes from buildNowPlayingText, falling back to the category
                    // title when that is empty.
                    if (this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(position);
                        if (shareItem != null) {
                            String nowPlaying = buildNowPlayingText(shareItem);
                            String intentText = nowPlaying.length() == 0 ? getString(R.string.listening_to, ResourceHelper.getCategoryTitle(this, this.categoryId)) : nowPlaying;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, intentText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            case 6:
                // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                // pendingTrack.
                if (this.playlist != null) {
                    AudioItem trackInfoItem = this.playlist.getItem(position);
                    if (trackInfoItem != null) {
                        trackInfoItem.type.isLiveStream();
                        this.pendingTrack = trackInfoItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                // Download the track to the cache and play it once ready
                if (this.playlist != null) {
                    contextItem = this.playlist.getItem(position);
                    if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                        // Two codes from RequestCodes.next keep the two PendingIntents from
                        // matching each other. The play intent names the track, the playlist id
                        // and the manager action prefix, and carries a PendingIntent that loads
                        // the playlist file, so the service can load the playlist itself when the
                        // play intent fires.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = contextItem.title;
                        Intent playIntent = new Intent("com.almevio.txt.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.almevio.txt.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.almevio.txt.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.almevio.txt.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.almevio.txt.extra.PLAYLIST_MANAGER_PREFIX", Audio501031_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.almevio.txt.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio501031_PlaylistManager.createLoadIntent(this, "Audio501031_playlist.json");
                        playIntent.putExtra("com.almevio.txt.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the autoplay extras.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(contextItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.almevio.txt.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.almevio.txt.extra.FROM_URI", contextItem.uri);
                                downloadIntent.putExtra("com.almevio.txt.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.almevio.txt.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            case 12:
                if (this.playlist != null) {
                    contextItem = this.playlist.getItem(position);
                    // Queues the download without autoplay, only for downloadable items that are
                    // not live streams.
                    if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(contextItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.almevio.txt.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.almevio.txt.extra.FROM_URI", contextItem.uri);
                        downloadIntent.putExtra("com.almevio.txt.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (this.playlist != null && this.cacheService != null) {
                    contextItem = this.playlist.getItem(position);
                    if (contextItem != null) {
                        this.cacheService.cancelDownload(contextItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop act only when the row is the service's current track on this same
                // playlist, so pausing from another row does nothing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.errorCount = 0;
                    this.audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;
            case 18:
                // Restart from the beginning: the current track seeks to 0 and its stored progress
                // goes back to 0; any other track only has its stored progress reset, which needs
                // the cache service. The list is redrawn when anything changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean updated = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.errorCount = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUrl(position), 0);
                        }
                        updated = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.updateProgress(this.playlist.getUrl(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the track's cached file, through the bound service or a DELETE intent.
                if (this.playlist != null) {
                    contextItem = this.playlist.getItem(position);
                    if (contextItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(contextItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.almevio.txt.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.almevio.txt.extra.FROM_URI", contextItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the managed dialogs. Id 2 is the info dialog around a freshly inflated view; both OK
     * and cancel clear showingTrackInfo so it is not reopened after recreation. Id 3 is the
     * indeterminate progress dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio501031.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio501031.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // creates it again and runs onPrepareDialog with a fresh pendingTrack. Without a
                // running task only the usual cancel happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio501031.this.activeTask != null) {
                            Audio501031.this.activeTask.cancel(true);
                            Audio501031.this.activeTask = null;
                            Audio501031.this.pendingTrack = null;
                            Audio501031.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);

        }
    }

    /**
     * onPrepareDialog runs before each showing of a managed dialog. For id 2 it copies the stored
     * fields into the view; for id 3 it starts the fetch that will fill them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    View divider;
                    TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title;
                        // An empty or null title shows the track_has_no_title text.
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        } else {
                            title = this.trackInfoTitle;
                        }
                        tv.setText(title);
                    }
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section hides its heading, divider line and text together when its
                    // field is empty, so no bare heading is left in the dialog.
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    divider = this.trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out; it is
                        // restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio501031.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // Live streams go to the metadata task unless their URL failed last time; other
                // tracks are read by AssetInfoTask for an asset or StreamInfoTask otherwise. The
                // info callbacks end by dismissing the progress dialog and showing dialog 2 or an
                // error toast.
                final AudioItem activeTrack = this.pendingTrack;
                if (activeTrack != null) {
                    if (activeTrack.type.isLiveStream()) {
                        // Example: stream U failed before, so lastBadStreamUrl is U and
                        // isNewStreamUrl(U) is false; the dialog then shows the title alone with
                        // no stream section.
                        if (isNewStreamUrl(activeTrack.uri)) {
                            this.pendingTrack = activeTrack;
                            StreamMetadataFetcher.ItemCallback metadataListener = new StreamMetadataFetcher.ItemCallback() {
                                @Override
                                public void onMetadata(StreamMetadata metadata) {
                                    Audio501031.this.showTrackInfo(activeTrack, metadata);
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    Audio501031.this.lastBadStreamUrl = url;
                                }
                            };
                            StreamMetadataTask metadataTask = new StreamMetadataTask(metadataListener);
                            this.activeTask = metadataTask;
                            metadataTask.execute(new String[]{activeTrack.uri});
                            return;
                        }
                        showTrackInfo(activeTrack, StreamMetadata.empty());
                        return;
                    }
                    this.pendingTrack = activeTrack;
                    InfoListener trackInfoListener = new InfoListener() {
                        // A null info is handled as an error. The fields are copied into finals
                        // before the post, and an empty title falls back to the item's own title.
                        @Override
                        public void onTrackInfo(final TrackInfo info) { if (info == null) { onTrackInfoError(); return; } final String title = info.title, album = info.album, artist = info.artist, year = info.year;
                            Audio501031.this.activeTask = null;
                            Audio501031.this.pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio501031.this.removeDialog(3);
                                        Audio501031.this.trackInfoTitle = title != null && title.length() > 0 ? title : activeTrack.title;
                                        Audio501031.this.trackInfoAlbum = album;
                                        Audio501031.this.trackInfoArtist = artist;
                                        Audio501031.this.trackInfoYear = year;
                                        Audio501031.this.trackInfoShoutcast = "";
                                        Audio501031.this.trackInfoDescription = activeTrack.description;
                                        Audio501031.this.trackInfoScrollY = 0;
                                        Audio501031.this.showingTrackInfo = true;
                                        Audio501031.this.showDialog(2);
                                    }
                                });
                            }
                        }

                        void onTrackInfoError() {
                            Audio501031.this.activeTask = null;
                            Audio501031.this.pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio501031.this.removeDialog(3);
                                        Toast.makeText(Audio501031.this, R.string.track_info_task_error, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };
                    if (activeTrack.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        this.activeTask = assetTask;
                        try {
                            String fileName = activeTrack.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and file "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException evt) {
                            evt.printStackTrace();
                            this.activeTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio501031.this.removeDialog(3);
                                        Toast.makeText(Audio501031.this, R.string.track_info_task_error, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                    this.activeTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{activeTrack.uri});
                    return;
                }
                // Without a pending track there is nothing to fetch; the dismissal is posted so it
                // runs after the dialog now being shown.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio501031.this.removeDialog(3);
                            Toast.makeText(Audio501031.this, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            default:
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * play hands the playlist to the service and starts its current index, or 0 without a
     * playlist. prev and next go to the service when it plays this playlist; otherwise they only
     * move the list's current index and redraw, and nothing plays. Shuffle toggles between its two
     * modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.errorCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.almevio.txt.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.almevio.txt.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentTrack()) {
                    Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentTrack()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Checks the radio item matching each stored mode each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                } else {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }
                MenuItem item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu2 = menuItem.getSubMenu();
            if (subMenu2 != null) {
                repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu2.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids choose the action and the item id carries the track index, which
     * onContextItemSelected reads back. An invalid index or missing playlist leaves the menu
     * empty, and the ringtone entry also needs telephony.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem selected = this.playlist.getItem(trackIndex);
            if (selected != null) {
                menu.setHeaderTitle(selected.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneOption && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationOption) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmOption) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareOption) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "listening to" text for an item. Example: title "T", artist "A", no album and year
     * "Y" give "T (A, Y)"; a remote item adds a space and its URI. With no title the URI alone is
     * used, and with neither the formatted string gets an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlaying = title;
            }
        }
        return getString(R.string.listening_to, new Object[]{nowPlaying});
    }

    /**
     * Each of these setters finds its view on first use and does nothing while the view cannot be
     * found.
     */
    private void setTotalTime(String totalTimeString) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTimeString);
        }
    }

    private void setCurrentTime(String currentTimeString) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTimeString);
        }
    }

    /**
     * statusText is updated even without a view, so the value is saved and restored in either
     * case.
     */
    private void setTrackTitle(String titleString) {
        this.statusText = titleString;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleString);
        }
    }

    /**
     * Connection to AudioService; audioService is null-checked below before use.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio501031.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio501031.this.serviceBound = true;
            Audio501031.this.bindPlayerUi();
            // Blinking starts here so a screen opening onto paused playback blinks at once.
            if (Audio501031.this.audioService != null && Audio501031.this.isPlayingCurrentTrack() && Audio501031.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio501031.this.startBlinking();
            }
            if (Audio501031.this.playlist != null && Audio501031.this.audioService != null) {
                Playlist serviceList = Audio501031.this.audioService.getPlaylist();
                // A service with a non-empty playlist that matches is adopted, so the screen and
                // service share one object and the adapter shows it. A service with no or an empty
                // playlist receives this one. A non-matching playlist is left in the service, and
                // the controls stay in the no-track state.
                if (serviceList != null && serviceList.size() != 0) {
                    if (Audio501031.this.playlist.matches(serviceList)) {
                        Audio501031.this.playlist = serviceList;
                        Audio501031.this.audioService.errorCount = 0;
                        Audio501031.this.audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio501031.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    Audio501031.this.audioService.setPlaylist(Audio501031.this.playlist);
                    Audio501031.this.audioService.errorCount = 0;
                    Audio501031.this.audioService.setAutoStart(false);
                }
                // Autoplay runs here when the playlist was ready before the connection;
                // refreshAdapter covers the opposite order.
                if (Audio501031.this.pendingAutoPlayTrack >= 0) {
                    Audio501031.this.playTrack(Audio501031.this.pendingAutoPlayTrack);
                    Audio501031.this.pendingAutoPlayTrack = -1;
                    Audio501031.this.pendingAutoPlay = false;
                } else if (Audio501031.this.pendingAutoPlay) {
                    Audio501031.this.playTrack(0);
                    Audio501031.this.pendingAutoPlay = false;
                }
            }
            Audio501031.this.updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio501031.this.serviceBound = false;
        }
    };

    /**
     * Sets cacheService from the binder, then names the cache data files the service uses.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio501031.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio501031.this.cacheBound = true;
            Audio501031.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio501031.this.cacheService.preloadCache("Audio501031_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio501031.this.cacheBound = false;
            Audio501031.this.pendingConnectionTask = null;
        }
    };

    /**
     * Polls the service once a second while playing; it stops rescheduling as soon as the service
     * is not playing, and does nothing once onStop has nulled seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio501031.this.audioService != null && Audio501031.this.seekBar != null) {
                int pos = Audio501031.this.audioService.getPosition();
                if (pos != -1) {
                    Audio501031.this.seekBar.setProgress(pos);
                    Audio501031.this.setCurrentTime(TimeFormatter.format(pos));
                } else {
                    // -1 means an unknown position; the label shows "0:00".
                    Audio501031.this.seekBar.setProgress(pos);
                    Audio501031.this.setCurrentTime("0:00");
                }
                if (Audio501031.this.audioService.isPlaying()) {
                    Audio501031.this.seekBar.postDelayed(Audio501031.this.progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Follows the service's broadcasts, ignoring all of them while the service plays a playlist
     * other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio501031.this.isPlayingCurrentTrack()) {
                if ("com.almevio.txt.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra has to be a PlaybackState name; valueOf throws for an
                    // unknown name and for a missing extra.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                            intent.getStringExtra("com.almevio.txt.extra.STATE"));
                    switch (state) {
                        // Preparing shows the new title and the pause button and resets the time;
                        // Stopped resets progress and blanks any real title; Playing does a full
                        // bindPlayerUi; Paused shows play and starts blinking. The list is redrawn
                        // after each state change.
                        case Preparing:
                            if (Audio501031.this.audioService != null) {
                                Audio501031.this.setTrackTitle(Audio501031.this.audioService.getTitle());
                            }
                            Audio501031.this.updatePlayPauseButtons(true);
                            Audio501031.this.stopBlinking();
                            if (Audio501031.this.seekBar != null) {
                                Audio501031.this.seekBar.setProgress(0);
                            }
                            Audio501031.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio501031.this.resetProgress();
                            Audio501031.this.updatePlayPauseButtons(false);
                            Audio501031.this.stopBlinking();
                            if (Audio501031.this.statusText != null && !Audio501031.this.statusText.equals(Audio501031.this.getString(R.string.no_track))) {
                                Audio501031.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio501031.this.bindPlayerUi();
                            Audio501031.this.updatePlayPauseButtons(true);
                            Audio501031.this.stopBlinking();
                            break;
                        case Paused:
                            Audio501031.this.updatePlayPauseButtons(false);
                            Audio501031.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio501031.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.almevio.txt.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio501031.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.almevio.txt.extra.SEEK_POSITION", 0);
                        Audio501031.this.seekBar.setProgress(seekPosition);
                        Audio501031.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.almevio.txt.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. A text arriving while the service is stopped
                    // and a real title is showing blanks the title instead. Example: stopped with
                    // "Song" shown and text "Song" arriving, the title becomes "".
                    String nowPlaying = intent.getStringExtra("com.almevio.txt.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Audio501031.this.getString(R.string.no_track);
                    } else if ((Audio501031.this.audioService != null && Audio501031.this.audioService.getState() == AudioService.PlaybackState.Stopped) && Audio501031.this.statusText != null && !Audio501031.this.statusText.equals(Audio501031.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    Audio501031.this.setTrackTitle(nowPlaying);
                } else if ("com.almevio.txt.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.almevio.txt.broadcast.ERROR".equals(action)) {
                    // The error message replaces the title; a broadcast without one changes
                    // nothing.
                    String error = intent.getStringExtra("com.almevio.txt.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.almevio.txt.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.almevio.txt.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's answers. Loaded and expanded playlists replace the screen's one, take
     * the stored modes, are synced with the service and shown; a missing file starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrentTrack = true;
            String action = intent.getAction();
            if ("com.almevio.txt.Audio501031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, against the old one: false without a
                // service or when the service holds a non-matching playlist, true when the service
                // holds none. Because a null service gives false, audioService is non-null
                // wherever isCurrentTrack is used below.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    isCurrentTrack = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio501031_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the file held, so preferences stay the
                    // one source for both.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // Written back to the file, which then carries the stored modes.
                    savePlaylist();
                    if (isCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    bindPlayerUi();
                    if (audioService != null && isPlayingCurrentTrack() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            } else if ("com.almevio.txt.Audio501031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio501031.this.expandPlaylist();
                return;
            } else if ("com.almevio.txt.Audio501031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without a save; the spinner started by expandPlaylist is
                // hidden even when no playlist arrived.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    isCurrentTrack = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio501031_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (isCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshItem();
                return;
            } else if ("com.almevio.txt.Audio501031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.almevio.txt.Audio501031.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs the spinner stopped. valueOf throws for a status name
                // PlaylistStatus lacks.
                String statusString = intent.getStringExtra("com.almevio.txt.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        default:
                            return;
                    }
                }
                return;
            } else {
                return;
            }
        }
    }

    // Reconciles the cache states of the playlist's tracks with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        Audio501031 activity;

        /**
         * Runs on a background thread and reads the screen's playlist and services directly. For
         * each track with a cache entry, the cached flag is made to agree with the disk: a cached
         * item whose file is gone or whose cache is disabled is marked not downloaded, and an
         * uncached DOWNLOADED item is marked cached or reset to NONE. With a service bound, queued
         * items are queued again when downloads are allowed, and play marks move to the service's
         * current track.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the comparison item is
                    // AudioItem.empty() and samePlaylist is false, so no track gets a play mark
                    // below.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on each pass, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(keepCachedFiles && activity.isCachedFileOnDisk(cacheItem.filePath))) {
                                        activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && activity.isCachedFileOnDisk(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // This reads the status captured before the setItemStatus calls above,
                                // so a status just reset to NONE in this pass does not also take
                                // part in the checks below.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped service leaves the current track's mark as it is
                                    // and does not set changed.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk reconciliation runs.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (keepCachedFiles && activity.isCachedFileOnDisk(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && activity.isCachedFileOnDisk(cacheItem.filePath)) {
                                        activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when a mark changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour; SHUFFLE keeps the current drawable
     * and tints it active. The default branch covers any further enum constant.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = this.inactiveIconColor;
                    break;
                case SHUFFLE:
                    iconColor = this.activeIconColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
