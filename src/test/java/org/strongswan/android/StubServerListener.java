package org.strongswan.android;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import stubserver.StubServer;

/**
 * Starts the stub web API server once per test JVM, before the first test runs.
 */
public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        StubServer.start();
    }
}
