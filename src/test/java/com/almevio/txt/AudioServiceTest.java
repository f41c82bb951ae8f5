/*
 * Exercises AudioService through a real bind plus startService commands, the way the screens use
 * it. setUp binds with BIND_AUTO_CREATE and idles the main looper so the connection hands over the
 * live service instance. A LocalBroadcastManager receiver records every state, position, text,
 * track and error broadcast in arrival order for the assertions. Playlists are written as JSON and
 * read back through Playlist.PlaylistLoader. Commands then go out through send(), and runMs()
 * advances the main looper clock so the bundled tones play to their ends.
 */
package com.almevio.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AudioService driven as the screens drive it: bound for calls, started with intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix of the extra keys the service reads and broadcasts, such as STATE, TRACK_INDEX and
     * PLAYER_TYPE.
     */
    private static final String T = "com.almevio.txt.extra.";
    /**
     * Manager prefix passed with the download-then-play request; it matches the Audio501029
     * manager whose load intent goes with it.
     */
    private static final String PREFIX = "com.almevio.txt.Audio501029.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Every broadcast received, in order; tests clear it so they see only what follows a later
     * step.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Set in onServiceConnected, so it stays null until the looper has run that callback.
     */
    private AudioService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        host.bindable(AudioService.class);
        // Player type 0 is what every state broadcast must carry back, as states() asserts.
        Intent bind = new Intent("com.almevio.txt.audio.action.START", null, app, AudioService.class);
        bind.putExtra(T + "PLAYER_TYPE", 0);
        app.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder exposes the running service through serviceRef, so tests call its
                // methods directly rather than through intents.
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper, so without idling here service
        // would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(service);
    }

    @After
    public void tearDown() {
        // Destroyed after every test, so each test starts from the fresh bind made in setUp.
        host.destroy(AudioService.class);
    }

    /** A saved playlist file as the managers write it, read back through the loader. */
    static Playlist playlist(Context c, String id, String repeat, String... typeAndUri) throws Exception {
        // Arguments come as type, uri pairs, so the count must be even; item k is titled "T"+k,
        // because i/2 maps i = 0, 2, 4 to 0, 1, 2.
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < typeAndUri.length; i += 2) {
            items.append(i > 0 ? "," : "").append("{\"type\":\"").append(typeAndUri[i])
                    .append("\",\"uri\":\"").append(typeAndUri[i + 1]).append("\",\"title\":\"T").append(i / 2).append("\"}");
        }
        // The id doubles as the name, the timestamp is now, and repeat holds a RepeatMode name
        // such as OFF, ONE_TRACK or ALL_TRACKS.
        String json = "{\"version\":1,\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"timestamp\":" + System.currentTimeMillis()
                + ",\"repeatMode\":\"" + repeat + "\",\"items\":[" + items + "]}";
        // Each call overwrites the same t.json; what is returned is the loader's Playlist, not
        // this string.
        try (FileOutputStream out = c.openFileOutput("t.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
        return read(c, "t.json");
    }

    static Playlist read(Context c, String name) throws Exception {
        // load() must run before getPlaylist(); the name is the same relative name passed to
        // openFileOutput.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(c, name);
        return loader.getPlaylist(c);
    }

    private Intent command(String action) {
        return new Intent(action, null, app, AudioService.class);
    }

    private void send(Intent intent) {
        // Callers assert right after send(), so host.step() has to run before returning.
        app.startService(intent);
        host.step();
    }

    private void play(Playlist p, int index) {
        // errorCount is reset so failures from an earlier play don't count toward MAX_ERRORS.
        service.setPlaylist(p);
        service.errorCount = 0;
        service.setAutoStart(false);
        send(command(service.getPlayAction()).putExtra(T + "TRACK_INDEX", index).putExtra(T + "PLAYER_TYPE", 0));
    }

    private void runMs(long ms) {
        // Runs callbacks that fall due within ms of main looper time, then steps the host so
        // anything they queued is handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.step();
    }

    private List<String> states() {
        List<String> s = new ArrayList<>();
        // Arrival order makes this the state history, e.g. Preparing then Playing for each track
        // started.
        for (Intent i : sent(AudioService.BROADCAST_STATE_CHANGED)) {
            s.add(i.getStringExtra(T + "STATE"));
            assertEquals(0, i.getIntExtra(T + "PLAYER_TYPE", -1));
        }
        return s;
    }

    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : broadcasts) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    private int count(String action) {
        return sent(action).size();
    }

    private Intent last(String action) {
        List<Intent> found = sent(action);
        // Throws IndexOutOfBoundsException when nothing with that action was sent.
        return found.get(found.size() - 1);
    }

    @Test
    public void playsBundledTracksToTheEndOfTheList() throws Exception {
        // tone_a lasts about 3000 ms, as the duration check shows, and tone_b ends within 2100 ms.
        Playlist p = playlist(app, "L", "OFF", "asset", "tone_a.ogg", "asset", "tone_b.ogg");
        play(p, 0);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, p.state);
        assertEquals(3000, service.getDuration(), 50);
        assertEquals("T0", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra(T + "NOW_PLAYING_TEXT"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(service.isStreaming());

        // 3100 ms passes the end of tone_a, so playback moves on to index 1.
        runMs(3100);
        assertEquals(1, p.getCurrentIndex());
        assertEquals("T1", service.getTitle());
        // With repeat OFF, the end of the last track stops playback but leaves the index at 1.
        runMs(2100);
        assertTrue(service.isStopped());
        assertEquals(1, p.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, p.state);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());
        assertEquals(2, count(AudioService.BROADCAST_TRACK_CHANGED));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void repeatOneReplaysAndRepeatAllWraps() throws Exception {
        Playlist one = playlist(app, "L", "ONE_TRACK", "asset", "tone_b.ogg", "asset", "tone_a.ogg");
        play(one, 0);
        // ONE_TRACK restarts index 0 when tone_b ends, giving a second Preparing, Playing pair.
        runMs(2100);
        assertEquals(0, one.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());

        // Set on the service but read back from the playlist, so both share the one repeat mode.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, one.repeatMode);
        send(command(service.getNextAction()));
        assertEquals(1, one.getCurrentIndex());
        // Index 1 is tone_a; 3100 ms ends it, and ALL_TRACKS wraps back to index 0, titled T0.
        runMs(3100);
        assertEquals(0, one.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("T0", service.getTitle());
    }

    @Test
    public void pauseResumeSeekStopAndSkip() throws Exception {
        Playlist p = playlist(app, "L", "OFF", "asset", "tone_a.ogg", "asset", "tone_c.ogg");
        // Index 1 is tone_c, about 4000 ms long, so both the 1000 ms mark and a seek to 3500 fall
        // inside it.
        play(p, 1);
        runMs(1000);
        send(command(service.getPauseAction()));
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, p.state);
        int at = service.getPosition();
        assertEquals(1000, at, 100);
        runMs(5000);
        assertEquals(at, service.getPosition());

        broadcasts.clear();
        // Playing the paused index resumes it: the only state broadcast is Playing, with no
        // Preparing.
        play(p, 1);
        assertEquals(Arrays.asList("Playing"), states());
        service.seekTo(3500);
        // seekTo is a direct call, so a step is needed before the position broadcast can be
        // checked.
        host.step();
        assertEquals(3500, last(AudioService.BROADCAST_POSITION_CHANGED).getIntExtra(T + "SEEK_POSITION", -1));
        assertEquals(3500, service.getPosition(), 50);

        send(command(service.getPrevAction()));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(command(service.getNextAction()));
        assertEquals(1, p.getCurrentIndex());
        // At the last index with repeat OFF, next leaves the index at 1 and keeps playing.
        send(command(service.getNextAction()));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(service.isPlaying());

        send(command(service.getStopAction()));
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertNull(service.getCurrentItem());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedTracksAreSkippedUntilTheLimit() throws Exception {
        String bad = "http://localhost:" + ServiceHost.MEDIA_PORT + "/audio/none.ogg";
        Playlist p = playlist(app, "L", "OFF", "remote", bad, "asset", "tone_b.ogg");
        service.errorCount = 0;
        play(p, 0);
        assertEquals(1, count(AudioService.BROADCAST_ERROR));
        String message = last(AudioService.BROADCAST_ERROR).getStringExtra(T + "ERROR_MESSAGE");
        // The message names the failed track by its title, T0; the next item then plays, and that
        // success resets errorCount to 0.
        assertTrue(message, message.contains("T0"));
        assertTrue(service.isPlaying());
        assertEquals(1, p.getCurrentIndex());
        assertEquals(0, service.errorCount);

        // Both items fail and ALL_TRACKS keeps wrapping, so playback stops only once errorCount
        // reaches MAX_ERRORS, after that many error broadcasts.
        Playlist all = playlist(app, "B", "ALL_TRACKS", "remote", bad, "asset", "missing.ogg");
        broadcasts.clear();
        play(all, 0);
        assertEquals(AudioService.MAX_ERRORS, count(AudioService.BROADCAST_ERROR));
        assertEquals(AudioService.MAX_ERRORS, service.errorCount);
        assertTrue(service.isStopped());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void aDownloadThenPlayRequestWaitsForItsPlaylist() throws Exception {
        Playlist saved = playlist(app, "Audio501029/playlist_939197_495624_501029", "OFF", "asset", "tone_a.ogg", "asset", "tone_b.ogg", "asset", "tone_c.ogg");
        new Playlist.PlaylistLoader(saved).save(app, "Audio501029_playlist.json");

        // missing.json is never written, so that request must end in one error; the second file
        // exists, so that request must end in playback.
        for (String file : new String[] {"missing.json", "Audio501029_playlist.json"}) {
            send(command(service.getPlayAction()).putExtra(T + "TRACK_INDEX", 2).putExtra(T + "PLAYER_TYPE", 0)
                    .putExtra(T + "PLAYLIST_ID", saved.id).putExtra(T + "PLAYLIST_MANAGER_PREFIX", PREFIX)
                    .putExtra(T + "TITLE", "Waiting " + file).putExtra(T + "PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(app, RequestCodes.next(), Audio501029_PlaylistManager.createLoadIntent(app, file), 0)));
            // The TITLE extra is shown straight away, while the service is still waiting for the
            // playlist.
            assertEquals("Waiting " + file, service.getTitle());
            // Waits up to 10000 for either outcome instead of sleeping for a fixed time.
            host.runUntil(() -> service.isPlaying() || count(AudioService.BROADCAST_ERROR) > 0, 10000);
            assertEquals(file.startsWith("missing") ? 1 : 0, count(AudioService.BROADCAST_ERROR));
            broadcasts.clear();
        }
        assertEquals(saved.id, service.getPlaylist().id);
        // TRACK_INDEX 2 selects the third saved item, titled T2.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("T2", service.getTitle());
    }

    @Test
    public void aCachedCopyIsPlayedInsteadOfTheStream() throws Exception {
        // The stream is tone_a at 3000 ms and the cached copy is tone_c at 4000 ms, so the
        // duration tells which one played.
        String uri = "http://localhost:" + ServiceHost.MEDIA_PORT + "/audio/tone_a.ogg";
        Playlist p = playlist(app, "L", "OFF", "remote", uri);
        play(p, 0);
        assertTrue(service.isStreaming());
        assertEquals(3000, service.getDuration(), 50);

        java.io.File copy = new java.io.File(app.getFilesDir(), "cached.ogg");
        java.nio.file.Files.copy(java.nio.file.Paths.get("src/main/assets/tone_c.ogg"), copy.toPath());
        AudioCacheMap map = new AudioCacheMap(null);
        map.setItemPath(uri, copy.getPath());
        map.setItemDownloadedInternal(uri, true);
        // Registered under audio_cache.dat, the map marks uri as downloaded at the copy's path, so
        // the replay below uses the file.
        AudioCacheService.registerCache("audio_cache.dat", map);
        play(p, 0);
        assertFalse(service.isStreaming());
        assertEquals(4000, service.getDuration(), 50);
        // Unregistered so later tests don't find this copy.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }
}
