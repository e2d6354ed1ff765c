/*
 * A read-only content provider over the calibration directory on external storage. The collection
 * URI lists every file except the text file and player_out, each with a 1-based id. The item URI
 * maps an id to that file's absolute path, and openFile opens that path for reading. Ids follow
 * the listing order, so they hold only while the directory's contents and order stay the same.
 */
package com.htc.android.htcime.misc.clicker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class ClickerProvider extends ContentProvider {
	private static final String LOG_TAG = "ClickerProvider";

    private static final UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    private static final int DATABASE_VERSION = 1;
    private static final int DATA = 1;
    private static final int DATA_ID = 2;

    static {
        // Authority "clicker": "data" is the list, "data/#" one numbered entry.
        URL_MATCHER.addURI("clicker", "data", DATA);
        URL_MATCHER.addURI("clicker", "data/#", DATA_ID);
    }

    public ClickerProvider() {
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor ret = null;
		File dataDir = new File(Environment.getExternalStorageDirectory(),Clicker.CALIBRATION_DIR);
		// A missing or unlistable directory returns a null cursor before the URI is checked, so an
		// unknown URI only throws when the directory can be listed.
		if (! dataDir.exists()) {
            return ret;
		}
        File[] files = dataDir.listFiles();
        // A directory that cannot be listed is treated as a missing one.
        if (files == null) {
            return ret;
        }

		switch(URL_MATCHER.match(url)) {
		case DATA:
		{
            // Ids are assigned after skipping: for files a, calibration.txt, b the rows are 1 a
            // and 2 b.
            int idx = 1;
            ret = new MatrixCursor(new String[]{"_id", "name"});
            for (File f : files) {
            	if (f.getName().contentEquals(Clicker.CALIBRATION_TEXT_FILE))
                {
                    continue;
                }
                if (f.getName().contentEquals("player_out"))
                {
                    continue;
                }
                ((MatrixCursor)ret).newRow().add(idx++).add(f.getName());
            }
		}
			break;

		case DATA_ID:
		{
            // The matcher's # accepts digits only, so the segment is numeric; an id of 0 or past
            // the last file yields an empty cursor.
            int fileID = Integer.parseInt(url.getLastPathSegment());
            int idx = 1;
            ret = new MatrixCursor(new String[]{"_id", "_data"});
            // Counts exactly as the list branch does, so an id from the list maps to the same
            // file; the _data column is the path openFileHelper opens.
            for (File f : files) {
            	if (f.getName().contentEquals(Clicker.CALIBRATION_TEXT_FILE))
                {
                    continue;
                }
                if (f.getName().contentEquals("player_out"))
                {
                    continue;
                }
                if (idx == fileID) {
                	((MatrixCursor)ret).newRow().add(idx).add(f.getAbsolutePath());
                    break;
                }
                idx++;
            }
		}
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		return ret;
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		throw new UnsupportedOperationException("insert not support");
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		throw new UnsupportedOperationException("delete not support");
	}

	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
		throw new UnsupportedOperationException("update not support");
	}

	@Override
	public String getType(Uri url) {
		String ret;
		// Directory and item MIME types for the two URI shapes; any other URI throws, as in query.
		switch (URL_MATCHER.match(url)) {
		case DATA:
			ret = "vnd.android.cursor.dir/vnd.htc.android.htcime.misc.clicker.data";
			break;
		case DATA_ID:
			ret = "vnd.android.cursor.item/vnd.htc.android.htcime.misc.clicker.data";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + url);
		}

		return ret;
	}

    /**
     * openFileHelper queries this provider, so only "data/#" URIs resolve to a file. Logs open for
     * reading only.
     */
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("write not support");
        }
        return openFileHelper(uri, mode);
    }
}
