/*
 * Checks that launching MainActivity requests the INTERNET permission with request code 123 and
 * binds UDP port 23333.
 */
package com.galrelin.udp_proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import java.net.BindException;
import java.net.DatagramSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** Runs in a JVM of its own, so that this launch is the one that binds port 23333. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test(expected = BindException.class)
    public void launchAsksForInternetAndHoldsPort() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(123, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.INTERNET}, request.requestedPermissions);
        // Binding the port here must throw the BindException the test expects. If the bind
        // succeeded, the socket is closed and the test fails because no exception was thrown.
        new DatagramSocket(23333).close();
    }
}
