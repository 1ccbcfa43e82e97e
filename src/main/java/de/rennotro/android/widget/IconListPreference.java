/*
 * A ListPreference that uses the iconpref layout and shows an icon named in its XML attributes.
 * The constructor finds the first attribute named icon, ignoring case, and onBindView puts that
 * resource into the view with id ViewIds.icon_view.
 */
package de.rennotro.android.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import de.rennotro.cs.R;
import de.rennotro.cs.ViewIds;

public class IconListPreference extends ListPreference {
	private int iconResource;

	public IconListPreference(Context cxt, AttributeSet atts) {
		super(cxt, atts);
		setLayoutResource(R.layout.iconpref);
        for (int i = 0, l = atts.getAttributeCount(); i < l; i++) {
            if (atts.getAttributeName(i).equalsIgnoreCase("icon")) {
            	// This stays 0 when no icon attribute exists or when the attribute is not a
            	// resource reference.
            	iconResource = atts.getAttributeResourceValue(i, 0);
            	break;
            }
        }
	}
	
	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		ImageView iv = (ImageView)view.findViewById(ViewIds.icon_view);
		if (iv != null) iv.setImageResource(iconResource);
	}
}
