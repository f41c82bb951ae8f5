/*
 * Runs the remote-file and live-stream screen Audio501034 under Robolectric, reusing
 * Audio501033Test's server start-up, screen helpers and close. setUp starts the media server,
 * makes AudioService bindable and opens one screen into a; tearDown closes every screen in
 * screens, stops the server unless a test has already stopped it, and destroys the service. Its
 * two rows are built with no feed, so there is no refresh item and no playlist manager running.
 * The tests cover playing the live stream, the track-info dialog and its status page, setting a
 * ringtone or alarm sound, sharing and navigation.
 */
package com.almevio.txt;

import static com.almevio.txt.Audio501033Test.contextItem;
import static com.almevio.txt.Audio501033Test.list;
import static com.almevio.txt.Audio501033Test.menu;
import static com.almevio.txt.Audio501033Test.shared;
import static com.almevio.txt.Audio501033Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The remote-file and live-stream screen: what differs from the podcast screen (Audio501033Test). */
@RunWith(RobolectricTestRunner.class)
public class Audio501034Test {

    final ServiceHost host = new ServiceHost();
    MediaServer server;
    /**
     * The screen opened in setUp; all but one test act on it alone.
     */
    Audio501034 a;
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = Audio501033Test.startServer();
        host.bindable(AudioService.class);
        a = Audio501033Test.start(screens, Audio501034.class);
        // One step lets the screen's pending start-up work run before a test begins.
        host.step();
    }

    @After
    public void tearDown() {
        Audio501033Test.close(screens);
        // Null when a test has stopped the server itself, as aStatusPageThatFailsIsNotAskedAgain
        // does.
        if (server != null) {
            server.stop();
        }
        host.destroy(AudioService.class);
    }

    /** The text of a view of the track-info dialog that is showing. */
    static String info(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A view missing from the dialog reads as an empty string, so runUntil conditions can poll
        // before the dialog has that view.
        return view == null ? "" : view.getText().toString();
    }

    /** The user's grant on the system "modify system settings" screen. */
    void canWriteSettings(boolean granted) {
        // Sets the write-settings app-op for this process's uid and package; MODE_ERRORED is how a
        // refusal is set.
        shadowOf((AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE)).setMode("android:write_settings",
                Process.myUid(), a.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void opensItsTwoTracksFromTheArraysAndPlaysTheLiveStream() {
        // Two rows, no refresh item and no running manager: nothing is fetched to build this list.
        assertEquals(2, list(a).getAdapter().getItemCount());
        assertNull(menu(a).findItem(R.id.refresh));
        assertFalse(host.isRunning(Audio501034_PlaylistManager.class));

        list(a).getChildAt(1).performClick();
        AudioService service = host.service(AudioService.class);
        host.runUntil(service::isPlaying, 10000);
        // Row 1 is the live stream, so the service reports streaming and the total time stays at
        // 0:00.
        assertTrue(service.isStreaming());
        assertEquals("Live tones", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_total));
    }

    @Test
    public void trackInfoShowsTheRemoteFileTagsAndTheLiveStreamStatus() {
        contextItem(a, 0, R.string.audio_context_menu_track_info);
        // Waits on the artist field, which fills once the remote file's tags have arrived.
        host.runUntil(() -> info(R.id.artist_text).length() > 0, 10000);
        assertEquals("Tone B", info(R.id.title_text));
        assertEquals("Almevio Sound", info(R.id.artist_text));
        assertEquals("Tones", info(R.id.album_text));
        assertEquals("2024", info(R.id.year_text));
        assertEquals("A remote tone, 2 seconds", info(R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it, so a fresh screen shows the next one.
        Audio501034 b = Audio501033Test.start(screens, Audio501034.class);
        contextItem(b, 1, R.string.audio_context_menu_track_info);
        host.runUntil(() -> info(R.id.shoutcast_text).length() > 0, 10000);
        // For the stream, the title field holds the stream's name, a blank line, then what it is
        // playing.
        assertEquals("Live tones\n\nTone A", info(R.id.title_text));
        String status = info(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online\nListeners: "));
        assertTrue(status, status.contains("Maximum listeners: 32"));
        // The stream's dialog hides the artist field.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aStatusPageThatFailsIsNotAskedAgain() throws Exception {
        // Stopped and set to null here so tearDown skips it; the 503 server takes over its port.
        server.stop();
        server = null;
        AtomicInteger hits = new AtomicInteger();
        HttpServer down = Audio501033Test.failingServer(hits);
        try {
            contextItem(a, 1, R.string.audio_context_menu_track_info);
            host.runUntil(() -> "Live tones".equals(info(R.id.title_text)), 10000);
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
            // After its status page fails, the screen remembers the stream's address in
            // lastBadStreamUrl.
            assertEquals("http://localhost:8799/live", a.lastBadStreamUrl);
            ShadowDialog.getLatestDialog().dismiss();

            contextItem(a, 1, R.string.audio_context_menu_track_info);
            // Waits for the second dialog to show a title, by which point the screen has had its
            // chance to ask again.
            host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing() && info(R.id.title_text).length() > 0, 10000);
            // Still one request: the address remembered as bad is not fetched a second time.
            assertEquals(1, hits.get());
        } finally {
            // Stopped in finally so a failed assertion does not leave the port held for the next
            // test.
            down.stop(0);
        }
    }

    @Test
    public void setAsSoundAsksForBothPermissionsAndRefusesTheLiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers a provider under the MediaStore authority so that setting a sound can go
        // through it.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProviderStandIn.class, MediaStore.AUTHORITY);
        // The grant starts refused, so the first attempt sends the user to the system settings
        // screen.
        canWriteSettings(false);

        contextItem(a, 1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        // The settings screen is started for a result that names this app's package.
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.almevio.txt", settings.getDataString());
        canWriteSettings(true);
        // With the grant now given, the settings result leads the screen to ask for storage
        // permission with request code 1.
        shadowOf(a).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission result is delivered by hand; it applies to the live-stream row chosen
        // earlier, which is refused with a toast.
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());

        // Row 0 is a remote file, so the alarm sound is set while the ringtone stays unset.
        contextItem(a, 0, R.string.audio_context_menu_alarm_sound);
        host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM) != null, 10000);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareWhatIsPlaying() {
        // Row 0 plays Tone B; sharing what is playing gives only the title and the address, with
        // no tags.
        list(a).getChildAt(0).performClick();
        host.runUntil(host.service(AudioService.class)::isPlaying, 10000);
        shadowOf(a).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone B http://localhost:8799/audio/tone_b.ogg", shared(a));
    }

    @Test
    public void goToCurrentTrackSaysNothingIsPlaying() {
        // Nothing has been played since setUp, so the screen only shows a toast.
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Up starts MainActivity and finishes this screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
