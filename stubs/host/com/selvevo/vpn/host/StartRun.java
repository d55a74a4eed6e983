/* The start command's run under Robolectric (host code, see Start). */
package com.selvevo.vpn.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartRun {
    @Test
    public void run() {
        AppHost host = new AppHost(true);
        host.launch();
        host.runFor(1000L * Integer.getInteger("start.seconds", 10));
    }
}
