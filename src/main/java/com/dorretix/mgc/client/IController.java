/*
 * Lifecycle, tab visibility and connectivity callbacks, plus saving and restoring state through a
 * Bundle.
 */
package com.dorretix.mgc.client;

import android.os.Bundle;

public interface IController {
	
	void onPause();
	void onResume();
	void onTabHide();
	void onTabShow();
	void onOnline();
	void onOffline();
	void loadState(Bundle data);
	Bundle getState();
}
