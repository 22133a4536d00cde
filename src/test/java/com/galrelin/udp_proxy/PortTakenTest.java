/*
 * Holds port 23333 with its own socket before launching MainActivity, so the launch cannot bind
 * it. It then checks that the resulting dialog appears and that the dialog's positive button
 * finishes the activity. The socket is closed when the try block ends.
 */
package com.galrelin.udp_proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Runs in a JVM of its own, so that port 23333 is taken by this test before the launch. */
@RunWith(RobolectricTestRunner.class)
public class PortTakenTest {

    @Test
    public void takenPortShowsDialogWhoseButtonFinishes() throws Exception {
        try (DatagramSocket game = new DatagramSocket(23333)) {
            // With no socket the receiving thread prints an error on every pass.
            System.setErr(new PrintStream(OutputStream.nullOutputStream()));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            TextView message = dialog.findViewById(android.R.id.message);
            assertEquals("请先退出游戏房间！", message.getText().toString());
            // The dialog alone must not end the activity before its button is pressed.
            assertFalse(activity.isFinishing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work the click queued on the main looper, so the finish it triggers takes
            // effect before it is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
    }
}
