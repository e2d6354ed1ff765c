/*
 * Robolectric tests of DefaultKeyButton's touch and trackball states. Each test gets a button in a
 * fresh activity, laid out 100 by 50, with distinct up, down and disabled drawables and text
 * colours. A listener appends each callback's name to calls, so tests compare the order of down,
 * press and up, and use assertLook for the drawable and colour.
 */
package com.htc.android.htcime.misc.HTC_IME_Test.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.htc.android.htcime.misc.Keys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefaultKeyButtonTest {
    private final ColorDrawable up = new ColorDrawable(Color.DKGRAY);
    private final ColorDrawable down = new ColorDrawable(Color.BLUE);
    private final ColorDrawable disabled = new ColorDrawable(Color.LTGRAY);
    /**
     * Callback names in the order the listener receives them.
     */
    private final StringBuilder calls = new StringBuilder();
    private final DefaultKeyButton button =
            new DefaultKeyButton(Robolectric.buildActivity(Activity.class).setup().get());

    {
        button.setKeyUpBackground(up);
        button.setKeyDownBackground(down);
        button.setKeyDisableBackground(disabled);
        button.setKeyUpTextColor(Color.WHITE);
        button.setKeyDownTextColor(Color.YELLOW);
        button.setKeyDisableTextColor(Color.GRAY);
        // Bounds are needed so that a move to 100 + touch slop lands outside the button.
        button.layout(0, 0, 100, 50);
        button.setOnKeyButtonListener(new OnDefaultKeyButtonListener() {
            public void onKeyButtonDown(DefaultKeyButton view) {
                calls.append("down ");
            }

            public void onKeyButtonUp(DefaultKeyButton view) {
                calls.append("up ");
            }

            public void onKeyPress(DefaultKeyButton view) {
                calls.append("press ");
            }
        });
    }

    private void assertLook(ColorDrawable background, int textColour) {
        // assertSame requires the exact drawable instance that was set.
        assertSame(background, button.getBackground());
        assertEquals(textColour, button.getCurrentTextColor());
    }

    @Test
    public void aTapPressesThenClicksOnRelease() {
        assertLook(up, Color.WHITE);
        Keys.touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals("down ", calls.toString());
        assertLook(down, Color.YELLOW);
        Keys.touch(button, MotionEvent.ACTION_UP, 10, 10);
        // press comes between down and up only when the release is inside.
        assertEquals("down press up ", calls.toString());
        assertLook(up, Color.WHITE);
    }

    @Test
    public void slidingOutDisablingAndTrackballMovesClickNothing() {
        Keys.touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        // This x is past the right edge by the touch slop, so the button returns to its up look,
        // and the later release gives up but no press.
        Keys.touch(button, MotionEvent.ACTION_MOVE, 100 + ViewConfiguration.getTouchSlop(), 10);
        assertLook(up, Color.WHITE);
        Keys.touch(button, MotionEvent.ACTION_UP, 100 + ViewConfiguration.getTouchSlop(), 10);
        assertEquals("down up ", calls.toString());

        calls.setLength(0);
        // A trackball DOWN then MOVE cancels like sliding out: down, then up, with no press. A
        // plain DOWN then UP gives down press up.
        button.onTrackballEvent(MotionEvent.ACTION_DOWN);
        assertLook(down, Color.YELLOW);
        button.onTrackballEvent(MotionEvent.ACTION_MOVE);
        assertLook(up, Color.WHITE);
        button.onTrackballEvent(MotionEvent.ACTION_UP);
        button.onTrackballEvent(MotionEvent.ACTION_DOWN);
        button.onTrackballEvent(MotionEvent.ACTION_UP);
        assertEquals("down up down press up ", calls.toString());

        calls.setLength(0);
        // Disabled, the button shows its disabled look, and neither touches nor trackball events
        // reach the listener.
        button.setEnabled(false);
        assertLook(disabled, Color.GRAY);
        Keys.touch(button, MotionEvent.ACTION_DOWN, 10, 10);
        Keys.touch(button, MotionEvent.ACTION_UP, 10, 10);
        button.onTrackballEvent(MotionEvent.ACTION_DOWN);
        button.onTrackballEvent(MotionEvent.ACTION_UP);
        assertEquals("", calls.toString());
        assertLook(disabled, Color.GRAY);
    }
}
