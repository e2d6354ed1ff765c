/*
 * Exercises the clicker content provider through the application's ContentResolver, using a log
 * file written into the calibration directory on external storage. The first test lists the logs,
 * reads one item's path and bytes back, and checks the dir and item MIME types. The second test
 * runs with no log, with an id past the last log, with unknown URLs and with each write operation,
 * and checks that each one is refused in the expected way.
 */
package com.htc.android.htcime.misc.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.htc.android.htcime.misc.clicker.provider.ClickerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ClickerProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * The same directory the provider lists, named by Clicker's constant and placed under the
     * external storage root.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), Clicker.CALIBRATION_DIR);
    /**
     * Ids start at 1, so with the single log that writeLog makes, data/1 is that log and data/2
     * lies past the end.
     */
    private final Uri first = Uri.parse("content://clicker/data/1");
    private final Uri pastLast = Uri.parse("content://clicker/data/2");

    /** One recorded log beside the calibration text and the player's output folder. */
    private File writeLog() throws Exception {
        // The player's folder and the calibration text sit beside the log, so the count of 1 in
        // the listing shows that neither of them is listed as a log.
        new File(dir, "player_out").mkdirs();
        Files.write(new File(dir, Clicker.CALIBRATION_TEXT_FILE).toPath(), "text\n".getBytes());
        // The name uses the dash-separated two-digit fields of a recorded log, followed by .txt.
        File log = new File(dir, "12-16-10-00-00.txt");
        Files.write(log.toPath(), "safeTopY,safeBottomY,safeLeftX,safeRightX,backspaceX,backspaceY\n".getBytes());
        return log;
    }

    @Test
    public void listsDescribesAndOpensTheLogs() throws Exception {
        File log = writeLog();
        Cursor list = resolver.query(ClickerData.CONTENT_URI, null, null, null, null);
        assertEquals(1, list.getCount());
        list.moveToFirst();
        // The only row gets id 1, matching the first Uri that the item queries use.
        assertEquals(1, list.getInt(list.getColumnIndex(ClickerData._ID)));
        assertEquals(log.getName(), list.getString(list.getColumnIndex(ClickerData.NAME)));

        Cursor item = resolver.query(first, null, null, null, null);
        item.moveToFirst();
        // The item row's _DATA column holds the log's absolute path.
        assertEquals(log.getAbsolutePath(), item.getString(item.getColumnIndex(ClickerData._DATA)));
        // Reading through the provider must yield exactly the file's bytes, here the one header
        // line that writeLog wrote.
        try (InputStream in = resolver.openInputStream(first)) {
            assertEquals(new String(Files.readAllBytes(log.toPath())), new String(in.readAllBytes()));
        }
        assertEquals("vnd.android.cursor.dir/vnd.htc.android.htcime.misc.clicker.data",
                resolver.getType(ClickerData.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.htc.android.htcime.misc.clicker.data", resolver.getType(first));
    }

    @Test
    public void refusesWritesUnknownUrlsAndMissingLogs() throws Exception {
        // Before any log exists, the list query returns null, not an empty cursor.
        assertNull(resolver.query(ClickerData.CONTENT_URI, null, null, null, null));
        writeLog();
        // An id past the last log gives a cursor with zero rows, yet opening a stream for that id
        // throws.
        assertEquals(0, resolver.query(pastLast, null, null, null, null).getCount());
        try {
            resolver.openInputStream(pastLast);
            fail("opened a log past the last");
        } catch (FileNotFoundException expected) {
        }
        try {
            // Opening an existing log for writing is refused with FileNotFoundException, the same
            // exception as for a missing log.
            resolver.openOutputStream(first);
            fail("opened a log for writing");
        } catch (FileNotFoundException expected) {
        }
        Uri unknown = Uri.parse("content://clicker/other");
        // Each call is tried on its own, so a call that accepts the unknown URL fails the test by
        // naming that URL.
        for (Runnable call : new Runnable[] {
                () -> resolver.query(unknown, null, null, null, null),
                () -> resolver.getType(unknown)}) {
            try {
                call.run();
                fail("accepted " + unknown);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Insert, update and delete must each throw UnsupportedOperationException, even when the
        // target Uri exists.
        for (Runnable call : new Runnable[] {
                () -> resolver.insert(ClickerData.CONTENT_URI, new ContentValues()),
                () -> resolver.update(first, new ContentValues(), null, null),
                () -> resolver.delete(first, null, null)}) {
            try {
                call.run();
                fail("wrote through the provider");
            } catch (UnsupportedOperationException expected) {
            }
        }
    }
}
