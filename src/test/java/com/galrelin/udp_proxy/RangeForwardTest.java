package com.galrelin.udp_proxy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs in a JVM of its own, so that this launch holds port 23333. */
@RunWith(RobolectricTestRunner.class)
public class RangeForwardTest {

    @Test
    public void forwardsAnArrivalToEveryAddressOfTheRange() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.navigation_dashboard);
        ((EditText) activity.findViewById(R.id.editText)).setText("127.0.0.2");
        ((EditText) activity.findViewById(R.id.editText5)).setText("127.0.0.4");
        try (Capture capture = new Capture()) {
            activity.findViewById(R.id.button33).performClick();
            // The zeroed packet goes out at once, and the packet is cleared 3 s later.
            Thread.sleep(4000);
            Capture.send("range");
            for (String target : new String[] {"127.0.0.2", "127.0.0.3", "127.0.0.4"}) {
                assertTrue(target, capture.forwarded(target, "range", 5000));
            }
        }
    }
}
