/*
 * Small stand-in for Polidea's TheMissingTabActivity, which no registry serves. Written from this
 * app's callers (MainActivity extends it) with only the members they call. Like the platform's
 * TabActivity it finds the tab host in the content view, but it is a plain Activity: the tabs'
 * contents are views of the layout (TabSpec.setContent(int)), not activities.
 */
package pl.polidea.customwidget;

import android.app.Activity;
import android.view.View;

public class TheMissingTabActivity extends Activity {

	private TheMissingTabHost tabHost;

	/**
	 * After each setContentView the content must hold a TheMissingTabHost with the id
	 * android.R.id.tabhost, which holds a TabWidget android.R.id.tabs and a FrameLayout
	 * android.R.id.tabcontent; the host is set up here so that tabs can be added.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		View view = findViewById(android.R.id.tabhost);
		if (!(view instanceof TheMissingTabHost)) {
			throw new RuntimeException("The content must have a TheMissingTabHost whose id attribute is 'android.R.id.tabhost'");
		}
		tabHost = (TheMissingTabHost) view;
		tabHost.setup();
	}

	/**
	 * The host found by the last setContentView, or null before any content was set.
	 */
	public TheMissingTabHost getTabHost() {
		return tabHost;
	}
}
