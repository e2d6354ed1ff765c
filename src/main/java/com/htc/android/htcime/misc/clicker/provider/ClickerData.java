/*
 * Constants for a content provider: its authority, column names and data URI, in a class that
 * cannot be instantiated.
 */
package com.htc.android.htcime.misc.clicker.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ClickerData implements BaseColumns {
	public static final String AUTHORITY = "clicker";

	public static final String NAME = "name";
	public static final String _DATA = "_data";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/data");

	private ClickerData() {
	}

}
