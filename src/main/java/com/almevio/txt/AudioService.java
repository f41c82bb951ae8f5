/*
 * Runs one MediaPlayer at a time for the current track of a shared Playlist, driven by command
 * intents in onStartCommand and by calls from bound screens. Starting a track releases the old
 * player and, when the playlist has an item at that index, builds a new player: it picks an asset,
 * a cached file or the remote URI as the source and prepares it asynchronously. onPrepared,
 * onCompletion and onError then move on to Playing, to the next track or to the failure path. Each
 * state change is copied into the held playlist, broadcast locally and decides whether the service
 * stays in the foreground. A play request for a playlist not yet held starts its load through a
 * pending intent and resumes when onPlaylistLoaded reports it.
 */
package com.almevio.txt;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist handed over by the screens, as a started and bound service.
 * Commands arrive as intents; the state is written into the shared playlist and announced by
 * local broadcasts. It plays on the main thread and stays in the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared. Stopped is set only after the player has
     * been released, so hasTrack, getPosition and getDuration treat it as having no track.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * Command actions read by onStartCommand. An intent with ACTION_START, or with any other
     * action not checked there, only starts the service and changes nothing.
     */
    static final String ACTION_START = "com.almevio.txt.audio.action.START";
    static final String ACTION_PLAY = "com.almevio.txt.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.almevio.txt.audio.action.PAUSE";
    static final String ACTION_STOP = "com.almevio.txt.audio.action.STOP";
    static final String ACTION_PREV = "com.almevio.txt.audio.action.PREV";
    static final String ACTION_NEXT = "com.almevio.txt.audio.action.NEXT";

    /**
     * EXTRA_PLAYER_TYPE goes out with state broadcasts. The other five are read from ACTION_PLAY
     * intents, and all but the track index only matter when a playlist must first be loaded.
     */
    static final String EXTRA_PLAYER_TYPE = "com.almevio.txt.extra.PLAYER_TYPE";
    static final String EXTRA_TRACK_INDEX = "com.almevio.txt.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.almevio.txt.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.almevio.txt.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.almevio.txt.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.almevio.txt.extra.PLAYLIST_LOAD_INTENT";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT added by newBroadcast.
     */
    static final String BROADCAST_STATE_CHANGED = "com.almevio.txt.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.almevio.txt.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.almevio.txt.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.almevio.txt.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.almevio.txt.broadcast.ERROR";
    static final String EXTRA_STATE = "com.almevio.txt.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.almevio.txt.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.almevio.txt.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.almevio.txt.extra.ERROR_MESSAGE";

    /** Failed attempts in a row after which the service stops instead of trying the next track. */
    static final int MAX_ERRORS = 3;
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Set in onCreate and cleared in onDestroy. It is volatile because the playlist managers'
     * worker threads read it in onPlaylistLoaded.
     */
    private static volatile AudioService instance;

    /** Failed attempts in a row; the screens write 0 before every hand-over or command. */
    public int errorCount;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode defaultRepeatMode = Playlist.RepeatMode.OFF;
    /**
     * The item the current player was built for. It is compared with the playlist's item to choose
     * between resuming and restarting, and to decide whether a track change is announced.
     */
    private AudioItem currentItem;
    /**
     * True only when setSource fell back to the item's remote URI.
     */
    private boolean streaming;
    private String title = "";
    /**
     * Tracks whether startForeground is in effect, so stopForeground is called at most once per
     * entry.
     */
    private boolean foreground;

    /** A download-then-play request waiting for its playlist to be loaded. */
    private boolean autoStart;
    /**
     * Id of the playlist a play request waits for, or null when nothing waits. waitingIndex is the
     * track to play once it arrives.
     */
    private String waitingPlaylistId;
    private int waitingIndex = -1;
    /**
     * Registered only while waiting, and only when the request named a playlist manager prefix.
     */
    private BroadcastReceiver waitReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        CacheSettings.init(this);
        // Main-looper handler that moves onPlaylistLoaded from worker threads onto the thread that
        // runs the commands and player callbacks.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Unregisters a pending wait receiver before the service goes away.
        endWait();
        releasePlayer();
        // true also cancels a notification that a pause left in place.
        leaveForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and falls through every branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Example: the held playlist has id "a" and the intent names "b", so the service waits
            // for "b" to load. An intent without a playlist id plays from the held playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previous() moves the playlist's index, then the track there is started anew, even
            // when it is the one already playing.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // Nothing changes when advance reports that no next track exists.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after it is killed, so onStartCommand never
        // relies on a redelivered intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Passing false cancels a pending automatic start of a download-then-play request. */
    public void setAutoStart(boolean on) {
        autoStart = on;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the reference; playback is neither started nor stopped. */
    public void setPlaylist(Playlist p) {
        if (p != null) {
            playlist = p;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * False whenever there is no track, even if the last source was remote.
     */
    public boolean isStreaming() {
        return hasTrack() && streaming;
    }

    public boolean hasTrack() {
        return player != null && state != PlaybackState.Stopped;
    }

    /**
     * -1 while preparing or stopped, when the player has no valid position yet.
     */
    public int getPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Live streams report -1 because they have no fixed length.
     */
    public int getDuration() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                && currentItem != null && !currentItem.type.isLiveStream()) {
            return player.getDuration();
        }
        return -1;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The broadcast carries the requested position, not one read back from the player.
     */
    public void seekTo(int ms) {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(ms);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Kept as the default for getRepeatMode when no playlist is held or the playlist has no mode
     * of its own.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (mode == null) {
            return;
        }
        defaultRepeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return defaultRepeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Called by a playlist manager's worker thread after a load. A download-then-play request
     * waiting for this playlist adopts it on the main thread and, unless auto-start was turned off
     * meanwhile, plays its track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once, so the check and the post use the same service even if onDestroy
        // clears the field meanwhile.
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.playlistLoaded(loaded);
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread after an expansion, with the unexpanded source.
     * The service does not adopt it: the screen hands over the expanded playlist itself, and a
     * request waiting for this playlist keeps waiting for its load.
     */
    public static void onPlaylistExpanded(Playlist source) {
    }

    private void playlistLoaded(Playlist loaded) {
        // Ignored when this service is no longer current, when no request waits, or when the
        // loaded playlist has a different id.
        if (instance != this || waitingPlaylistId == null || !waitingPlaylistId.equals(loaded.id)) {
            return;
        }
        // Read before endWait, which resets waitingIndex to -1.
        int index = waitingIndex;
        endWait();
        setPlaylist(loaded);
        // autoStart is cleared before playing so a second load of the same playlist cannot start
        // the track again.
        if (autoStart) {
            autoStart = false;
            play(index);
        }
    }

    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        // Drops any earlier wait and its receiver, so only the latest request is honored.
        endWait();
        waitingPlaylistId = playlistId;
        waitingIndex = index;
        autoStart = true;
        String text = intent.getStringExtra(EXTRA_TITLE);
        // Shows the requested title while the playlist loads.
        setTitle(text != null ? text : "");

        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // Any not-loaded or error broadcast from that manager ends the wait. Example: prefix
            // "p." gives the actions "p.broadcast.PLAYLIST_NOT_LOADED" and "p.broadcast.ERROR".
            waitReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (waitingPlaylistId != null) {
                        endWait();
                        autoStart = false;
                        sendError(getString(R.string.unable_to_load_playlist));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(waitReceiver, filter);
        }

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            // A missing load intent takes the same path as a cancelled one: the wait ends and an
            // error is reported.
            if (loadIntent == null) {
                throw new PendingIntent.CanceledException("no load intent");
            }
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            endWait();
            autoStart = false;
            sendError(getString(R.string.unable_to_load_playlist));
        }
    }

    private void endWait() {
        waitingPlaylistId = null;
        waitingIndex = -1;
        if (waitReceiver != null) {
            broadcastManager.unregisterReceiver(waitReceiver);
            waitReceiver = null;
        }
    }

    /** Plays the given track; an invalid index means the current one, else the first. */
    private void play(int index) {
        // No playlist or an empty one leaves the state untouched.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // Example: index -1 with current index 2 valid plays track 2; if the current index is also
        // invalid, track 0 plays.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // A paused player holding the same item resumes in place instead of being rebuilt and
        // prepared again.
        if (state == PlaybackState.Paused && player != null && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        startTrack(index);
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Ends the started service once playback is stopped.
        stopSelf();
    }

    /** Loads the track at index into a new player and prepares it asynchronously. */
    private void startTrack(int index) {
        // Releasing first means every path below starts from no player.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            currentItem = null;
            setState(PlaybackState.Stopped);
            return;
        }
        // Computed before currentItem is replaced, so restarting the same item sends no
        // track-changed broadcast.
        boolean changed = !AudioItem.areSame(item, currentItem);
        playlist.setCurrentIndex(index);
        currentItem = item;
        if (changed) {
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        }
        // An item with an empty title shows its URI instead.
        setTitle(item.title.length() > 0 ? item.title : item.uri);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback with the screen off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            setSource(item);
        } catch (IOException | RuntimeException e) {
            // playbackFailed may start the next track or stop, so the caller must return without
            // preparing.
            playbackFailed(e.getMessage());
            return;
        }
        // Preparing is set before prepareAsync so the service is already in the foreground while
        // the player loads.
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    private void setSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with no
            // folder, "a.mp3" is opened as is.
            String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // MediaPlayer does not need the descriptor to stay open once setDataSource has
                // returned.
                afd.close();
            }
            return;
        }
        if (item.isDownloadable()) {
            // the screens make "audio_cache.dat" the cache service's current map
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
            CacheItem cacheItem = cache != null ? cache.getItemCopy(item.uri) : null;
            // Only a record flagged as cached with a non-empty path is used. A relative path is
            // resolved against the cache map's directory.
            if (cacheItem != null && cacheItem.cached && cacheItem.filePath.length() > 0) {
                File file = new File(cacheItem.filePath);
                if (!file.isAbsolute()) {
                    file = new File(cache.getDirectory(), cacheItem.filePath);
                }
                if (file.exists()) {
                    player.setDataSource(file.getPath());
                    return;
                }
            }
        }
        // Reached for non-downloadable items and for downloads that are missing from the cache or
        // from disk.
        streaming = true;
        player.setDataSource(item.uri);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has already been released or replaced no longer match
        // player and are ignored.
        if (mp != player) {
            return;
        }
        mp.start();
        // A track that prepares successfully ends the run of failures.
        errorCount = 0;
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // At the end of the playlist, when advance returns false, the service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            playbackFailed("(" + what + ", " + extra + ")");
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Counts the failure, reports it, and tries the next track while under the limit. */
    private void playbackFailed(String detail) {
        errorCount++;
        String name = currentItem != null ? title : "";
        sendError(getString(R.string.unable_to_play_track, name) + (detail != null ? " " + detail : ""));
        // With MAX_ERRORS 3, the first and second failures in a row try the next track, and the
        // third stops the service.
        if (errorCount < MAX_ERRORS && playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // player is cleared before release, so callbacks the old player still has queued fail
            // the mp != player checks.
            MediaPlayer mp = player;
            player = null;
            mp.release();
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Every state broadcast carries PlayerType.STREAM's ordinal as the player type.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
        // Paused leaves the foreground but keeps the notification; only Stopped removes it.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            enterForeground();
        } else {
            leaveForeground(newState == PlaybackState.Stopped);
        }
    }

    private void setTitle(String text) {
        // An unchanged title sends no broadcast.
        if (!text.equals(title)) {
            title = text;
            Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, title);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers must list CATEGORY_DEFAULT in their filters, since an intent category that is
     * absent from a filter fails the match.
     */
    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void enterForeground() {
        // Notification channels exist from Android O on. Creating one with an existing id again
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setOngoing(true);
        // When the package has no launch intent and the playlist names no owner screen, the
        // notification gets no content intent.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // the screen that owns the playlist opens again, told that it comes from here
        if ((playlist != null) && (playlist.ownerClassName != null)) {
            launch = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
        }
        if (launch != null) {
            // FLAG_IMMUTABLE is only available from Android M.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, flags));
        }
        // Posts or updates the notification under the same id, so repeated calls replace it
        // instead of adding new ones.
        startForeground(R.id.audio_playback_notification, builder.build());
        foreground = true;
    }

    private void leaveForeground(boolean removeNotification) {
        if (foreground) {
            stopForeground(removeNotification);
            foreground = false;
        }
        if (removeNotification) {
            // a notification left behind by a pause is removed on stop
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.id.audio_playback_notification);
        }
    }
}
