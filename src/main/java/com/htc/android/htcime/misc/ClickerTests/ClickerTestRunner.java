/*
 * Supplies the instrumentation runner for these tests: its suite holds only
 * TestClickerPlaybackTest, and test classes load through the class loader that loaded this runner.
 */
package com.htc.android.htcime.misc.ClickerTests;

import android.test.InstrumentationTestRunner;
import android.test.InstrumentationTestSuite;

import junit.framework.TestSuite;

public class ClickerTestRunner extends InstrumentationTestRunner {
    @Override
    public TestSuite getAllTests() {
        InstrumentationTestSuite suite = new InstrumentationTestSuite(this);
        suite.addTestSuite(TestClickerPlaybackTest.class);
        return suite;
    }

    @Override
    public ClassLoader getLoader() {
        return ClickerTestRunner.class.getClassLoader();
    }
}
