/*
 * Builds an IconListPreference from layout-style attributes in a Robolectric activity, then checks
 * that the row view it produces carries the named drawable in its icon view and the title beside
 * it.
 */
package de.rennotro.android.widget;

import static de.rennotro.android.widget.WidgetHost.activity;
import static de.rennotro.android.widget.WidgetHost.attrs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.rennotro.cs.ViewIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class IconListPreferenceTest {

    /** The row shows the icon its "icon" attribute names beside its title. */
    @Test
    public void rowShowsTheIconOfItsAttribute() {
        Activity a = activity();
        IconListPreference pref = new IconListPreference(a, attrs(android.R.attr.icon, "@android:drawable/ic_menu_edit",
                android.R.attr.title, "Keys"));
        // A null view to reuse and a bare FrameLayout as parent make getView build the row fresh.
        View row = pref.getView(null, new FrameLayout(a));

        ImageView icon = (ImageView) row.findViewById(ViewIds.icon_view);
        assertNotNull(icon.getDrawable());
        // Robolectric's shadow records the resource id a drawable was loaded from, so this ties
        // the icon to the @android:drawable reference, not merely to some image.
        assertEquals(android.R.drawable.ic_menu_edit, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Keys", ((TextView) row.findViewById(android.R.id.title)).getText().toString());
    }
}
