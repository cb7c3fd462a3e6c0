/*
 * Checks that setting up MainActivity creates the Flutter engine and the shared GoBackend, and
 * that each call reaches the right channel handler.
 */
package com.dravevik.dravevik_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import backend.GoBackendHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsAndCreatesItsBackend() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getFlutterEngine());
        // Activity setup alone fills GoBackendHolder.goBackend; no channel call is needed.
        assertNotNull(GoBackendHolder.goBackend);
    }

    @Test
    public void channelsReachTheirHandlers() throws Exception {
        Host host = Host.start();
        assertEquals("success disconnected", host.call("vpn", "getStatus", null));
        // The browser channel has no getStatus method, and an unregistered channel also answers
        // notImplemented.
        assertEquals("notImplemented", host.call("browser", "getStatus", null));
        assertEquals("notImplemented", host.call("nosuchchannel", "getStatus", null));
    }
}
