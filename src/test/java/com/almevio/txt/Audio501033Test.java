/*
 * Drives the podcast-feed screen Audio501033 under Robolectric, with AudioService made bindable
 * through ServiceHost and a MediaServer on the port from MediaServer.portSetting(). Each test
 * opens screens through start, which records their controllers in screens so that close can
 * destroy them. tearDown first waits for the playlist manager to stop loading and saving, then
 * closes the screens, stops whichever server is up and destroys the service. The static helpers
 * read the screen's rows, menu, context menu and share intent, start and close screens, and start
 * servers; Audio501034Test reuses them. feedDown swaps the media server for one that answers 503,
 * so a test can see what the screen does when the feed cannot be fetched.
 */
package com.almevio.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The podcast-feed screen, run as a user runs it, with the real services and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Audio501033Test {

    /**
     * Makes services bindable and destroys them for the tests; JUnit builds a new test instance
     * per method, so each test gets its own host.
     */
    final ServiceHost host = new ServiceHost();
    /**
     * Set to null by feedDown, which has already stopped it, so tearDown does not stop it a second
     * time.
     */
    MediaServer server;
    /**
     * Only set once feedDown has run; tearDown stops it with no delay.
     */
    HttpServer down;
    /**
     * Every controller made by start, in opening order, including screens the test has already
     * closed.
     */
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Started before any screen opens, so the first load of the feed finds it listening.
        server = startServer();
        host.bindable(AudioService.class);
    }

    @After
    public void tearDown() {
        // The manager's worker finishes first, and the screens are left, so nothing of this test
        // reaches the next one through the app-wide broadcast manager.
        Application app = RuntimeEnvironment.getApplication();
        // Waits up to 10000 for both the loading and the saving flags to clear; the flags are read
        // through the application, so the check works after the screens are gone.
        host.runUntil(() -> !Audio501033_PlaylistManager.isLoading(app) && !Audio501033_PlaylistManager.isSaving(app), 10000);
        close(screens);
        // Null after feedDown, which already stopped it.
        if (server != null) {
            server.stop();
        }
        if (down != null) {
            down.stop(0);
        }
        // Destroyed last, after every screen that used it has been closed.
        host.destroy(AudioService.class);
    }

    /** The feed's address now answers 503: the stand-in server is replaced by one that fails. */
    void feedDown() throws Exception {
        server.stop();
        server = null;
        // The counter is dropped here; a test that needs the request count calls failingServer
        // itself.
        down = failingServer(new AtomicInteger());
    }

    /** A server on the sample data's port that answers every request with 503 and counts them. */
    static HttpServer failingServer(AtomicInteger hits) throws Exception {
        HttpServer failing = null;
        // Retries the bind every 200 ms; the bind at i == 600 is the 601st attempt, after 600
        // waits of about two minutes in all, and its BindException reaches the caller.
        for (int i = 0; failing == null; i++) {
            try {
                failing = HttpServer.create(new InetSocketAddress("localhost", MediaServer.portSetting()), 0);
            } catch (java.net.BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        // The context for "/" matches every path, so the feed and any status page both get the
        // 503.
        failing.createContext("/", exchange -> {
            hits.incrementAndGet();
            // A length of -1 sends no body, so the client sees only the 503 status.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        return failing;
    }

    /** The sample data names port 8799; another build on this machine may hold it for a while. */
    static MediaServer startServer() throws Exception {
        // Same retry as failingServer: up to 601 attempts 200 ms apart before the BindException
        // reaches the test.
        for (int i = 0; ; i++) {
            try {
                return MediaServer.start(MediaServer.portSetting());
            } catch (java.net.BindException e) {
                if (i == 600) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    static RecyclerView list(Activity a) {
        RecyclerView recycler = (RecyclerView) a.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 800 makes the recycler create its rows, so
        // getChildAt(i) returns a view.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    static int rows(Activity a) {
        RecyclerView.Adapter adapter = list(a).getAdapter();
        // A list with no adapter yet counts as zero rows.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Menu menu(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    static boolean spinning(Activity a) {
        MenuItem refresh = menu(a).findItem(R.id.refresh);
        // Counts as spinning only when the refresh item exists and carries an action view; a
        // screen with no refresh item never spins.
        return refresh != null && MenuItemCompat.getActionView(refresh) != null;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Long-presses row i and picks the context-menu entry with this text. */
    static void contextItem(Activity a, int i, int textId) {
        // The long-press shows the context menu as a dialog, and the latest dialog is taken to be
        // it.
        list(a).getChildAt(i).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String wanted = a.getString(textId);
        for (int k = 0; k < items.getCount(); k++) {
            // Matches an entry by its shown text, so the order of the entries does not matter.
            if (wanted.equals(items.getItemAtPosition(k).toString())) {
                items.performItemClick(items.getChildAt(k), k, k);
                return;
            }
        }
        // Fails the test when no entry shows the wanted text.
        throw new AssertionError("no context entry " + wanted);
    }

    static String shared(Activity a) {
        // Takes the next started activity, so each share must be read once and in the order it was
        // made.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    static <T extends Activity> T start(List<ActivityController<? extends Activity>> screens, Class<T> type) {
        // setup() takes the screen through create, start and resume and makes it visible.
        ActivityController<T> screen = Robolectric.buildActivity(type).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Leaves the screens still open, as a user does. */
    static void close(List<ActivityController<? extends Activity>> screens) {
        for (ActivityController<? extends Activity> screen : screens) {
            // Skips screens already destroyed, so calling close twice, as the first test does
            // before tearDown, destroys no screen twice.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
    }

    Audio501033 open() {
        Audio501033 a = start(screens, Audio501033.class);
        // Three rows with no spinner means the feed was fetched and its episodes are shown.
        host.runUntil(() -> rows(a) == 3 && !spinning(a), 15000);
        return a;
    }

    @Test
    public void firstOpenExpandsTheFeedAndTheNextLoadsTheSavedList() throws Exception {
        Audio501033 a = start(screens, Audio501033.class);
        // A first open spins before any row appears, so the list is still empty at this point.
        host.runUntil(() -> spinning(a), 10000);
        assertEquals(0, rows(a));
        host.runUntil(() -> rows(a) == 3 && !spinning(a), 15000);
        assertEquals("Tone A", ((TextView) list(a).getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // Waits for the save, so the saved file exists before the screen is closed.
        host.runUntil(() -> Audio501033_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED, 10000);
        assertTrue(new File(a.getFilesDir(), "Audio501033_playlist.json").exists());
        close(screens);
        host.step();

        // Without the feed, the next open shows the saved episodes.
        feedDown();
        // With the feed answering 503, these three rows can only come from the saved file.
        Audio501033 b = start(screens, Audio501033.class);
        host.runUntil(() -> rows(b) == 3, 10000);
        // The saved list is shown without the refresh spinner.
        assertFalse(spinning(b));
    }

    @Test
    public void refreshExpandsAgainAndAFeedThatCannotBeFetchedKeepsTheList() throws Exception {
        Audio501033 a = open();
        // A refresh spins at once, before any fetch has finished.
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(spinning(a));
        host.runUntil(() -> !spinning(a), 15000);
        host.runUntil(() -> Audio501033_PlaylistManager.readStatus(a) == PlaylistStatus.SAVED, 10000);
        assertEquals(3, rows(a));

        feedDown();
        shadowOf(a).clickMenuItem(R.id.refresh);
        assertTrue(spinning(a));
        host.runUntil(() -> !spinning(a), 15000);
        // The failed fetch is recorded as ERROR_EXPANDING while the three rows stay on screen.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio501033_PlaylistManager.readStatus(a));
        assertEquals(3, rows(a));
    }

    @Test
    public void playARowThenPausePlaySkipSeekAndStop() {
        Audio501033 a = open();
        AudioService service = host.service(AudioService.class);
        // Row 1 is the second episode, Tone B.
        list(a).getChildAt(1).performClick();
        host.runUntil(service::isPlaying, 10000);
        assertEquals("Tone B", text(a, R.id.track_title));
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        // The playing row shows its state marker.
        assertEquals(View.VISIBLE, list(a).getChildAt(1).findViewById(R.id.row_state).getVisibility());

        click(a, R.id.pause);
        host.step();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        click(a, R.id.play);
        host.step();
        assertTrue(service.isPlaying());

        // Next moves from Tone B to Tone C, and prev moves back again.
        click(a, R.id.next);
        host.runUntil(() -> "Tone C".equals(text(a, R.id.track_title)) && service.isPlaying(), 10000);
        click(a, R.id.prev);
        host.runUntil(() -> "Tone B".equals(text(a, R.id.track_title)) && service.isPlaying(), 10000);

        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        // The maximum is the track length in milliseconds, within 50 of 2000.
        assertEquals(2000, seekBar.getMax(), 50);
        // Calls the listener directly with fromUser true, as a drag by the user would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.step();
        assertEquals(1500, service.getPosition(), 50);
        // 1500 ms shows as 0:01, so part seconds are dropped, not rounded up.
        assertEquals("0:01", text(a, R.id.time_current));

        shadowOf(a).clickMenuItem(R.id.stop);
        host.step();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        // Stopping clears the title and brings back the play button.
        assertEquals("", text(a, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreStoredAndShownAgain() {
        Audio501033 a = open();
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // A second press of the repeat indicator moves from one song to all songs.
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        // Picking the single-repeat menu entry sets the service's mode to ONE_TRACK, overriding
        // the all-songs choice made just before.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());

        // A second screen reads the stored choices back into its menu checks.
        Audio501033 b = open();
        assertTrue(menu(b).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(b).findItem(R.id.repeat_mode_single).isChecked());
        shadowOf(b).clickMenuItem(R.id.shuffle_mode_off);
        // The menu is rebuilt so its checks show the newly stored choice.
        b.invalidateOptionsMenu();
        host.step();
        assertTrue(menu(b).findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareOneEpisodeWithItsTags() {
        Audio501033 a = open();
        contextItem(a, 0, R.string.audio_context_menu_share);
        // The shared text holds the episode's title, its tags in parentheses and the address of
        // its audio.
        assertEquals("Listening to Tone A (Almevio Sound, Tones podcast, 2024) http://localhost:8799/audio/tone_a.ogg", shared(a));
    }
}
