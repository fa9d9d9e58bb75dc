package org.strongswan.android;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import stubserver.StubServer;

/**
 * Starts the stub web API server once per test JVM, before the first test runs, and after each test
 * drops the app's crash handler (it ends the JVM on any uncaught exception), which PS_Launcher registers.
 */
public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        StubServer.start();
    }

    @Override
    public void testFinished(Description description) {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
