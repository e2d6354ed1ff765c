/*
 * Robolectric tests of TouchPlayer's settings list. start creates the calibration directory,
 * optionally with an empty log, and rows reads each adapter item as title=value. choose taps a
 * row, checks the dialog title, picks an item, presses a button and idles. The tests cover the
 * defaults, negative buttons keeping the old value, shake scaling with the device's pixels per mm,
 * the Settings.System keys Play writes, and Change SIP calling the input method service through a
 * recording proxy.
 */
package com.htc.android.htcime.misc.HTC_IME_Test.TouchPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import com.android.internal.view.IInputMethodManager;
import com.htc.android.htcime.misc.Menus;
import com.htc.android.htcime.misc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TouchPlayerTest {
    /**
     * Name of the empty log created by start, expected as the log row's value.
     */
    private static final String LOG = "12-16-10-00-00.txt";
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    private static TouchPlayer start(boolean withLog) throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "calibration");
        dir.mkdirs();
        if (withLog) {
            // An empty file is enough for it to be listed as a log.
            new File(dir, LOG).createNewFile();
        }
        return Robolectric.buildActivity(TouchPlayer.class).setup().get();
    }

    /** The title and value shown in each row. */
    private static List<String> rows(TouchPlayer player) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < player.getListAdapter().getCount(); i++) {
            // Each adapter item is a map with "title" and "value" keys.
            Map<?, ?> row = (Map<?, ?>) player.getListAdapter().getItem(i);
            rows.add(row.get("title") + "=" + row.get("value"));
        }
        return rows;
    }

    /** Taps a row, checks its dialog's title, picks a choice and presses a button. */
    private static void choose(TouchPlayer player, int row, int title, int choice, int button) {
        ListView list = player.getListView();
        shadowOf(list).performItemClick(row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(title), shadowOf(dialog).getTitle().toString());
        shadowOf(dialog).clickOnItem(choice);
        dialog.getButton(button).performClick();
        // Idling lets the dialog's click handlers update the rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String value(TouchPlayer player, int row) {
        // The part after the first '=' of the row.
        return rows(player).get(row).split("=")[1];
    }

    @Test
    public void rowsShowTheDefaultsAndTheDialogsChangeThem() throws Exception {
        TouchPlayer player = start(true);
        String[] devices = res.getStringArray(R.array.device_type);
        String[] pixelsPerMm = res.getStringArray(R.array.pixelspermm);
        List<String> expected = new ArrayList<String>();
        expected.add(res.getString(R.string.title_log) + "=" + LOG);
        expected.add(res.getString(R.string.title_prediction) + "=Off");
        expected.add(res.getString(R.string.title_device) + "=" + devices[0]);
        expected.add(res.getString(R.string.title_shake) + "=0.0");
        expected.add(res.getString(R.string.title_speed) + "=0");
        expected.add(res.getString(R.string.title_move_event) + "=Off");
        assertEquals(expected, rows(player));

        // Item 0 with the positive button turns prediction On.
        choose(player, 1, R.string.title_prediction, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals("On", value(player, 1));
        // Item 5 is picked but cancelled, so speed stays 0.
        choose(player, 4, R.string.alert_title_speed, 5, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0", value(player, 4));
        // Cancelled, so device 0 stays, and the shake picked next is item 2, scaled by device 0's
        // pixels per mm.
        choose(player, 2, R.string.title_device, 1, DialogInterface.BUTTON_NEGATIVE);
        choose(player, 3, R.string.title_shake, 2, DialogInterface.BUTTON_POSITIVE);
        assertEquals("" + 2 * Float.parseFloat(pixelsPerMm[0]), value(player, 3));
        // Confirming device 1 rescales the existing shake: 2 times device 1's pixels per mm.
        choose(player, 2, R.string.title_device, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(devices[1], value(player, 2));
        assertEquals("" + 2 * Float.parseFloat(pixelsPerMm[1]), value(player, 3));
    }

    @Test
    public void playWritesTheRowsAndTheLogUri() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "calibration").mkdirs();
        // A second log gives row 0's dialog a real alternative to pick.
        new File(Environment.getExternalStorageDirectory(), "calibration/12-16-11-00-00.txt").createNewFile();
        TouchPlayer player = start(true);
        // A log tapped and then cancelled is not the one played.
        choose(player, 0, R.string.title_log, 1, DialogInterface.BUTTON_NEGATIVE);
        // Item 0 with the positive button turns move events On.
        choose(player, 5, R.string.title_move_event, 0, DialogInterface.BUTTON_POSITIVE);
        Menus.select(player, R.string.play);
        ContentResolver cr = player.getContentResolver();
        // The log row still shows the first log, and that is the one written.
        assertEquals(value(player, 0), Settings.System.getString(cr, "TouchPlayer.Log"));
        assertEquals("Off", Settings.System.getString(cr, "TouchPlayer.Prediction"));
        assertEquals(res.getStringArray(R.array.device_type)[0], Settings.System.getString(cr, "TouchPlayer.Device"));
        assertEquals("0.0", Settings.System.getString(cr, "TouchPlayer.Shake"));
        assertEquals("0", Settings.System.getString(cr, "TouchPlayer.Speed"));
        assertEquals("On", Settings.System.getString(cr, "TouchPlayer.MoveEvent"));
        assertEquals("content://clicker/data/1", Settings.System.getString(cr, "TouchPlayer.LogUri"));
    }

    @Test
    public void withoutLogsTheLogRowSaysSoAndPlayWritesNothing() throws Exception {
        TouchPlayer player = start(false);
        // With no log file, the row shows "Not found", and Play writes no log URI.
        assertEquals(res.getString(R.string.title_log) + "=Not found", rows(player).get(0));
        Menus.select(player, R.string.play);
        assertNull(Settings.System.getString(player.getContentResolver(), "TouchPlayer.LogUri"));
    }

    @Test
    public void changeSipOpensTheInputMethodPicker() throws Exception {
        TouchPlayer player = start(true);
        // The class whose static field caches the input method service.
        Class<?> invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
        // The real service is kept so that finally can put it back, leaving other tests
        // unaffected.
        IInputMethodManager service = ReflectionHelpers.getStaticField(invoker, "sServiceCache");
        List<String> calls = new ArrayList<String>();
        // Stands for the system's input method service, recording what the app asks of it.
        ReflectionHelpers.setStaticField(invoker, "sServiceCache", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IInputMethodManager.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    // Methods returning boolean get false; all others get null.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                }));
        try {
            Menus.select(player, R.string.change_sip);
        } finally {
            ReflectionHelpers.setStaticField(invoker, "sServiceCache", service);
        }
        // The recorded method list is the failure message.
        assertTrue(calls.toString(), calls.contains("showInputMethodPickerFromClient"));
    }
}
