/*
 * Drives the Audio501030 screen under Robolectric against a MediaServer that is started on
 * ServiceHost.MEDIA_PORT before each test and stopped after it, with AudioService made bindable
 * through a fresh ServiceHost. The open helper comes from screen 31's test, and the row, text,
 * context-menu and info-dialog helpers come from screen 29's test. The tests check four things:
 * the single live row plays its address; playback started on another screen leaves this screen's
 * own selection alone; track info reads the stream's status page and does not ask a failed address
 * again; and the stream is refused as a notification sound.
 */
package com.almevio.txt;

import static com.almevio.txt.Audio501029Test.contextItem;
import static com.almevio.txt.Audio501029Test.infoDialog;
import static com.almevio.txt.Audio501031Test.open;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Screen 30 (a live stream on the stand-in media server): what differs from screen 31. */
@RunWith(RobolectricTestRunner.class)
public class Audio501030Test {

    /**
     * Each test gets its own host, and the tests fetch AudioService from it and advance it with
     * step and runUntil.
     */
    final ServiceHost host = new ServiceHost();
    MediaServer server;

    @Before
    public void setUp() throws Exception {
        // The failure test stops and restarts the server itself and reassigns this field, so
        // tearDown stops whichever instance is current.
        server = MediaServer.start(ServiceHost.MEDIA_PORT);
        host.bindable(AudioService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Closes the info dialog with OK. Robolectric's showDialog prepares a dialog only when it creates
     * it, where Android prepares it on every show, so the closed dialog is also dropped.
     */
    void close(Audio501030 screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the OK click before the dialog is dropped.
        host.step();
        // Id 2 is the track-info dialog, so the next request builds it fresh with the new content.
        screen.removeDialog(2);
    }

    @Test
    public void opensWithTheStreamAndATapPlaysIt() {
        Audio501030 screen = open(host, Audio501030.class);
        assertEquals("Audio 501030", screen.getSupportActionBar().getTitle());
        // There is only one row, the live stream.
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Live tones", text(screen, row(screen, 0), R.id.row_title));

        row(screen, 0).performClick();
        AudioService service = host.service(AudioService.class);
        // Waits for the service to report playing, with a bound of 5000, then steps once more so
        // the controls and the row marker show the new state before the assertions.
        host.runUntil(() -> service.isPlaying(), 5000);
        host.step();
        assertEquals("http://localhost:8799/live", service.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.row_state).getVisibility());
        assertEquals("0:00", text(screen, null, R.id.time_total));
    }

    @Test
    public void anotherScreensPlaybackIsNotShownHereUntilARowIsTapped() {
        // Playback starts from screen 31's first row, Tone A, so the service already holds Tone A
        // when this screen opens.
        Audio501031 other = open(host, Audio501031.class);
        row(other, 0).performClick();
        AudioService service = host.service(AudioService.class);
        host.runUntil(() -> service.isPlaying(), 5000);

        Audio501030 screen = open(host, Audio501030.class);
        // This screen shows no track and the play button even though the service is playing.
        assertEquals("No track", text(screen, null, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next moves only this screen's own selection.
        screen.findViewById(R.id.next).performClick();
        host.step();
        // The service still holds Tone A after Next, so the shared playback was not changed.
        assertEquals("Tone A", service.getCurrentItem().title);

        row(screen, 0).performClick();
        // The wait requires the title as well, so the leftover playing state of Tone A cannot
        // satisfy it early.
        host.runUntil(() -> service.isPlaying() && "Live tones".equals(service.getCurrentItem().title), 5000);
        host.step();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStatusAndAFailedStatusPageIsNotAskedAgain() throws Exception {
        Audio501030 screen = open(host, Audio501030.class);
        contextItem(screen, 0, "Track info");
        View info = infoDialog(host);
        // The title joins the stream name and the song reported by the status page, with a blank
        // line between them.
        assertEquals("Live tones" + System.lineSeparator() + System.lineSeparator() + "Tone A", text(screen, info, R.id.title_text));
        String status = text(screen, info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online") && status.contains("Maximum listeners: 32"));
        close(screen);

        // With the server gone the status request fails, so the dialog shows only the stream name
        // and hides the status text.
        server.stop();
        contextItem(screen, 0, "Track info");
        info = infoDialog(host);
        assertEquals("Live tones", text(screen, info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        close(screen);

        // The server is back, but the address that failed is not asked again.
        server = MediaServer.start(ServiceHost.MEDIA_PORT);
        contextItem(screen, 0, "Track info");
        info = infoDialog(host);
        assertEquals("Live tones", text(screen, info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aLiveStreamIsRefusedAsASound() {
        // Storage is mounted, write-settings is allowed and storage permission is granted, so the
        // only thing that can refuse the request is that the row is a live stream.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio501029Test.canWrite(AppOpsManager.MODE_ALLOWED);
        Audio501030 screen = open(host, Audio501030.class);
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        contextItem(screen, 0, "Set as notification sound");
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        // Even after a further step no service has been started, so the request ends at the toast.
        host.step();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }
}
