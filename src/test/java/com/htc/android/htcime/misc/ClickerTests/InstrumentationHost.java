package com.htc.android.htcime.misc.ClickerTests;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Handler;
import android.os.Looper;
import android.test.InstrumentationTestCase;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.htc.android.htcime.misc.R;

import junit.framework.Test;
import junit.framework.TestResult;
import junit.framework.TestSuite;

/**
 * The platform's part in running the instrumentation ClickerTestRunner, which Robolectric does not
 * start, and the user's: the suite is built on the main thread, each test case is handed the
 * Instrumentation and the suite runs on the calling thread, the instrumentation thread of a
 * LooperMode INSTRUMENTATION_TEST test. The keyboard stand-in shows over NoteEditor, and the user
 * clicks its Close button once the results show.
 */
final class InstrumentationHost {
    private static NoteEditor sNoteEditor;

    /** Runs the suite and returns the NoteEditor that showed the results. */
    static NoteEditor run() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        final TestSuite[] suite = new TestSuite[1];
        instrumentation.runOnMainSync(() -> suite[0] = new ClickerTestRunner().getAllTests());
        inject(suite[0], instrumentation);
        ActivityLifecycleCallback callback = (activity, stage) -> {
            if (activity instanceof NoteEditor && stage == Stage.RESUMED) {
                sNoteEditor = (NoteEditor) activity;
                new Handler(Looper.getMainLooper()).post(() -> KeyboardStandIn.showOver(activity));
                clickCloseOnceShown(activity);
            }
        };
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(callback);
        TestResult result = new TestResult();
        try {
            suite[0].run(result);
        } finally {
            ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(callback);
        }
        if (!result.wasSuccessful()) {
            throw new AssertionError(result.errors().hasMoreElements()
                    ? result.errors().nextElement().trace() : result.failures().nextElement().trace());
        }
        return sNoteEditor;
    }

    private static void inject(Test test, Instrumentation instrumentation) {
        if (test instanceof TestSuite) {
            for (int i = 0; i < ((TestSuite) test).testCount(); i++) {
                inject(((TestSuite) test).testAt(i), instrumentation);
            }
        } else {
            ((InstrumentationTestCase) test).injectInstrumentation(instrumentation);
        }
    }

    private static void clickCloseOnceShown(Activity activity) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            public void run() {
                View close = activity.findViewById(R.id.button_close);
                if (close.getVisibility() == View.VISIBLE) {
                    close.performClick();
                } else {
                    main.postDelayed(this, 100);
                }
            }
        });
    }
}
