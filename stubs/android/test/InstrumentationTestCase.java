/*
 * Stand-in for android.test.InstrumentationTestCase of the platform's legacy test library, which
 * is not in android-all and which no registry serves: a junit TestCase that the host hands its
 * Instrumentation through injectInstrumentation before it runs.
 */
package android.test;

import android.app.Instrumentation;

import junit.framework.TestCase;

public class InstrumentationTestCase extends TestCase {
    private Instrumentation mInstrumentation;

    public void injectInstrumentation(Instrumentation instrumentation) {
        mInstrumentation = instrumentation;
    }

    public Instrumentation getInstrumentation() {
        return mInstrumentation;
    }
}
