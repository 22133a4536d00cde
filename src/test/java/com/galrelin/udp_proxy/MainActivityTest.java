/*
 * Drives MainActivity's pages, dialogs and toasts under Robolectric and checks each one by the
 * text it shows. It covers the permission-result dialogs, switching pages through the options
 * menu, refusal of bad range and target input, and the first back press. A fresh activity is built
 * before every test, and dialog text is always read from the most recent dialog.
 */
package com.galrelin.udp_proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The pages and dialogs. All launches share one JVM: the first holds port 23333, and the later
 * ones show the port dialog first, which each check here looks past.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads the standard message view of the dialog shown last, so only the newest dialog's text
     * is seen.
     */
    private String latestDialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    @Test
    public void permissionResultShowsItsDialog() {
        String[] internet = {Manifest.permission.INTERNET};
        // Feeds a result for request code 123 directly, first granted and then denied, and each
        // result should raise its own dialog.
        activity.onRequestPermissionsResult(123, internet, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("获取网络权限成功！", latestDialogMessage());
        activity.onRequestPermissionsResult(123, internet, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("获取网络权限失败！", latestDialogMessage());
    }

    @Test
    public void menuItemsShowTheirPages() {
        // A PopupMenu without an anchor only supplies an empty Menu, into which the activity
        // inflates its three items.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertEquals(3, menu.size());

        // Item 1 opens the page with the range start button, item 2 opens the page whose button
        // shows the update details, and item 0 returns to the fixed-target page.
        shadowOf(activity).clickMenuItem(menu.getItem(1).getItemId());
        assertNotNull(activity.findViewById(R.id.button33));
        shadowOf(activity).clickMenuItem(menu.getItem(2).getItemId());
        activity.findViewById(R.id.button).performClick();
        assertEquals(activity.getString(R.string.UI_Update_Detail), latestDialogMessage());
        shadowOf(activity).clickMenuItem(menu.getItem(0).getItemId());
        assertNotNull(activity.findViewById(R.id.button2));
    }

    @Test
    public void rangeStartRefusesBadInput() {
        shadowOf(activity).clickMenuItem(R.id.navigation_dashboard);
        Button start = activity.findViewById(R.id.button33);
        // The refused cases, in turn, are empty fields, an octet of 256, a non-numeric octet, and
        // an end address below the start.
        assertRefused(start, "", "", "请正确填写开始地址以及结束地址！");
        assertRefused(start, "127.0.0.2", "127.0.0.256", "请正确填写开始地址以及结束地址！");
        assertRefused(start, "127.0.0.x", "127.0.0.4", "请正确填写开始地址以及结束地址！");
        assertRefused(start, "127.0.1.2", "127.0.0.100", "结束地址无法小于开始地址！");

        // Empty target fields resolve to this machine.
        shadowOf(activity).clickMenuItem(R.id.navigation_home);
        // Starting fixed forwarding with every target field empty succeeds, so the range start
        // below is refused only because the two cannot run together.
        activity.findViewById(R.id.button2).performClick();
        shadowOf(activity).clickMenuItem(R.id.navigation_dashboard);
        assertRefused(start, "127.0.0.2", "127.0.0.4", "无法与指定IP功能同时启用！");
    }

    @Test
    public void fixedStartRefusesMistypedTarget() {
        ((EditText) activity.findViewById(R.id.editText3)).setText("127,0,0,3");
        Button start = activity.findViewById(R.id.button2);
        start.performClick();
        assertEquals("请正确填写目标地址！", latestDialogMessage());
        assertEquals(activity.getString(R.string.UI_Start), start.getText().toString());
    }

    /**
     * Fills both range fields, clicks start, and checks the refusal message and that the button
     * still reads Start, which means nothing began.
     */
    private void assertRefused(Button start, String from, String to, String message) {
        ((EditText) activity.findViewById(R.id.editText)).setText(from);
        ((EditText) activity.findViewById(R.id.editText5)).setText(to);
        start.performClick();
        assertEquals(message, latestDialogMessage());
        assertEquals(activity.getString(R.string.UI_Start), start.getText().toString());
    }

    @Test
    public void firstBackShowsHintAndStays() {
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
