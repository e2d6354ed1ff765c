/*
 * Drives the Clicker activity under Robolectric in two modes. Started explicitly with a SipType
 * extra, it calibrates; started from the launcher, it records touches to a log whose path becomes
 * its title. Tests type onto the keyboard view through Keys, then check the saved bias settings,
 * the dialogs, the log lines, the menu items and the started intents. Tests that need a
 * calibration text write it into the calibration folder before starting the activity. LineFit and
 * Touch are also checked directly.
 */
package com.htc.android.htcime.misc.clicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.android.htcime.misc.HTC_IME_Test.HTC_IME_Test;
import com.htc.android.htcime.misc.Keys;
import com.htc.android.htcime.misc.Menus;
import com.htc.android.htcime.misc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ClickerTest {
    private final Resources res = RuntimeEnvironment.getApplication().getResources();
    private final Keys keys = new Keys(res);
    /**
     * Where tests put calibration.txt; the log paths of recorder runs also begin with this folder,
     * as the title pattern requires.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "calibration");

    /** As the keyboard starts it: explicit, no category. */
    private static Intent calibration() {
        // No action and no category: the restart test checks that the relaunch keeps this form and
        // has null categories.
        return new Intent().setClassName("com.htc.android.htcime.misc", Clicker.class.getName())
                .putExtra("SipType", "qwerty");
    }

    /**
     * The launcher form puts Clicker in recorder mode, which the tests detect by a .txt title and
     * a hidden restart row.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.htc.android.htcime.misc", Clicker.class.getName());
    }

    private static Clicker start(Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views exist before tests draw, touch or locate them.
        return Robolectric.buildActivity(Clicker.class, intent).setup().get();
    }

    private static View keyboard(Clicker clicker) {
        return clicker.findViewById(R.id.clicker);
    }

    private static String text(Clicker clicker, int id) {
        return ((TextView) clicker.findViewById(id)).getText().toString();
    }

    /** The colour drawn at the left edge of the key of ch, where the frame goes. */
    private int frameColour(Clicker clicker, char ch) {
        View view = keyboard(clicker);
        // The keyboard is drawn into an off-screen bitmap so that a single pixel's colour can be
        // read back.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] b = keys.bounds(ch);
        // bounds gives x, y, width and height: for {10, 40, 30, 50} the pixel read is (10, 40 +
        // 25) = (10, 65), the middle of the key's left edge.
        return bitmap.getPixel(b[0], b[1] + b[3] / 2);
    }

    private static String message() {
        // This reads the most recent alert dialog; Clicker's dialogs are AlertDialog subclasses,
        // so they appear here.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void calibrationSavesTheFitsShowsTheDialogAndFinishes() throws Exception {
        Clicker clicker = start(calibration());
        String pangram = res.getString(R.string.pangram);
        assertEquals(res.getString(R.string.app_name_for_sip), clicker.getTitle());
        assertEquals(pangram, text(clicker, R.id.calibration_text));
        // Before anything is typed, the key for the first pangram character carries the red frame.
        assertEquals(Color.RED, frameColour(clicker, pangram.charAt(0)));

        keys.type(keyboard(clicker), pangram, 4, 2);

        ContentResolver cr = clicker.getContentResolver();
        // Alpha and beta give a line alpha + beta * x: with alpha -4 and beta 1, a touch read at
        // 54 maps back to 54 - 4 = 50, which undoes the offset of 4 passed to type.
        assertEquals(-4f, Settings.System.getFloat(cr, "port_bias_x_alpha"), 0.1f);
        assertEquals(1f, Settings.System.getFloat(cr, "port_bias_x_beta"), 0.001f);
        assertEquals(-2f, Settings.System.getFloat(cr, "port_bias_y_alpha"), 0.1f);
        assertEquals(1f, Settings.System.getFloat(cr, "port_bias_y_beta"), 0.001f);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(res.getString(R.string.complete_message), message());
        // Finishing is delayed: the activity is still running after the dialog shows and is
        // finishing only after two seconds of main-looper time.
        assertFalse(clicker.isFinishing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(clicker.isFinishing());
    }

    @Test
    public void recordingWritesTheTouchesToTheTitledFile() throws Exception {
        dir.mkdirs();
        // The file's text is what the run asks for, so typing the same four characters completes
        // it.
        Files.write(new File(dir, "calibration.txt").toPath(), "ab c\n".getBytes());
        Clicker clicker = start(launcher());
        String title = clicker.getTitle().toString();
        // The title is the log's full path: five two-digit fields joined by dashes, then .txt.
        assertTrue(title, title.matches(Pattern.quote(dir.getPath()) + "/(\\d\\d-){4}\\d\\d\\.txt"));
        assertEquals(View.GONE, clicker.findViewById(R.id.restart).getVisibility());

        // Zero offsets put each touch at its key's centre, so the expected coordinates can be
        // computed exactly.
        keys.type(keyboard(clicker), "ab c", 0, 0);

        int[] screen = new int[2];
        keyboard(clicker).getLocationOnScreen(screen);
        List<String> lines = Files.readAllLines(new File(title).toPath());
        // Three header lines come first, then one line per character: 3 + 4 = 7 for "ab c", with
        // 'a' at index 3 and 'b' at index 4.
        assertEquals(7, lines.size());
        // The second header line records the keyboard's top y on screen.
        assertEquals("height-sipHeight," + screen[1], lines.get(1));
        float[] b = keys.centre('b');
        // Each sample is kind, character, x, y and time; y is the key's centre within the keyboard
        // plus the keyboard's screen top, and the time is only required to be digits.
        String sample = ",\tb,\t" + b[0] + ",\t" + (b[1] + screen[1]) + ",\t\\d+";
        assertTrue(lines.get(4), lines.get(4).matches("D" + sample + ", /, U" + sample));
        // Back in the completion dialog finishes at once.
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(clicker.isFinishing());
    }

    @Test
    public void recorderMenuShowsBiasTogglesSipRecordAndStartsTheImeTest() {
        Clicker clicker = start(launcher());
        // In recorder mode the menu has five items right away.
        assertEquals(5, Menus.open(clicker).size());

        Menus.select(clicker, R.string.bias);
        // The bias dialog prints the x and y alpha and beta in this fixed form.
        assertEquals("x: alpha is 0.0, beta is 1.0\ny: alpha is -3.0, beta is 0.96", message());

        Menus.select(clicker, R.string.sip_record);
        // Each select flips sip_record_mode. The defaults differ between the two reads (0, then
        // 1), so a missing setting cannot make either assertion pass.
        assertEquals(1, Settings.System.getInt(clicker.getContentResolver(), "sip_record_mode", 0));
        assertEquals("Switch SIP record mode to ON", message());
        Menus.select(clicker, R.string.sip_record);
        assertEquals(0, Settings.System.getInt(clicker.getContentResolver(), "sip_record_mode", 1));
        assertEquals("Switch SIP record mode to OFF", message());

        Menus.select(clicker, R.string.ime_test);
        // The IME test item starts the test hub activity.
        assertEquals(HTC_IME_Test.class.getName(),
                shadowOf(clicker).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void simulateAppendsOneSyntheticTapPerCharacter() throws Exception {
        Clicker clicker = start(launcher());
        String pangram = res.getString(R.string.pangram);
        File log = new File(clicker.getTitle().toString());
        // The dialog is taken before simulating so that the same instance can be checked after the
        // thread finishes.
        ProgressDialog dialog = clicker.waitDialog;
        assertEquals(res.getString(R.string.generating_message), simulate(clicker));
        // Waits for three header lines plus one synthetic tap per pangram character.
        List<String> lines = awaitLines(log, 3 + pangram.length());
        // The thread sends the stop message after writing the file.
        String complete = res.getString(R.string.simulation_complete_message);
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper so the thread's
        // posted stop message is handled and the dialog message changes.
        for (int i = 0; i < 500 && !complete.equals(shadowOf(dialog).getMessage().toString()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3 + pangram.length(), lines.size());
        // The second header line has six fields separated by comma and tab.
        assertEquals(6, lines.get(1).split(",\t").length);
        int[] screen = new int[2];
        keyboard(clicker).getLocationOnScreen(screen);
        float[] c = keys.centre(pangram.charAt(0));
        String sample = ",\t" + pangram.charAt(0) + ",\t" + c[0] + ",\t" + (c[1] + screen[1]) + ",\t0";
        // A synthetic tap is D, M and U at the key's centre, each with time 0.
        assertEquals("D" + sample + ", /, M" + sample + ", /, U" + sample, lines.get(3));
        assertEquals(complete, shadowOf(dialog).getMessage());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The dialog closes after two seconds of looper time.
        assertFalse(dialog.isShowing());

        assertEquals(res.getString(R.string.generating_message), simulate(clicker));
        // A second run appends to the same log instead of replacing it, so the line count doubles.
        assertEquals(2 * lines.size(), awaitLines(log, 2 * lines.size()).size());
    }

    /** Simulate from the menu; returns the message of the progress dialog, which must show. */
    private static CharSequence simulate(Clicker clicker) {
        // Holding the main queue keeps the generating thread from dropping the pending start
        // message before the main thread, idle on a device, has shown the dialog.
        synchronized (Looper.getMainLooper().getQueue()) {
            Menus.select(clicker, R.string.simulate);
            // Idling runs the posted start message while the queue lock is held, so the dialog is
            // showing before the thread can go on.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(clicker.waitDialog.isShowing());
            return shadowOf(clicker.waitDialog).getMessage();
        }
    }

    /** The lines of the log once the simulation thread has written this many, or after 5 s. */
    private static List<String> awaitLines(File log, int count) throws Exception {
        // The loop gives up after 500 tries of 10 ms; fewer lines are then returned for the
        // caller's assertion to report, and a missing file makes readAllLines throw.
        for (int i = 0; i < 500 && (!log.exists() || Files.readAllLines(log.toPath()).size() < count); i++) {
            Thread.sleep(10);
        }
        return Files.readAllLines(log.toPath());
    }

    @Test
    public void calibrationMenuNeedsARightwardSwipeFromTheFramedKeyFirst() {
        // A fresh calibration run offers an empty menu.
        assertEquals(0, Menus.open(start(calibration())).size());

        Clicker clicker = start(calibration());
        float[] c = keys.centre(res.getString(R.string.pangram).charAt(0));
        Keys.touch(keyboard(clicker), MotionEvent.ACTION_DOWN, c[0], c[1]);
        // The gesture goes down on the framed key's centre and up 101 pixels to the right of it.
        Keys.touch(keyboard(clicker), MotionEvent.ACTION_UP, c[0] + 101, c[1]);
        assertEquals(5, Menus.open(clicker).size());
    }

    @Test
    public void imeTestListsTheTestsAndStartsClickerAsTheRecorder() {
        HTC_IME_Test hub = Robolectric.buildActivity(HTC_IME_Test.class).setup().get();
        ListView list = hub.getListView();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(list.getItemAtPosition(i).toString());
        }
        // The labels are compared as sets, so list order does not matter.
        assertEquals(new HashSet<String>(Arrays.asList(res.getString(R.string.launcher_name),
                res.getString(R.string.label_sip_recorder), res.getString(R.string.label_touch_player))),
                new HashSet<String>(labels));

        shadowOf(list).performItemClick(labels.indexOf(res.getString(R.string.launcher_name)));
        // The intent the hub started is replayed, and the .txt title shows that Clicker came up as
        // the recorder.
        Clicker clicker = start(shadowOf(hub).getNextStartedActivity());
        assertTrue(clicker.getTitle().toString().endsWith(".txt"));
    }

    @Test
    public void restartRelaunchesCalibrationWithTheSipType() {
        Clicker clicker = start(calibration());
        assertEquals(View.VISIBLE, clicker.findViewById(R.id.restart).getVisibility());
        clicker.findViewById(R.id.restart_button).performClick();
        // Restart starts Clicker again with the same SipType and no categories, then finishes the
        // current instance.
        Intent next = shadowOf(clicker).getNextStartedActivity();
        assertEquals(Clicker.class.getName(), next.getComponent().getClassName());
        assertEquals("qwerty", next.getStringExtra("SipType"));
        assertNull(next.getCategories());
        assertTrue(clicker.isFinishing());
    }

    @Test
    public void withoutTheHintNoKeyIsFramed() {
        // With ShowHint false, the guide message changes and the first key has no red frame.
        Clicker clicker = start(calibration().putExtra("ShowHint", false));
        assertEquals(res.getString(R.string.guide_message_without_hint), text(clicker, R.id.guide_message));
        assertNotEquals(Color.RED, frameColour(clicker, res.getString(R.string.pangram).charAt(0)));
    }

    @Test
    public void lineFitRecoversALine() {
        LineFit fit = new LineFit(0.9f);
        // Ten points at x = 0, 10, ..., 90 lie exactly on y = 2 + 0.5x, so the fit must return
        // alpha 2 and beta 0.5.
        for (float x = 0; x < 100; x += 10) {
            fit.addPoint(x, 2 + 0.5f * x);
        }
        float[] alphaBeta = new float[2];
        fit.getAlphaBeta(alphaBeta);
        assertEquals(2f, alphaBeta[0], 0.001f);
        assertEquals(0.5f, alphaBeta[1], 0.0001f);
    }

    @Test
    public void calibrationTextIsCleanedOrFallsBackToThePangram() throws Exception {
        Clicker clicker = start(launcher());
        assertEquals(res.getString(R.string.pangram), text(clicker, R.id.calibration_text));
        // With no calibration.txt, the pangram is used and a toast starting "Can not find"
        // appears.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can not find"));

        dir.mkdirs();
        Files.write(new File(dir, "calibration.txt").toPath(), "Hello, World!\n\nSecond Line 2\n".getBytes());
        assertEquals("hello worldsecond line ", text(start(launcher()), R.id.calibration_text));
    }

    @Test
    public void aTouchOutsideTheBoundIsNotCounted() {
        Clicker clicker = start(calibration());
        char first = res.getString(R.string.pangram).charAt(0);
        float[] c = keys.centre(first);
        // Element 2 of bounds is the key's width; moving a whole width from the centre puts the
        // touch outside the accepted bound.
        int bound = keys.bounds(first)[2];
        assertFalse(Keys.touch(keyboard(clicker), MotionEvent.ACTION_DOWN, c[0] + bound, c[1]));
        assertFalse(Keys.touch(keyboard(clicker), MotionEvent.ACTION_UP, c[0], c[1] - bound));
        Spanned text = (Spanned) ((TextView) clicker.findViewById(R.id.calibration_text)).getText();
        // Neither touch counts: no highlight span is added, and the frame stays on the first key.
        assertEquals(0, text.getSpans(0, text.length(), BackgroundColorSpan.class).length);
        assertEquals(Color.RED, frameColour(clicker, first));
    }

    @Test
    public void touchWritesItsSamplesOnOneLine() {
        Touch touch = new Touch('a', 1, 2);
        touch.touched(MotionEvent.ACTION_DOWN, 1.5f, 2.5f, 10);
        touch.touched(MotionEvent.ACTION_MOVE, 1.5f, 3.5f, 15);
        touch.touched(MotionEvent.ACTION_UP, 1.5f, 3.5f, 20);
        // toString(0, 10) keeps each x as recorded and adds 10 to each y, so 2.5 becomes 12.5 and
        // 3.5 becomes 13.5; the samples are joined by ", /, ".
        assertEquals("D,\ta,\t1.5,\t12.5,\t10, /, M,\ta,\t1.5,\t13.5,\t15, /, U,\ta,\t1.5,\t13.5,\t20",
                touch.toString(0, 10));
    }
}
