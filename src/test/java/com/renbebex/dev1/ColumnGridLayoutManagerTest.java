/*
 * Attaches a RecyclerView with a ColumnGridLayoutManager asking for three columns to an activity
 * and reads the span count after layout. It does this under two display qualifiers that differ
 * only in height (600dp against 500dp), and that difference alone decides whether the requested
 * count is kept or replaced.
 */
package com.renbebex.dev1;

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
public class ColumnGridLayoutManagerTest {

    // Three columns requested of a view 4000 px wide, wider than the display (1000dp, 2000 px).
    private static int laidOutSpanCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        // The view gets a fixed 4000 px width, independent of the display width.
        frame.addView(view, new FrameLayout.LayoutParams(4000, 100));
        activity.setContentView(frame);
        // The span count is settled only by the layout pass, which runs when the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1000dp-h600dp-xhdpi")
    public void tabletPicksTheCountWhoseColumnsAreNearestTheDisplayThird() {
        // 2000 / 3 = 666 px wanted: 4000 / 6 = 666 px, 4000 / 7 = 571 px.
        assertEquals(6, laidOutSpanCount());
    }

    @Test
    @Config(qualifiers = "w1000dp-h500dp-xhdpi")
    public void phoneKeepsTheRequestedCount() {
        // At 500dp height the three requested columns stay, even though the view is just as wide.
        assertEquals(3, laidOutSpanCount());
    }
}
