/*
 * Drives the Audio501031 screen under Robolectric the way a user would. The screen is opened from
 * MainActivity's list, and its rows stream three remote tones from a MediaServer started on the
 * media port before each test. The tests use the transport controls, seek bar and menu, change
 * shuffle and repeat, read track info, set a tone as ringtone or alarm sound, and share. Each test
 * has its own ServiceHost: AudioService is bound through it, and the tests move time forward with
 * step and runUntil, waiting on service or view state rather than on fixed delays. The static open
 * helper builds a screen through its whole start-up and steps the host once, and screen 30's test
 * uses it too.
 */
package com.almevio.txt;

import static com.almevio.txt.Audio501029Test.canWrite;
import static com.almevio.txt.Audio501029Test.contextItem;
import static com.almevio.txt.Audio501029Test.infoDialog;
import static com.almevio.txt.Audio501029Test.row;
import static com.almevio.txt.Audio501029Test.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Screen 31 (three remote tones on the stand-in media server) as the user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio501031Test {

    final ServiceHost host = new ServiceHost();
    MediaServer server;

    @Before
    public void setUp() throws Exception {
        // The server is stopped in tearDown so the port is free for the next test.
        server = MediaServer.start(ServiceHost.MEDIA_PORT);
        // Registers AudioService with the host so the screen can bind it, and the tests read its
        // state through host.service.
        host.bindable(AudioService.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static <T extends Activity> T open(ServiceHost host, Class<T> screen) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views and toolbar exist on return.
        T activity = Robolectric.buildActivity(screen).setup().get();
        // One host step before returning lets the work the screen queued during start-up run
        // before the caller's first assertion.
        host.step();
        return activity;
    }

    AudioService service() {
        return host.service(AudioService.class);
    }

    void playRow(Activity a, int position) {
        row(a, position).performClick();
        // Waits until the service reports playing, with a bound of 5000, then steps once more so
        // the screen has caught up with the new state.
        host.runUntil(() -> service().isPlaying(), 5000);
        host.step();
    }

    @Test
    public void opensFromTheLauncherWithItsRowsAndGoesUpAgain() {
        // Starts from the launcher screen, where list item 2 is this screen's entry; the intent it
        // starts is used to build the screen under test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.screen_list)).performItemClick(null, 2, 2);
        Audio501031 screen = Robolectric.buildActivity(Audio501031.class, shadowOf(main).getNextStartedActivity()).setup().get();
        host.step();

        assertEquals("Audio 501031", screen.getSupportActionBar().getTitle());
        // One row per remote tone.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone B", text(screen, row(screen, 1), R.id.row_title));
        assertEquals("A remote tone, 4 seconds", text(screen, row(screen, 2), R.id.row_description));
        // Nothing is playing yet, so the control bar shows "No track".
        assertEquals("No track", text(screen, null, R.id.track_title));

        // Up in the action bar both starts MainActivity and finishes this screen.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePlaybackNotificationLeadsBackToThisScreen() {
        Audio501031 screen = open(host, Audio501031.class);
        playRow(screen, 0);
        // Unwraps the foreground notification's content PendingIntent to the Intent saved in it.
        Intent back = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio501031.class.getName(), back.getComponent().getClassName());
        // The intent carries the fromNotification extra set to true.
        assertTrue(back.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aTappedRowStreamsTheRemoteFileAndTheControlsFollow() {
        Audio501031 screen = open(host, Audio501031.class);
        playRow(screen, 1);

        // Row 1 plays its remote HTTP address, and the service flags that playback as streaming.
        assertEquals("http://localhost:8799/audio/tone_b.ogg", service().getCurrentItem().uri);
        assertTrue(service().isStreaming());
        assertEquals("Tone B", text(screen, null, R.id.track_title));
        // Tone B's total time reads 0:02.
        assertEquals("0:02", text(screen, null, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Only the playing row shows its state marker; the others keep it INVISIBLE, which keeps
        // its layout space, so row heights do not change.
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void pausePlayNextPreviousSeekAndStop() {
        Audio501031 screen = open(host, Audio501031.class);
        playRow(screen, 0);
        AudioService service = service();

        screen.findViewById(R.id.pause).performClick();
        // Each control is followed by a wait on service state, because the service acts some time
        // after the click.
        host.runUntil(() -> service.isPaused(), 5000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        host.runUntil(() -> service.isPlaying(), 5000);

        screen.findViewById(R.id.next).performClick();
        // Next moves from Tone A (row 0) to Tone B, and Prev returns to Tone A; the second wait
        // also requires playback to have resumed.
        host.runUntil(() -> "Tone B".equals(text(screen, null, R.id.track_title)), 5000);
        screen.findViewById(R.id.prev).performClick();
        host.runUntil(() -> "Tone A".equals(text(screen, null, R.id.track_title)) && service.isPlaying(), 5000);

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as a drag would. A progress
        // of 2000 lands within 100 of position 2000 and reads 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.step();
        assertEquals(2000, service.getPosition(), 100);
        assertEquals("0:02", text(screen, null, R.id.time_current));

        // After Stop from the options menu, play shows again and the current time resets to 0:00.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        host.runUntil(() -> service.isStopped(), 5000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, null, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreShownAgain() {
        Audio501031 screen = open(host, Audio501031.class);
        // Starting from the default, the shuffle button turns shuffle on.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // The repeat button goes from OFF to ONE_TRACK, and the menu then sets ALL_TRACKS
        // directly.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        // A second screen instance reads the modes back from the service. onPrepareOptionsMenu is
        // called by hand so the toolbar menu's check marks reflect them.
        Audio501031 again = open(host, Audio501031.class);
        Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // From ALL_TRACKS, the repeat button goes to OFF.
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
        shadowOf(again).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        Audio501031 screen = open(host, Audio501031.class);
        contextItem(screen, 2, "Track info");
        // Right after the request the latest dialog is a ProgressDialog; the info view comes
        // afterwards.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        View info = infoDialog(host);
        assertEquals("Tone C", text(screen, info, R.id.title_text));
        assertEquals("Almevio Sound", text(screen, info, R.id.artist_text));
        assertEquals("Tones", text(screen, info, R.id.album_text));
        assertEquals("2025", text(screen, info, R.id.year_text));
        assertEquals("A remote tone, 4 seconds", text(screen, info, R.id.description_text));
        // A plain remote file has no status text, so that view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsRingtoneAfterSettingsAndStorageStepsThenAsAlarmDownloadsTheFile() {
        // Storage is mounted but the write-settings op is refused, so the first request has to go
        // through the settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers a content provider under the MediaStore authority, so the MediaStore calls
        // made while setting the sound resolve to it.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProviderStandIn.class, MediaStore.AUTHORITY);
        canWrite(AppOpsManager.MODE_ERRORED);
        List<String> done = new ArrayList<>();
        // The receiver records each ringtone-set broadcast, and the test waits on how many have
        // arrived.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        // The added default category lets the filter still match a broadcast that carries that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done.add(intent.getAction());
            }
        }, filter);
        Audio501031 screen = open(host, Audio501031.class);

        contextItem(screen, 1, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // OK on the explanation dialog starts the system write-settings screen for a result.
        host.step();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before RESULT_OK is delivered, so the screen finds it granted and goes
        // on to request storage permission.
        canWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not call back after grantPermissions, so the result is delivered by
        // hand with the request code the screen used.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Waits, bounded by 10000, for the first broadcast.
        host.runUntil(() -> done.size() == 1, 10000);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone_b.ogg");
        // The downloaded file in Ringtones has the same length as the tone_b.ogg asset, so the
        // whole file arrived.
        assertEquals(new File("src/main/assets/tone_b.ogg").length(), ringtone.length());

        // Both grants are there now: the alarm entry (action 3) sets the alarm sound (type 4) at once.
        contextItem(screen, 2, "Set as alarm sound");
        // The first broadcast is already in the list, so a count of two means the alarm request
        // has finished.
        host.runUntil(() -> done.size() == 2, 10000);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone_c.ogg").exists());
    }

    @Test
    public void shareFromTheMenuAndFromARowCarriesTheAddress() {
        Audio501031 screen = open(host, Audio501031.class);
        shadowOf(screen).clickMenuItem(R.id.share);
        // Before anything plays, the shared text is the fixed phrase without a title or address.
        assertEquals("Listening to Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        playRow(screen, 0);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Once a track is playing, sharing from the menu adds its title and remote address.
        assertEquals("Listening to Tone A http://localhost:8799/audio/tone_a.ogg", share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from a row uses that row's tone, not the one that is playing.
        contextItem(screen, 2, "Share");
        assertEquals("Listening to Tone C http://localhost:8799/audio/tone_c.ogg",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Audio501031 screen = open(host, Audio501031.class);
        playRow(screen, 1);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        // With row 1 playing, this menu entry still answers with this toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
