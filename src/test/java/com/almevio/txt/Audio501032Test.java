package com.almevio.txt;

import static com.almevio.txt.Audio501029Test.contextItem;
import static com.almevio.txt.Audio501029Test.infoDialog;
import static com.almevio.txt.Audio501029Test.open;
import static com.almevio.txt.Audio501029Test.row;
import static com.almevio.txt.Audio501029Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.os.Environment;
import android.view.View;
import java.net.BindException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Screen 32 (a bundled tone and the live stream): the paths where it differs from 29. */
@RunWith(RobolectricTestRunner.class)
public class Audio501032Test {

    private final ServiceHost host = new ServiceHost();
    private MediaServer server;

    @Before
    public void setUp() throws Exception {
        host.bindable(AudioService.class);
        // The sample data names this port; another run's server may still hold it for a moment.
        for (int tries = 0; server == null; tries++) {
            try {
                server = MediaServer.start(ServiceHost.MEDIA_PORT);
            } catch (BindException e) {
                if (tries == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensWithTheToneAndTheStreamAndPlaysTheStream() {
        Audio501032 screen = open(host, Audio501032.class);
        assertEquals("Audio 501032", screen.getSupportActionBar().getTitle());
        assertEquals("Tone A", text(screen, row(screen, 0), R.id.row_title));
        assertEquals("Live tones", text(screen, row(screen, 1), R.id.row_title));

        Audio501029Test.playRow(host, screen, 1);
        host.step();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isStreaming());
        assertEquals("Live tones", text(screen, null, R.id.track_title));
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_state).getVisibility());

        row(screen, 0).performClick();
        host.runUntil(() -> "Tone A".equals(service.getTitle()) && service.isPlaying(), 5000);
        assertEquals(false, service.isStreaming());
    }

    @Test
    public void trackInfoOfTheStreamComesFromItsStatusPage() {
        Audio501032 screen = open(host, Audio501032.class);
        contextItem(screen, 1, "Track info");
        View info = infoDialog(host);
        assertEquals("Live tones\n\nTone A", text(screen, info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 22 kbps",
                text(screen, info, R.id.shoutcast_text));
        assertEquals("A live stream of looped tones", text(screen, info, R.id.description_text));
    }

    @Test
    public void theStreamIsRefusedAsRingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio501029Test.canWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio501032 screen = open(host, Audio501032.class);

        contextItem(screen, 1, "Set as ringtone");
        assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }
}
