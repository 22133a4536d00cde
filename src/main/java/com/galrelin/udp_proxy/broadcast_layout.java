package com.galrelin.udp_proxy;

import android.support.v7.app.AppCompatActivity;

/**
 * Declares no members. MainActivity inflates R.layout.broadcast_layout itself.
 */
public class broadcast_layout extends AppCompatActivity {
}
