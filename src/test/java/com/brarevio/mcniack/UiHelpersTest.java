/*
 * Checks two UI helpers under Robolectric: how ColumnGridLayoutManager picks its span count from
 * its RecyclerView's width and a stored setting, and that a CustomCheckboxPreference lets a long
 * title wrap. Each test builds a bare activity whose content is a FrameLayout, adds views to it
 * and idles the main looper so layout has run before the asserts.
 */
package com.brarevio.mcniack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /** A RecyclerView of the given width in the activity, with a ColumnGridLayoutManager of minimum 3. */
    private ColumnGridLayoutManager grid(int width) {
        // The view has the given width and fills the height; idling the looper runs the layout
        // pass that sets the span count.
        RecyclerView view = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        view.setLayoutManager(manager);
        root.addView(view, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    public void columnsStayNearTheReferenceWidthDividedByTheMinimum() {
        // Three reference widths with a minimum of 3 gives columns of a third of the reference
        // width each: 3w divided by w/3 is 9.
        int width = 3 * DisplayUtils.getReferenceWidth(activity);
        // attached at width 0, the span count follows after the first layout: nine columns, each the
        // reference width divided by 3
        ColumnGridLayoutManager manager = grid(width);
        assertEquals(9, manager.getSpanCount());

        // attached to a view that is laid out already: at once
        RecyclerView laidOut = (RecyclerView) root.getChildAt(0);
        // Set on a view that is laid out already, the new manager has its count at once, with no
        // idle in between.
        ColumnGridLayoutManager again = new ColumnGridLayoutManager(activity, 3);
        laidOut.setLayoutManager(again);
        assertEquals(manager.getSpanCount(), again.getSpanCount());

        // detached and attached again: recomputed from the minimum, not from the widened count
        root.removeView(laidOut);
        root.addView(laidOut);
        assertEquals(9, again.getSpanCount());
    }

    @Test
    public void adjustmentOffKeepsTheMinimum() {
        // commit writes the setting before the grid is built, and with adjusting turned off the
        // count stays at the minimum of 3.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(DisplayUtils.KEY_ADJUST_COLUMNS, false).commit();
        assertEquals(3, grid(3 * DisplayUtils.getReferenceWidth(activity)).getSpanCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text layout, which breaks lines
    public void longCheckboxTitleWraps() {
        // The support preference theme overlay is applied before any preference view is inflated,
        // since inflation reads attributes from the activity's theme.
        activity.setTheme(android.support.v7.preference.R.style.PreferenceThemeOverlay);
        PreferenceScreen screen = new PreferenceManager(activity).createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        StringBuilder title = new StringBuilder();
        // The title gets at least twice as many characters as the reference width in pixels, so it
        // cannot fit on one line of a list that wide.
        while (title.length() < 2 * DisplayUtils.getReferenceWidth(activity))
            title.append("Adjust the number of columns to the width of the screen. ");
        preference.setTitle(title);
        screen.addPreference(preference);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PreferenceGroupAdapter(screen));
        root.addView(list, new FrameLayout.LayoutParams(DisplayUtils.getReferenceWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();

        // Child 0 is the row of the only preference, and android.R.id.title is its title view.
        TextView shown = (TextView) list.getChildAt(0).findViewById(android.R.id.title);
        assertTrue(shown.getLineCount() > 1);
    }
}
