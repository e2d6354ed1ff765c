/*
 * Starts this package's launcher activity under Robolectric and prints what it shows. The package
 * manager resolves the MAIN/LAUNCHER intent, and Robolectric then builds and sets up that activity
 * with the same intent. The activity's class name and title are printed, followed by the text of
 * each visible text view. print walks the window's view tree depth-first and skips whole hidden
 * subtrees.
 */
package com.htc.android.htcime.misc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as the launcher does and prints what it shows. Run it with
 * mvn -q test -Dtest=StartApp (README); its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        // Restricting the intent to this package makes resolveActivity pick this app's launcher
        // entry and not one from another installed package.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0);
        // The resolved class name makes the intent explicit, so the activity receives the same
        // intent the launcher would give it.
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // The resolved name is loaded by reflection and narrowed to Activity, so no launcher class
        // needs to be named here.
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started " + info.activityInfo.name);
        System.out.println("Title: " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A view that is not VISIBLE returns before its children are visited, so nothing beneath
        // an INVISIBLE or GONE group is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are skipped, so the output has no blank lines for them.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
