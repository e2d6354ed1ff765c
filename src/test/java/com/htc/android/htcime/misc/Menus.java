/*
 * Drives a test activity's options menu the way a user would. open sends a Menu key press to the
 * window's decor view and reads the resulting menu from Robolectric's shadow; select reuses open,
 * then runs the item whose title equals a string resource.
 */
package com.htc.android.htcime.misc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Menu;

/** The options menu as the user reaches it: the Menu key, then an item by its title. */
public final class Menus {
    private Menus() {
    }

    public static Menu open(Activity activity) {
        // Down and then up are both dispatched, so the window sees a whole key press.
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        return shadowOf(activity).getOptionsMenu();
    }

    public static void select(Activity activity, int title) {
        Menu menu = open(activity);
        String wanted = activity.getString(title);
        // The first item whose title matches wins, so a later item with the same title is never
        // reached.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(wanted)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        // With no match the calling test fails, and the message names the wanted title.
        throw new AssertionError("no menu item " + wanted);
    }
}
