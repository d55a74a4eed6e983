/*
 * The start command's entry point (host code for Robolectric, not app code): runs the app under
 * Robolectric through StartRun, which launches the launcher activity with AppHost and prints the
 * screens it reaches. The system property "start.seconds" sets how long the app runs (default 10).
 */
package com.selvevo.vpn.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
