/*
 * Stand-in for android.test.InstrumentationTestSuite of the platform's legacy test library, which
 * is not in android-all and which no registry serves: a junit TestSuite built for a runner.
 */
package android.test;

import android.app.Instrumentation;

import junit.framework.TestSuite;

public class InstrumentationTestSuite extends TestSuite {

    /** The host hands each InstrumentationTestCase its Instrumentation before running it. */
    public InstrumentationTestSuite(Instrumentation instr) {
        super();
    }
}
