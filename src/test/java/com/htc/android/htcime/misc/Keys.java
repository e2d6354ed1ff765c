package com.htc.android.htcime.misc;

import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * The app's own key layout (R.string.keys, R.array.pos, R.array.size), the one Clicker records
 * against, in the keyboard image's coordinates.
 */
public final class Keys {
    private final String mKeys;
    private final int[] mPos;
    private final int[] mSize;

    public Keys(Resources res) {
        mKeys = res.getString(R.string.keys);
        mPos = res.getIntArray(R.array.pos);
        mSize = res.getIntArray(R.array.size);
    }

    /** Top-left corner, width and height of the key of ch. */
    public int[] bounds(char ch) {
        int i = mKeys.indexOf(ch);
        boolean space = ch == ' ';
        return new int[] {mPos[2 * i], mPos[2 * i + 1], mSize[space ? 2 : 0], mSize[space ? 3 : 1]};
    }

    public float[] centre(char ch) {
        int[] b = bounds(ch);
        return new float[] {b[0] + b[2] / 2, b[1] + b[3] / 2};
    }

    /** The character whose key holds the point, or 0 where no key is. */
    public char at(float x, float y) {
        for (int i = 0; i < mKeys.length(); i++) {
            int[] b = bounds(mKeys.charAt(i));
            if (x >= b[0] && x < b[0] + b[2] && y >= b[1] && y < b[1] + b[3]) {
                return mKeys.charAt(i);
            }
        }
        return 0;
    }

    /** Sends one touch event to the view, as the screen does, and tells whether it took it. */
    public static boolean touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps each character's key, DOWN then UP, offset from the key centre by (dx, dy). */
    public void type(View view, String text, float dx, float dy) {
        for (char ch : text.toCharArray()) {
            float[] c = centre(ch);
            touch(view, MotionEvent.ACTION_DOWN, c[0] + dx, c[1] + dy);
            touch(view, MotionEvent.ACTION_UP, c[0] + dx, c[1] + dy);
        }
    }
}
