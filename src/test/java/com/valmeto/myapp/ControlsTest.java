/*
 * Robolectric tests for two UI pieces. ColumnGridLayoutManager's span count is read before layout,
 * after layout and after the view is re-attached, under a large and a normal screen qualifier.
 * CustomCheckboxPreference is bound to a hand-built view holder and checked for its title line
 * limit and checkbox state.
 */
package com.valmeto.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    // A RecyclerView 1600 px wide, attached while still 0 wide, then laid out, then re-attached.
    private static int[] spanCountsBeforeAndAfterLayout() {
        // setup() takes the activity through to resumed, so content set later is attached to a
        // live window.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView recyclerView = new RecyclerView(activity);
        // Before any layout, the span count equals the 3 given here; both tests check this value
        // first.
        final ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        // The view is attached while its width is still 0. On an mdpi screen 1 dp is 1 px, so the
        // laid-out width is 1600 px.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1600, 100));
        final int before = layoutManager.getSpanCount();
        // Idling the main looper runs the pending layout pass; only after it does the view have
        // its width.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1600, recyclerView.getWidth());
        final int after = layoutManager.getSpanCount();
        final ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        // Removing and re-adding the view checks that the span count holds across a new attach.
        parent.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the span counts in this order: before layout, after layout, after re-attach.
        return new int[] {before, after, layoutManager.getSpanCount()};
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void columnGridTakesItsColumnCountFromTheLaidOutWidthOnALargeScreen() {
        final int[] spanCounts = spanCountsBeforeAndAfterLayout();
        assertEquals(3, spanCounts[0]);
        assertEquals(4, spanCounts[1]);
        assertEquals(4, spanCounts[2]);
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void columnGridKeepsItsMinimumOnAScreenThatIsNotLarge() {
        final int[] spanCounts = spanCountsBeforeAndAfterLayout();
        assertEquals(3, spanCounts[0]);
        assertEquals(3, spanCounts[1]);
        assertEquals(3, spanCounts[2]);
    }

    @Test
    public void checkboxPreferenceWrapsItsTitleAndShowsItsState() {
        final CustomCheckboxPreference preference =
            new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        preference.setTitle("A title long enough to take more than one line");
        final LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        // The preference layout is inflated with no parent, and its widget layout is then inflated
        // into widget_frame, so the view has a title and a checkbox.
        final View view = inflater.inflate(preference.getLayoutResource(), null);
        inflater.inflate(preference.getWidgetLayoutResource(),
            (ViewGroup) view.findViewById(android.R.id.widget_frame));
        final PreferenceViewHolder holder = PreferenceViewHolder.createInstanceForTests(view);
        final CheckBox checkBox = view.findViewById(android.R.id.checkbox);

        preference.setChecked(true);
        preference.onBindViewHolder(holder);
        // A max line count of Integer.MAX_VALUE means the long title may wrap without limit.
        assertEquals(Integer.MAX_VALUE, ((TextView) view.findViewById(android.R.id.title)).getMaxLines());
        assertTrue(checkBox.isChecked());

        preference.setChecked(false);
        // Binding again after setChecked(false) must clear the box, so each bind copies the
        // current state onto the view.
        preference.onBindViewHolder(holder);
        assertFalse(checkBox.isChecked());
    }
}
