/*
 * Drives the Audio501029 screen through its views, menus, dialogs and results under Robolectric,
 * with AudioService bound through a ServiceHost. Each test opens the screen and lets the host run
 * queued work with step, or waits on a condition with runUntil. It then checks both what the
 * screen shows and what the service reports. The static helpers hold the recurring steps, from
 * finding a row or a text to answering the write-settings and storage permission prompts the way
 * the system would.
 */
package com.almevio.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Screen 29 (three bundled tones) as the user drives it, with AudioService behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio501029Test {

    /**
     * A field, so each test, which JUnit runs on a new instance, gets its own host.
     */
    final ServiceHost host = new ServiceHost();

    @Before
    public void setUp() {
        // Runs before every test so AudioService is bindable before any screen is built.
        host.bindable(AudioService.class);
    }

    static <T extends Activity> T open(ServiceHost host, Class<T> screen) {
        // setup takes the activity through create, start and resume; the one host step then runs
        // what that queued before any check.
        T activity = Robolectric.buildActivity(screen).setup().get();
        host.step();
        return activity;
    }

    static View row(Activity a, int position) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // The item view of the holder bound at that adapter position in R.id.recycler.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Activity a, View parent, int id) {
        // A null parent looks the id up in the whole activity.
        return ((TextView) (parent == null ? a.findViewById(id) : parent.findViewById(id))).getText().toString();
    }

    static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** Long-press menu of a row: builds it as the row does and picks the entry with this title. */
    static void contextItem(Activity a, int position, String title) {
        // The row fills the builder as a long press would; the first entry whose title matches is
        // handed to onContextItemSelected, and no match fails the test with the missing title.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                a.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    static Menu optionsMenu(Activity a) {
        // The toolbar's menu, where the screen's options items live.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    static AudioService service(ServiceHost host) {
        return host.service(AudioService.class);
    }

    static void playRow(ServiceHost host, Activity a, int position) {
        row(a, position).performClick();
        // Clicking a row only asks for playback, so the test waits, up to the 5000 limit, until
        // the service reports playing.
        host.runUntil(() -> service(host).isPlaying(), 5000);
    }

    /** The last dialog the screen showed: waits for the info dialog, returns its view. */
    static View infoDialog(ServiceHost host) {
        // A progress dialog comes first, so this waits until the latest dialog is the info one,
        // recognised by its title_text, and is showing.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing(), 15000);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /** What Settings.System.canWrite answers for the app. */
    static void canWrite(int mode) {
        Context app = RuntimeEnvironment.getApplication();
        // The WRITE_SETTINGS app-op for the app's own uid: MODE_ALLOWED lets it write settings,
        // MODE_ERRORED does not.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** The user's answer to the storage permission request, delivered as the system does. */
    static void answerStoragePermission(Activity a, int result) {
        // The screen's permission request shows up as an activity started for a result; it is
        // answered with the extras the system result carries.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] names = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting first keeps the permission check in step with the result delivered below.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        }
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    @Test
    public void opensFromTheLauncherWithItsRowsAndGoesUpAgain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.screen_list)).performItemClick(null, 0, 0);
        // Tapping the first entry of the launcher list starts an intent, which is used to build
        // the screen so it gets the same extras.
        Intent open = shadowOf(main).getNextStartedActivity();
        Audio501029 screen = Robolectric.buildActivity(Audio501029.class, open).setup().get();
        host.step();

        assertEquals("Audio 501029", screen.getSupportActionBar().getTitle());
        assertEquals("Tone B", text(screen, row(screen, 1), R.id.row_title));
        assertEquals("A bundled tone, 4 seconds", text(screen, row(screen, 2), R.id.row_description));
        // Three bundled tones give three rows.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Before anything plays, the title reads No track.
        assertEquals("No track", text(screen, null, R.id.track_title));

        // Up goes to MainActivity and finishes the screen.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        Audio501029 screen = open(host, Audio501029.class);
        playRow(host, screen, 1);
        // One more step lets the screen catch up with the service's new state.
        host.step();

        AudioService service = service(host);
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals("Tone B", text(screen, null, R.id.track_title));
        // Total time and seek bar range both come from the service's duration.
        assertEquals(TimeFormatter.format(service.getDuration()), text(screen, null, R.id.time_total));
        assertEquals(service.getDuration(), ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
        assertEquals(View.GONE, visibility(screen, R.id.play));
        // Only the playing row shows its state icon; the others keep it INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, row(screen, 0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void pausePlayNextPreviousSeekAndStop() {
        Audio501029 screen = open(host, Audio501029.class);
        playRow(host, screen, 0);
        AudioService service = service(host);

        screen.findViewById(R.id.pause).performClick();
        host.runUntil(() -> service.isPaused(), 5000);
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
        // The elapsed time blinks while paused.
        List<Integer> seen = new ArrayList<>();
        // Three samples 500 ms apart must catch the elapsed time both shown and hidden.
        for (int i = 0; i < 3; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            seen.add(visibility(screen, R.id.time_current));
        }
        assertTrue(seen.contains(View.INVISIBLE) && seen.contains(View.VISIBLE));

        screen.findViewById(R.id.play).performClick();
        host.runUntil(() -> service.isPlaying(), 5000);
        // Once playing again, the elapsed time stays visible.
        assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));

        // Next from Tone A plays Tone B, and previous goes back to Tone A.
        screen.findViewById(R.id.next).performClick();
        host.runUntil(() -> "Tone B".equals(text(screen, null, R.id.track_title)), 5000);
        screen.findViewById(R.id.prev).performClick();
        host.runUntil(() -> "Tone A".equals(text(screen, null, R.id.track_title)) && service.isPlaying(), 5000);

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, seeking to 2000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.step();
        // Within 100 ms of 2000, shown as 0:02.
        assertEquals(2000, service.getPosition(), 100);
        assertEquals("0:02", text(screen, null, R.id.time_current));

        // Stop from the toolbar menu resets the elapsed time to 0:00 and shows play again.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        host.runUntil(() -> service.isStopped(), 5000);
        assertEquals(View.VISIBLE, visibility(screen, R.id.play));
        assertEquals("0:00", text(screen, null, R.id.time_current));
    }

    @Test
    public void shuffleShowsTheNewOrderAtOnceAndARowPlaysWhatItShows() {
        Audio501029 screen = open(host, Audio501029.class);
        String order = "Tone A, Tone B, Tone C";
        // A shuffle may keep the order; turning it off keeps the order, so try again.
        for (int tries = 0; tries < 20 && order.equals("Tone A, Tone B, Tone C"); tries++) {
            // From the second try on, a first click turns shuffle off, so each try shuffles
            // afresh: try 0 clicks once, try 1 clicks off then on.
            if (tries > 0) {
                screen.findViewById(R.id.indicator_shuffle).performClick();
            }
            screen.findViewById(R.id.indicator_shuffle).performClick();
            host.step();
            order = text(screen, row(screen, 0), R.id.row_title) + ", " + text(screen, row(screen, 1), R.id.row_title)
                    + ", " + text(screen, row(screen, 2), R.id.row_title);
        }
        assertNotEquals("Tone A, Tone B, Tone C", order);

        playRow(host, screen, 1);
        // A tapped row plays the title it shows, and the service's playlist has the same shuffled
        // order as the rows.
        assertEquals(text(screen, row(screen, 1), R.id.row_title), service(host).getTitle());
        Playlist playing = service(host).getPlaylist();
        assertEquals(order, playing.getItem(0).title + ", " + playing.getItem(1).title + ", " + playing.getItem(2).title);
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreShownAgain() {
        Audio501029 screen = open(host, Audio501029.class);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // The first taps give shuffle on and repeat of the current song, ONE_TRACK.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service(host).getRepeatMode());
        // The menu entries set the mode directly: repeat to ALL_TRACKS, and shuffle off then on.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service(host).getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        // A newly opened screen must show the modes set on the first one; onPrepareOptionsMenu is
        // called so the check marks are refreshed.
        Audio501029 again = open(host, Audio501029.class);
        Menu menu = optionsMenu(again);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        // From ALL_TRACKS one tap turns repeat off, and from on one tap turns shuffle off.
        again.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        again.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfARowShowsProgressThenItsTags() {
        Audio501029 screen = open(host, Audio501029.class);
        contextItem(screen, 2, "Track info");
        // The progress dialog is shown at once, before the tags are read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        View info = infoDialog(host);
        assertEquals("Tone C", text(screen, info, R.id.title_text));
        assertEquals("Almevio Sound", text(screen, info, R.id.artist_text));
        assertEquals("Tones", text(screen, info, R.id.album_text));
        assertEquals("2025", text(screen, info, R.id.year_text));
        assertEquals("A bundled tone, 4 seconds", text(screen, info, R.id.description_text));
        // The Shoutcast line stays hidden for a bundled tone.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsRingtoneAsksForSettingsThenStorageThenSetsTheSound() {
        // Storage is mounted and writing settings refused, so the first attempt goes to the
        // settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(AppOpsManager.MODE_ERRORED);
        // Registered under MediaStore.AUTHORITY so the service's delete and insert reach it; its
        // rows map is checked at the end.
        SetRingtoneServiceTest.MediaProviderStandIn media = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProviderStandIn.class, MediaStore.AUTHORITY);
        List<String> done = new ArrayList<>();
        // The filter lists CATEGORY_DEFAULT because the service's broadcasts carry it.
        IntentFilter filter = new IntentFilter("com.almevio.txt.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.almevio.txt.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Action plus message; a success broadcast has no message, so it reads null.
                done.add(intent.getAction() + " " + intent.getStringExtra("com.almevio.txt.extra.ERROR_MESSAGE"));
            }
        }, filter);
        Audio501029 screen = open(host, Audio501029.class);

        contextItem(screen, 1, "Set as ringtone");
        // The positive button confirms the explanation dialog, which leads to the write-settings
        // screen.
        Dialog ask = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.step();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result comes back, so the screen finds it can write settings and goes
        // on to storage.
        canWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

        // Storage permission: refused first, then granted.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        answerStoragePermission(screen, PackageManager.PERMISSION_DENIED);
        host.step();
        // A refusal starts no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // Settings are already allowed, so the second attempt asks for storage straight away.
        contextItem(screen, 1, "Set as ringtone");
        answerStoragePermission(screen, PackageManager.PERMISSION_GRANTED);
        host.runUntil(() -> !done.isEmpty(), 10000);
        // Exactly one broadcast arrived, the success one.
        assertEquals("[com.almevio.txt.SetRingtoneService.RINGTONE_SET null]", done.toString());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone points at the row the service inserted, titled after the item.
        assertEquals("Tone B", media.rows.get(sound).getAsString(MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void withoutExternalStorageTheAlarmSoundIsRefusedByName() {
        // Storage is removed while both permissions are granted, so only the storage check can
        // refuse.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        canWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio501029 screen = open(host, Audio501029.class);
        contextItem(screen, 0, "Set as alarm sound");
        assertEquals("No external storage is available, so the alarm sound can't be set.", ShadowToast.getTextOfLatestToast());
        // The refusal happens on the screen, before any service is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void shareFromTheMenuAndFromARow() {
        Audio501029 screen = open(host, Audio501029.class);
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing, the share text falls back to the app label.
        assertEquals("Listening to Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        playRow(host, screen, 0);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // After playing, it names the current track as plain text.
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from a row names that row's track, not the one playing.
        contextItem(screen, 2, "Share");
        assertEquals("Listening to Tone C", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Audio501029 screen = open(host, Audio501029.class);
        MenuItem item = optionsMenu(screen).findItem(R.id.goto_current_track);
        // The entry exists even with nothing playing; choosing it only shows a toast.
        assertNotNull(item);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
