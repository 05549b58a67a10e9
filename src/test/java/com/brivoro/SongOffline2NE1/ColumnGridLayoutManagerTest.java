/*
 * Checks, under Robolectric with an extra-large landscape configuration, that
 * ColumnGridLayoutManager raises its span count above the given default once the RecyclerView has
 * a measured width. It also checks that attaching the same view again gives the same count and
 * does not build on the earlier result.
 */
package com.brivoro.SongOffline2NE1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class ColumnGridLayoutManagerTest {

    @Test
    public void largeScreenGetsTheComputedColumnsOnceLaidOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        // The screen is 960 px wide, so a column should be 320 px: a 1600 px view takes 5.
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1600, 400));
        // Idling the main looper runs the queued layout pass, so the view has its width before the
        // asserts read it.
        shadowOf(Looper.getMainLooper()).idle();

        // Confirms the layout params took effect, so the span check below works from a known 1600
        // px width.
        assertEquals(1600, recyclerView.getWidth());
        assertEquals(5, layoutManager.getSpanCount());

        // Attached again, it computes from the default count, not from the raised one.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(recyclerView, new FrameLayout.LayoutParams(1600, 400));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, layoutManager.getSpanCount());
    }
}
