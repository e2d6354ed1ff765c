/*
 * Robolectric tests of the floating SIP recorder, each starting a fresh one through
 * ActivityController. They check the window features and views, press DONE with touch events, and
 * send key events and broadcasts. The done helper runs queued main-looper work, checks that the
 * done broadcast was sent exactly when the activity is finishing, then clears recorded broadcasts
 * so the next check sees only new ones. The last part checks that destroying the activity
 * unregisters its receiver.
 */
package com.htc.android.htcime.misc.HTC_IME_Test.SipRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.htc.android.htcime.misc.Keys;
import com.htc.android.htcime.misc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SipRecorderTest {
    /**
     * Action of the broadcast the recorder sends when it closes.
     */
    private static final String DONE = "com.htc.android.htcime.SIP_RECORDER_DONE";
    private final Application app = RuntimeEnvironment.getApplication();

    private static ActivityController<SipRecorder> start() {
        return Robolectric.buildActivity(SipRecorder.class).setup();
    }

    /** Whether the recorder said it is done and closed. */
    private boolean done(SipRecorder recorder) {
        // Idling runs posted work, such as the broadcast or finish, before checking.
        shadowOf(Looper.getMainLooper()).idle();
        boolean sent = shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> DONE.equals(i.getAction()));
        shadowOf(app).clearBroadcastIntents();
        // Sending the broadcast and finishing must happen together or not at all.
        assertEquals(sent, recorder.isFinishing());
        return sent;
    }

    @Test
    public void showsTheFloatingEditorAndDoneClosesIt() {
        SipRecorder recorder = start().get();
        Window window = recorder.getWindow();
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);
        assertEquals(Gravity.TOP, window.getAttributes().gravity);
        assertEquals("SIP recorder", ((TextView) recorder.findViewById(R.id.note)).getText().toString());
        assertTrue((((TextView) recorder.findViewById(R.id.tsr_text)).getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        TextView done = recorder.findViewById(R.id.tsr_done);
        assertEquals("DONE", done.getText().toString());
        assertEquals(Color.WHITE, done.getCurrentTextColor());
        assertEquals(R.drawable.floatwcl_frame_dark, shadowOf(done.getBackground()).getCreatedFromResId());

        // Pressing swaps in the pressed frame; releasing inside the view closes the recorder.
        Keys.touch(done, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(R.drawable.floatwcl_frame_pressed_nw, shadowOf(done.getBackground()).getCreatedFromResId());
        Keys.touch(done, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(done(recorder));
    }

    @Test
    public void keysAndHomeCloseItOtherEventsDoNot() {
        // Each of these keys, on release, closes its own fresh recorder.
        for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_CALL, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH}) {
            SipRecorder recorder = start().get();
            recorder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            assertTrue(KeyEvent.keyCodeToString(key), done(recorder));
        }
        SipRecorder recorder = start().get();
        recorder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // An unrelated key and a configuration change leave it open. Closing system dialogs then
        // closes it.
        app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        assertFalse(done(recorder));
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        assertTrue(done(recorder));

        ActivityController<SipRecorder> controller = start();
        // Counted before teardown, so that destroying can be shown to remove exactly one receiver.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        controller.pause().stop().destroy();
        assertEquals(receivers - 1, shadowOf(app).getRegisteredReceivers().size());
    }
}
