/*
 * Stand-in for android.test.InstrumentationTestRunner of the platform's legacy test library, which
 * is not in android-all and which no registry serves. Only the members that ClickerTestRunner
 * overrides: the host that starts the instrumentation builds getAllTests() and runs it.
 */
package android.test;

import android.app.Instrumentation;

import junit.framework.TestSuite;

public class InstrumentationTestRunner extends Instrumentation {

    /** The suite to run; this base class has none. */
    public TestSuite getAllTests() {
        return null;
    }

    /** The class loader that loads the tests; this base class names none. */
    public ClassLoader getLoader() {
        return null;
    }
}
