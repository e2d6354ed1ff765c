/*
 * Callbacks a key button sends: down, up, and each press it reports.
 */
package com.htc.android.htcime.misc.HTC_IME_Test.ui;

public interface OnDefaultKeyButtonListener
{
	void onKeyButtonDown(DefaultKeyButton view);
	
	void onKeyButtonUp(DefaultKeyButton view);

	void onKeyPress(DefaultKeyButton view);

}
