/*
 * Tests the Audio501032 screen, whose two rows are Tone A and the Live tones stream, under
 * Robolectric with the helpers of screen 29's test. Each test binds AudioService through its own
 * ServiceHost and then starts a MediaServer on the media port through onMediaPort, which retries
 * while the port is still taken. The tests cover switching from the stream to the tone, the tags
 * each row's track info shows, a status page that only hangs up and must not be asked again, and
 * refusing the stream as ringtone.
 */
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
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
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
        // Goes through onMediaPort because a server from an earlier run may not have released the
        // port yet.
        server = onMediaPort(() -> MediaServer.start(ServiceHost.MEDIA_PORT));
    }

    @After
    public void tearDown() {
        // The unreadable-page test stops the server and clears the field, so tearDown skips it
        // then.
        if (server != null) {
            server.stop();
        }
    }

    /** Binds the port the sample data names; another run's server may still hold it for a moment. */
    static <T> T onMediaPort(Callable<T> bind) throws Exception {
        // tries counts failed binds: attempts run at tries 0 through 300, which is up to 301 binds
        // and 300 pauses of 200 ms, about 60 seconds, before the last BindException is rethrown.
        for (int tries = 0; ; tries++) {
            try {
                // Any exception other than BindException passes straight out without a retry.
                return bind.call();
            } catch (BindException e) {
                if (tries == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @Test
    public void opensWithTheToneAndTheStreamAndPlaysTheStream() {
        Audio501032 screen = open(host, Audio501032.class);
        assertEquals("Audio 501032", screen.getSupportActionBar().getTitle());
        assertEquals("Tone A", text(screen, row(screen, 0), R.id.row_title));
        assertEquals("Live tones", text(screen, row(screen, 1), R.id.row_title));

        // Plays row 1, the stream, through screen 29's helper, then steps once more so the screen
        // shows it.
        Audio501029Test.playRow(host, screen, 1);
        host.step();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isStreaming());
        assertEquals("Live tones", text(screen, null, R.id.track_title));
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_state).getVisibility());

        row(screen, 0).performClick();
        // Waits on the title and playing together; once the tone plays, the service no longer
        // reports streaming.
        host.runUntil(() -> "Tone A".equals(service.getTitle()) && service.isPlaying(), 5000);
        assertEquals(false, service.isStreaming());
    }

    @Test
    public void trackInfoOfTheBundledToneShowsItsTags() {
        Audio501032 screen = open(host, Audio501032.class);
        contextItem(screen, 0, "Track info");
        View info = infoDialog(host);
        assertEquals("Tone A", text(screen, info, R.id.title_text));
        assertEquals("Almevio Sound", text(screen, info, R.id.artist_text));
        assertEquals("Tones", text(screen, info, R.id.album_text));
        assertEquals("2024", text(screen, info, R.id.year_text));
    }

    @Test
    public void trackInfoOfTheStreamComesFromItsStatusPage() {
        Audio501032 screen = open(host, Audio501032.class);
        contextItem(screen, 1, "Track info");
        View info = infoDialog(host);
        // The stream name, a blank line, then the song from the status page, joined here with \n.
        assertEquals("Live tones\n\nTone A", text(screen, info, R.id.title_text));
        assertEquals("Stream is online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 22 kbps",
                text(screen, info, R.id.shoutcast_text));
        assertEquals("A live stream of looped tones", text(screen, info, R.id.description_text));
    }

    @Test
    public void anUnreadableStatusPageShowsNoStreamInfoAndIsNotAskedAgain() throws Exception {
        // The field is cleared so tearDown does not stop this server a second time.
        server.stop();
        server = null;
        AtomicInteger asked = new AtomicInteger();
        // In place of the server: a port that hangs up on every request.
        try (ServerSocket page = onMediaPort(() -> new ServerSocket(ServiceHost.MEDIA_PORT, 50, InetAddress.getByName("localhost")))) {
            // Accepts each connection, closes it at once and counts it; closing page at the end of
            // the try makes accept throw, which ends the loop.
            new Thread(() -> {
                try {
                    while (true) {
                        page.accept().close();
                        asked.incrementAndGet();
                    }
                } catch (IOException e) {
                    // closed
                }
            }).start();
            Audio501032 screen = open(host, Audio501032.class);
            contextItem(screen, 1, "Track info");
            View info = infoDialog(host);
            assertEquals("Live tones", text(screen, info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            host.step();
            int asks = asked.get();
            // At least one connection reached the port during the first info request.
            assertTrue(asks > 0);

            // The address that failed is skipped next time: the info shows at once, without asking.
            contextItem(screen, 1, "Track info");
            // Allows 500 for any request to happen; the unchanged count then shows that no
            // connection was made.
            host.runFor(500);
            assertEquals("Live tones", text(screen, infoDialog(host), R.id.title_text));
            assertEquals(asks, asked.get());
        }
    }

    @Test
    public void theStreamIsRefusedAsRingtone() {
        // Storage, write-settings and storage permission are all granted, so the only cause left
        // for the refusal is that the row is the stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio501029Test.canWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio501032 screen = open(host, Audio501032.class);

        contextItem(screen, 1, "Set as ringtone");
        assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        // No service was started for the refused request.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }
}
