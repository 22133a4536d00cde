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
        String[] range = {"127.0.0.254", "127.0.0.255", "127.0.1.0", "127.0.1.1"};
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.navigation_dashboard);
        ((EditText) activity.findViewById(R.id.editText)).setText(range[0]);
        ((EditText) activity.findViewById(R.id.editText5)).setText(range[3]);
        try (Capture capture = new Capture()) {
            Button start = activity.findViewById(R.id.button33);
            start.performClick();
            assertEquals(activity.getString(R.string.UI_Stop), start.getText().toString());
            // The zeroed packet goes out at once, and the packet is cleared 3 s after the last send.
            assertTrue(capture.forwarded(range[3], new String(new byte[512]), 5000));
            Thread.sleep(3500);
            // Five characters repeated 120 times give 600 bytes, so the exact-length match in
            // Capture shows that nothing was cut to 512.
            String longerThan512 = "range".repeat(120);
            Capture.send(longerThan512);
            for (String target : range) {
                assertTrue(target, capture.forwarded(target, longerThan512, 5000));
            }
        }
    }
}
