package com.htc.android.htcime.misc.ClickerTests;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.htc.android.htcime.misc.Keys;
import com.htc.android.htcime.misc.R;

/**
 * Stand-in for the keyboard under test, an input method that does not run here: a window of the
 * keyboard image's size at the bottom of the screen, where Clicker's keyboard image was when the
 * log was recorded. Each tap that is released on a key of the app's own layout commits that key's
 * character to the focused editor of the activity it is shown over.
 */
final class KeyboardStandIn extends View {
    private final Activity mActivity;
    private final Keys mKeys;

    private KeyboardStandIn(Activity activity) {
        super(activity);
        mActivity = activity;
        mKeys = new Keys(activity.getResources());
    }

    static void showOver(Activity activity) {
        Drawable image = activity.getResources().getDrawable(R.drawable.sip);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                image.getIntrinsicWidth(), image.getIntrinsicHeight(),
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.y = activity.getResources().getDisplayMetrics().heightPixels - image.getIntrinsicHeight();
        activity.getWindowManager().addView(new KeyboardStandIn(activity), params);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        char key = mKeys.at(event.getX(), event.getY());
        View editor = mActivity.getWindow().getDecorView().findFocus();
        if (event.getAction() == MotionEvent.ACTION_UP && key != 0 && editor != null) {
            editor.onCreateInputConnection(new EditorInfo()).commitText(String.valueOf(key), 1);
        }
        return true;
    }
}
