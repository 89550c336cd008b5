/*
 * Checks that ColumnGridLayoutManager fits its span count to the screen width. columnsShown
 * applies the device qualifiers before it builds an activity, so the activity's resources and
 * display metrics follow them. It then hosts a RecyclerView whose manager starts from 3 columns
 * and runs layout by idling the main looper. It detaches and reattaches the view, then returns the
 * span count. The test compares a portrait screen with a landscape one.
 */
package com.teldavel.kpp2020gas;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private int columnsShown(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        RecyclerView view = new RecyclerView(controller.get());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(controller.get(), 3);
        view.setLayoutManager(manager);
        controller.get().setContentView(view);
        controller.start().resume().visible();
        // Idling the main looper runs the pending layout passes, so the view has a measured width
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The view must fill the display's width, so the column count depends only on the
        // configured screen.
        assertEquals(controller.get().getResources().getDisplayMetrics().widthPixels, view.getWidth());
        // attached again, the grid counts its columns anew from the same 3
        controller.get().setContentView(new View(controller.get()));
        controller.get().setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void fitsTheColumnsToTheOrientation() {
        // At mdpi one dp is one pixel, so the portrait screen is 320 px wide and keeps its 3
        // columns.
        assertEquals(3, columnsShown("w320dp-h470dp-port-mdpi"));
        // portrait columns are 320 / 3 = 106 px wide; in 470 px, 4 columns of 117 px come nearest
        assertEquals(4, columnsShown("w470dp-h320dp-land-mdpi"));
    }
}
