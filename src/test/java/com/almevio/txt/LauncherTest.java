/*
 * Checks the launcher and Up navigation. The launcher lists six screens and starts the one tapped.
 * ChildScreen is an AndromoActivity whose parent class names each test sets. It shows Up only when
 * NavigationHelper finds a reachable parent; Up then starts that parent with clear-top and
 * single-top flags and finishes the child.
 */
package com.almevio.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** A screen whose parent class names the test sets, reached as the AudioNN screens do. */
    public static class ChildScreen extends AndromoActivity {
        String[] parents;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isParentReachable() {
            return new NavigationHelper().isReachable(this, "material");
        }
    }

    @Test
    public void launcherListsTheSixScreensAndOpensTheOneTapped() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.almevio.txt");
        MainActivity main = (MainActivity) Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("Audio", main.getSupportActionBar().getTitle());
        assertEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        ListView list = (ListView) main.findViewById(R.id.screen_list);
        assertEquals(6, list.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            // Titles run from Audio 501029 at i = 0 to Audio 501034 at i = 5.
            assertEquals("Audio 5010" + (29 + i), list.getAdapter().getItem(i));
        }

        // Position 2 maps to the third screen, Audio501031.
        list.performItemClick(null, 2, 2);
        assertEquals("com.almevio.txt.Audio501031", shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The launcher has no parent: Up is not handled there.
        assertFalse(main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void upStartsAReachableParentOnTopOfTheTask() {
        ActivityController<ChildScreen> controller = Robolectric.buildActivity(ChildScreen.class);
        // parents is set on the unstarted activity, so it is already in place when setup() creates
        // it and decides whether to show Up.
        controller.get().parents = new String[] { MainActivity.class.getName() };
        ChildScreen screen = controller.setup().get();
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward instead of stacking
        // a new copy.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void parentIsUnreachableWhenMissingUnknownOrItself() {
        ChildScreen screen = Robolectric.buildActivity(ChildScreen.class).get();
        AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
        // No parent, an empty name, a class that doesn't exist and a screen naming itself must all
        // count as unreachable.
        String[][] cases = { {}, { "" }, { "com.almevio.txt.NoSuchScreen" }, { ChildScreen.class.getName() } };
        for (String[] parents : cases) {
            screen.parents = parents;
            assertFalse(helper.isReachable(screen, "material"));
        }
    }
}
