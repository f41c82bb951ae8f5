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
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** AudioService driven as the screens drive it: bound for calls, started with intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "com.almevio.txt.Audio501029.PlaylistManager.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> broadcasts = new ArrayList<>();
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
        Intent bind = new Intent("com.almevio.txt.audio.action.START", null, app, AudioService.class);
        bind.putExtra("com.almevio.txt.extra.PLAYER_TYPE", 0);
        app.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(service);
    }

    /** A saved playlist file as the managers write it, read back through the loader. */
    static Playlist playlist(Context c, String id, String repeat, String... typeAndUri) throws Exception {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < typeAndUri.length; i += 2) {
            items.append(i > 0 ? "," : "").append("{\"type\":\"").append(typeAndUri[i])
                    .append("\",\"uri\":\"").append(typeAndUri[i + 1]).append("\",\"title\":\"T").append(i / 2).append("\"}");
        }
        String json = "{\"version\":1,\"id\":\"" + id + "\",\"name\":\"" + id + "\",\"timestamp\":" + System.currentTimeMillis()
                + ",\"repeatMode\":\"" + repeat + "\",\"items\":[" + items + "]}";
        try (FileOutputStream out = c.openFileOutput("t.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(c, "t.json");
        return loader.getPlaylist(c);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != Integer.MIN_VALUE) {
            intent.putExtra("com.almevio.txt.extra.TRACK_INDEX", index);
            intent.putExtra("com.almevio.txt.extra.PLAYER_TYPE", 0);
        }
        app.startService(intent);
        host.step();
    }

    private void play(Playlist p, int index) {
        service.setPlaylist(p);
        service.errorCount = 0;
        service.setAutoStart(false);
        send(service.getPlayAction(), index);
    }

    private void runMs(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.step();
    }

    private List<String> states() {
        List<String> s = new ArrayList<>();
        for (Intent i : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(i.getAction())) {
                s.add(i.getStringExtra("com.almevio.txt.extra.STATE"));
                assertEquals(0, i.getIntExtra("com.almevio.txt.extra.PLAYER_TYPE", -1));
            }
        }
        return s;
    }

    private int count(String action) {
        int n = 0;
        for (Intent i : broadcasts) {
            n += action.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent i : broadcasts) {
            found = action.equals(i.getAction()) ? i : found;
        }
        return found;
    }

    @Test
    public void playsBundledTracksToTheEndOfTheList() throws Exception {
        Playlist p = playlist(app, "L", "OFF", "asset", "tone_a.ogg", "asset", "tone_b.ogg");
        play(p, 0);
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, p.state);
        assertEquals(3000, service.getDuration(), 50);
        assertEquals("T0", last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).getStringExtra("com.almevio.txt.extra.NOW_PLAYING_TEXT"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(service.isStreaming());

        runMs(3100);
        assertEquals(1, p.getCurrentIndex());
        assertEquals("T1", service.getTitle());
        runMs(2100);
        assertTrue(service.isStopped());
        assertEquals(1, p.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, p.state);
        assertEquals(java.util.Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Stopped"), states());
        assertEquals(2, count(AudioService.BROADCAST_TRACK_CHANGED));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
