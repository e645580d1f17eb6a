/*
 * Checks that a SlidingPanel built with a fadeDuration attribute of 1000 fades for that long when
 * hidden and ends up GONE. It also checks that the GONE state survives a save and restore of the
 * activity, with the saved Bundle sent through a Parcel first. The restored panel is added to a
 * new activity under the same id before restoreInstanceState runs, so its view state can be
 * matched by id.
 */
package com.renbebex.dev1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {

    private static SlidingPanel addPanel(Activity activity) {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fadeDuration, "1000").build());
        panel.setId(1); // a view saves its state only when it has an id
        activity.setContentView(panel);
        return panel;
    }

    @Test
    public void hideFadesForTheXmlDurationThenStaysGoneAcrossSavedState() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        SlidingPanel panel = addPanel(controller.get());
        // The start is read before hiding, because each animation frame advances the uptime clock.
        long start = SystemClock.uptimeMillis();
        panel.hide();
        // Each animation frame moves the clock on; the 300 ms default would end sooner.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(SystemClock.uptimeMillis() - start >= 1000);

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Through a parcel, as when Android restarts the process.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        // The panel's class loader is needed to unparcel its saved state class.
        Bundle state = parcel.readBundle(SlidingPanel.class.getClassLoader());
        // The panel must be in place before restoreInstanceState runs, because view state is
        // restored into existing views by id.
        ActivityController<Activity> again = Robolectric.buildActivity(Activity.class).create(state);
        SlidingPanel restored = addPanel(again.get());
        again.start().restoreInstanceState(state).postCreate(state).resume().visible();
        assertEquals(View.GONE, restored.getVisibility());
    }
}
