/*
 * Starts fixed-target forwarding toward three loopback addresses and checks that one datagram sent
 * to the app reaches all three on port 23333. It then stops forwarding and checks that a later
 * datagram is not seen at the first target.
 */
package com.galrelin.udp_proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs in a JVM of its own, so that this launch holds port 23333. */
@RunWith(RobolectricTestRunner.class)
public class FixedForwardTest {

    private static final String[] TARGETS = {"127.0.0.2", "127.0.0.3", "127.0.0.4"};

    @Test
    public void forwardsEachArrivalToTheThreeTargetsUntilStopped() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText2)).setText(TARGETS[0]);
        ((EditText) activity.findViewById(R.id.editText3)).setText(TARGETS[1]);
        ((EditText) activity.findViewById(R.id.editText4)).setText(TARGETS[2]);
        Button start = activity.findViewById(R.id.button2);
        // The capture is opened before the click, so the forwarding that begins at once is
        // recorded.
        try (Capture capture = new Capture()) {
            start.performClick();
            assertEquals(activity.getString(R.string.UI_Stop), start.getText().toString());
            // The zeroed packet goes out at once; the port is bound again before the next arrival.
            Thread.sleep(1500);
            Capture.send("fixed");
            for (String target : TARGETS) {
                // The target is the failure message, so a miss names the address.
                assertTrue(target, capture.forwarded(target, "fixed", 5000));
            }

            start.performClick();
            assertEquals(activity.getString(R.string.UI_Start), start.getText().toString());
            Capture.send("stopped");
            // This returns false only after the whole 2 s window has passed, so this check always
            // takes 2 s.
            assertFalse(capture.forwarded(TARGETS[0], "stopped", 2000));
        }
    }
}
