/*
 * Checks how PlaylistAdapter turns a Playlist into RecyclerView rows and reports taps. The test
 * itself serves as the click and context-menu listener and logs each call. Rows are read by
 * measuring and laying out the recycler at 480 by 800, then taking the view holder for a position.
 * mark() reports a row's state icon as its drawable resource id, or as its visibility when the
 * icon is hidden.
 */
package com.almevio.txt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final RecyclerView recycler = new DetachingRecyclerView(activity);
    /**
     * Listener calls in order, as text such as "click 2".
     */
    private final List<String> calls = new ArrayList<>();

    @Override
    public void onItemClick(int position) {
        calls.add("click " + position);
    }

    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        calls.add("menu " + position);
    }

    /** The three bundled tones, with the one-entry title and description arrays of screen 30. */
    private Playlist tones() {
        // Files and types come from screen 29's three-entry arrays, but titles and descriptions
        // come from screen 30's one-entry arrays, so only row 0 has them.
        return new Playlist.PlaylistBuilder(activity).fromResources(activity, R.array.Audio501029_track_files,
                R.array.Audio501030_track_titles, R.array.Audio501030_track_descriptions, R.array.Audio501029_track_types).build();
    }

    private View row(int position) {
        // Without a measure and layout pass no view holders exist, and
        // findViewHolderForAdapterPosition would return null.
        recycler.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private int mark(int position) {
        ImageView state = (ImageView) row(position).findViewById(R.id.row_state);
        return state.getVisibility() == View.VISIBLE ? shadowOf(state.getDrawable()).getCreatedFromResId() : state.getVisibility();
    }

    @Test
    public void rowsShowTheTracksAndMarkTheCurrentOneWhilePlayingOrPaused() {
        PlaylistAdapter adapter = new PlaylistAdapter(activity, this, this, null, R.layout.audio_list_row_audio501029);
        // With a null playlist the adapter is empty, and getItem returns null instead of throwing.
        assertEquals(0, adapter.getItemCount());
        assertNull(adapter.getItem(0));
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        Playlist playlist = tones();
        adapter.setPlaylist(playlist);

        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Live tones", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_description).getVisibility());
        // Past the end of the title array, a row falls back to Untitled track and hides its
        // description.
        assertEquals("Untitled track", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.GONE, row(2).findViewById(R.id.row_description).getVisibility());
        // getItem returns the playlist's own item instance, and null for an index past the end.
        assertSame(playlist.getItem(2), adapter.getItem(2));
        assertNull(adapter.getItem(3));

        playlist.setCurrentIndex(1);
        playlist.state = AudioService.PlaybackState.Playing;
        adapter.notifyDataSetChanged();
        // Only the current row shows an icon; the other rows are INVISIBLE and keep their space.
        assertEquals(R.drawable.ic_play_arrow_black_24dp, mark(1));
        assertEquals(View.INVISIBLE, mark(0));
        playlist.state = AudioService.PlaybackState.Paused;
        adapter.notifyDataSetChanged();
        assertEquals(R.drawable.ic_pause_black_24dp, mark(1));
        // Preparing shows no icon, even on the current row.
        playlist.state = AudioService.PlaybackState.Preparing;
        adapter.notifyDataSetChanged();
        assertEquals(View.INVISIBLE, mark(1));
    }

    @Test
    public void tapAndLongPressReachTheScreenWithTheRowPosition() {
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, this, this, tones(), R.layout.audio_list_row_audio501029));
        activity.setContentView(recycler);

        // Each listener receives the adapter position of the row that was touched.
        row(2).performClick();
        row(1).performLongClick();
        assertEquals("[click 2, menu 1]", calls.toString());
    }
}
