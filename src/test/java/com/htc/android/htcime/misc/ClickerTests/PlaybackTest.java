/*
 * End-to-end Robolectric tests of recording and playback under INSTRUMENTATION_TEST looper mode.
 * record writes the calibration text, starts Clicker, types or simulates, and polls until the log
 * is long enough. settings writes the Settings.System keys that Play would write, and play runs
 * the player suite through InstrumentationHost, returning the NoteEditor whose result views are
 * read. Recorder, player and assertions all share files under the external "calibration"
 * directory, such as player_out/mismatch_words and player_out/points. One test switches to PAUSED
 * mode to score in a NoteEditor built directly.
 */
package com.htc.android.htcime.misc.ClickerTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.htc.android.htcime.misc.HTC_IME_Test.TouchPlayer.TouchPlayer;
import com.htc.android.htcime.misc.Keys;
import com.htc.android.htcime.misc.Menus;
import com.htc.android.htcime.misc.R;
import com.htc.android.htcime.misc.clicker.Clicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class PlaybackTest {
    private final Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
    private final Resources res = instrumentation.getTargetContext().getResources();
    /**
     * Logs, the calibration text and player output all live here. Tests write and read its files
     * directly.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "calibration");

    private Activity start(Class<? extends Activity> activity, String category) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(instrumentation.getTargetContext(), activity.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivitySync returns the started activity. A null category leaves a plain
        // ACTION_MAIN intent.
        return instrumentation.startActivitySync(category == null ? intent : intent.addCategory(category));
    }

    /** Clicker in recorder mode on this text: typed on its keyboard, or simulated from its menu. */
    private File record(String text, boolean simulate) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, Clicker.CALIBRATION_TEXT_FILE).toPath(), text.getBytes());
        Activity clicker = start(Clicker.class, Intent.CATEGORY_LAUNCHER);
        // The log path is taken from Clicker's title.
        File log = new File(clicker.getTitle().toString());
        // Typing and menu selection touch views, so they run on the main thread.
        instrumentation.runOnMainSync(() -> {
            if (simulate) {
                Menus.select(clicker, R.string.simulate);
            } else {
                // Offsets of 0, 0 tap each key exactly at its centre.
                new Keys(res).type(clicker.findViewById(R.id.clicker), text, 0, 0);
            }
        });
        // Polls at most 500 times, 10 ms apart, until the log has three header lines plus one line
        // per character. For "the lazy dog" that is 3 + 12 = 15 lines. If the limit runs out, the
        // loop simply ends and the log is returned.
        for (int i = 0; i < 500 && (!log.exists() || Files.readAllLines(log.toPath()).size() < 3 + text.length()); i++) {
            Thread.sleep(10);
        }
        return log;
    }

    /** The settings of the only log, as TouchPlayer's Play writes them. */
    private void settings(String shake) {
        ContentResolver cr = instrumentation.getTargetContext().getContentResolver();
        // Only the shake value varies between tests: "0.0" in most, and "100.0" to test shaken
        // presses.
        Settings.System.putString(cr, "TouchPlayer.Log", "log");
        Settings.System.putString(cr, "TouchPlayer.LogUri", "content://clicker/data/1");
        Settings.System.putString(cr, "TouchPlayer.Speed", "0");
        Settings.System.putString(cr, "TouchPlayer.Shake", shake);
    }

    private NoteEditor play(String shake) {
        settings(shake);
        return InstrumentationHost.run();
    }

    private static String text(NoteEditor editor, int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    @Test
    public void aRecordedLogChosenInTouchPlayerPlaysBackWithFullMarks() throws Exception {
        // The log recorded here is the one TouchPlayer then offers for playing.
        record("the lazy dog", false);
        Activity player = start(TouchPlayer.class, null);
        // Play writes the player settings, and InstrumentationHost.run then plays the log and
        // returns the editor.
        instrumentation.runOnMainSync(() -> Menus.select(player, R.string.play));
        NoteEditor editor = InstrumentationHost.run();

        assertEquals("the lazy dog ", text(editor, R.id.user_result));
        assertEquals("the lazy dog ", text(editor, R.id.base_result));
        assertEquals("Word:100.00%, Char:100.00%", text(editor, R.id.accuracy_result));
        assertTrue(text(editor, R.id.time_result).startsWith("Playback: "));
        // An empty mismatch report means no word differed.
        assertEquals(0, new File(dir, "player_out/mismatch_words").length());
    }

    /** The user's text typed into the editor and scored against the expected words. */
    private static void score(NoteEditor editor, String typed, String expected) {
        ((TextView) editor.findViewById(R.id.user_click)).setText(typed);
        editor.setCorrectWords(expected);
        editor.showClickResult();
    }

    private static int colourAt(NoteEditor editor, int id, int index) {
        Spanned text = (Spanned) ((TextView) editor.findViewById(id)).getText();
        // Takes the first ForegroundColorSpan covering the single character at index. It throws if
        // there is none.
        return text.getSpans(index, index + 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    @LooperMode(LooperMode.Mode.PAUSED)
    public void scoringMarksWrongAndLostCharacters() throws Exception {
        settings("0.0");
        NoteEditor editor = Robolectric.buildActivity(NoteEditor.class).setup().get();
        // "thx quick" against "the quick": one of two words is wrong, giving 50.00%. One of eight
        // letters is wrong, with the space not counted, giving 7/8 = 87.50%.
        score(editor, "thx quick", "the quick");
        assertEquals("Word:50.00%, Char:87.50%\n1 wrong Words, 1 wrong Chars", text(editor, R.id.accuracy_result));
        // Index 2 is the wrong 'x'.
        assertEquals(0xffff000c, colourAt(editor, R.id.user_result, 2));
        assertEquals("1:\t predict= thx,\t artricle= the\n",
                new String(Files.readAllBytes(new File(dir, "player_out/mismatch_words").toPath())));

        // A report that cannot be written still leaves the scores.
        File report = new File(dir, "player_out/mismatch_words");
        report.delete();
        // Replacing the report file with a directory of the same name makes writing the report
        // fail.
        report.mkdir();
        score(editor, "the quik", "the quick");
        // "the quik" against "the quick": the missing 'c' is one lost char. That still gives 7 of
        // 8 chars and 1 of 2 words.
        assertEquals("Word:50.00%, Char:87.50% 1 lost", text(editor, R.id.accuracy_result));
        // Index 7 is the lost 'c', which is marked in the expected text.
        assertEquals(0xff0b78f3, colourAt(editor, R.id.base_result, "the qui".length()));
    }

    @Test
    public void backspaceAndTheOldFormatRebuildTheExpectedWords() throws Exception {
        Keys keys = new Keys(res);
        // Y of the keyboard image's top edge when it sits at the screen bottom. Key centres are in
        // image coordinates, so this is added to their y.
        int top = res.getDisplayMetrics().heightPixels - res.getDrawable(R.drawable.sip).getIntrinsicHeight();
        // Old format: a header naming the safe-area fields, a line with the keyboard top, a column
        // header, then one down/up pair per key.
        StringBuilder log = new StringBuilder("safeTopY,safeBottomY,safeLeftX,safeRightX,backspaceX,backspaceY\n"
                + "height-sipHeight," + top + "\nType,\tKeyVal,\tTouchX,\tTouchY,\tTimestamp\n");
        for (String key : new String[] {"a", "b", "FN27", "c"}) {
            // FN27 is not a single character, so it gets (0, 0). The sequence a, b, FN27, c must
            // give "ac ", so FN27 erases the b.
            float[] c = key.length() == 1 ? keys.centre(key.charAt(0)) : new float[] {0, 0};
            String sample = ",\t" + key + ",\t" + c[0] + ",\t" + (c[1] + top) + ",\t0";
            log.append("D" + sample + ", /, U" + sample + "\n");
        }
        dir.mkdirs();
        Files.write(new File(dir, "01-01-00-00-00.txt").toPath(), log.toString().getBytes());
        assertEquals("ac ", text(play("0.0"), R.id.base_result));

        // New format: two comma-separated lines per character, the second with 50 and 1 where the
        // first has 0 and 0.
        log = new StringBuilder();
        for (char ch : "hi".toCharArray()) {
            float[] c = keys.centre(ch);
            for (int direction = 0; direction < 2; direction++) {
                log.append(direction * 50 + "," + direction + "," + c[0] + "," + (c[1] + top) + ",0,0," + ch + ",0,0\n");
            }
        }
        Files.write(new File(dir, "01-01-00-00-00.txt").toPath(), log.toString().getBytes());
        NoteEditor editor = play("0.0");
        assertEquals("hi ", text(editor, R.id.base_result));
        assertEquals("Word:100.00%, Char:100.00%", text(editor, R.id.accuracy_result));

        // A broken line (here an empty one) ends the playback instead of hanging it.
        Files.write(new File(dir, "01-01-00-00-00.txt").toPath(), (log + "\n" + log).getBytes());
        assertTrue(play("0.0").isFinishing());
    }

    @Test
    public void shakenPressesStayInTheSafeAreaAndOffBackspace() throws Exception {
        String[] safe = Files.readAllLines(record("sad hat", true).toPath()).get(1).split(",\t");
        // A shake of 100.0 throws presses far from key centres, so the bounds below are tested.
        play("100.0");
        // Each points entry is a letter, a tab, a bracketed pair, a tab, then the shaken point,
        // whose x and y are captured.
        Matcher point = Pattern.compile("\\w:\t\\(.+?\\)\t\\((.+?), (.+?)\\)").matcher(
                new String(Files.readAllBytes(new File(dir, "player_out/points").toPath())));
        int points = 0;
        for (; point.find(); points++) {
            float x = Float.parseFloat(point.group(1));
            float y = Float.parseFloat(point.group(2));
            assertTrue(point.group(), y > Float.parseFloat(safe[0]) && y < Float.parseFloat(safe[1]));
            assertTrue(point.group(), x > Float.parseFloat(safe[2]) && x < Float.parseFloat(safe[3]));
            // Rules out any point at or right of backspace x that is also at or below backspace y.
            assertTrue(point.group(), x < Float.parseFloat(safe[4]) || y < Float.parseFloat(safe[5]));
        }
        // One point per letter of "sad hat", with the space excluded: 6.
        assertEquals("sadhat".length(), points);
    }
}
