package com.galrelin.udp_proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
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
            Button start = activity.findViewById(R.id.button33);
            start.performClick();
            assertEquals(activity.getString(R.string.UI_Stop), start.getText().toString());
            // The zeroed packet goes out at once, and the packet is cleared 3 s after the last send.
            assertTrue(capture.forwarded("127.0.0.4", "", 5000));
            Thread.sleep(3500);
            Capture.send("range");
            for (String target : new String[] {"127.0.0.2", "127.0.0.3", "127.0.0.4"}) {
                assertTrue(target, capture.forwarded(target, "range", 5000));
            }
        }
    }
}
