/*
 * Small stand-in for Polidea's TheMissingTabHost, which no registry serves. Written from this
 * app's callers (MainActivity, ChatController, ImController, MapController) with only the members
 * they call beyond those of android.widget.TabHost, which it extends and hands everything else
 * on to.
 */
package pl.polidea.customwidget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabWidget;

@SuppressWarnings("deprecation")
public class TheMissingTabHost extends android.widget.TabHost {

	private boolean landscapePicturesAboveTitles = false;

	public TheMissingTabHost(Context context) {
		super(context);
	}

	/**
	 * Used when the host is inflated from a layout.
	 */
	public TheMissingTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * In landscape, a tab indicator shows its picture above its title when set, and beside it
	 * when not. Portrait indicators keep the picture above the title. Only indicators laid out by
	 * a LinearLayout are rearranged; others stay as the platform made them.
	 */
	public void setLandscapePicturesAboveTitles(boolean landscapePicturesAboveTitles) {
		this.landscapePicturesAboveTitles = landscapePicturesAboveTitles;
		arrangeIndicators(getResources().getConfiguration());
	}

	@Override
	public void addTab(TabSpec tabSpec) {
		super.addTab(tabSpec);
		arrangeIndicators(getResources().getConfiguration());
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		arrangeIndicators(newConfig);
	}

	private void arrangeIndicators(Configuration configuration) {
		TabWidget tabWidget = getTabWidget();
		if (tabWidget == null) {
			return;
		}
		boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
		int orientation = (!landscape || landscapePicturesAboveTitles) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
		for (int i = 0; i < tabWidget.getTabCount(); i++) {
			View indicator = tabWidget.getChildTabViewAt(i);
			if (indicator instanceof LinearLayout) {
				((LinearLayout) indicator).setOrientation(orientation);
			}
		}
	}
}
