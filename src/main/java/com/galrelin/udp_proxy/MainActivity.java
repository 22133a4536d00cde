package com.galrelin.udp_proxy;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Relays the latest UDP packet received on port 23333. It uses one of two modes: three fixed
 * target addresses, or every address in a start-to-end range. The click handler for range mode
 * refuses to start it while fixed mode is on.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The same port is bound locally for receiving and is also used as the destination port of
     * every forwarded packet.
     */
    final private static int sendPort = 23333;
    private static ArrayList addresses = new ArrayList();

    private static volatile DatagramSocket socket = null;
    private static InetAddress mAddress;
    private static String IP = "255.255.255.255";
    private static final int INTERNET_CODE = 123;
    private EditText UI_Target1IP;
    private EditText UI_Target2IP;
    private EditText UI_Target3IP;
    private View mainView;
    private View broadcastView;
    private View aboutView;





    /**
     * Shown when port 23333 cannot be bound. The only button closes the activity.
     */
    public void portBindFailed(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage("请先退出游戏房间！").setIcon(R.mipmap.ic_launcher).setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).create().show();

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case INTERNET_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示").setMessage("获取网络权限成功！").setIcon(R.mipmap.ic_launcher).create().show();

                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示").setMessage("获取网络权限失败！").setIcon(R.mipmap.ic_launcher).create().show();
                }
                return;
            }
            default:super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }
    }
    String permissions[]={Manifest.permission.INTERNET};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // finish() only schedules the close, so the rest of onCreate still runs for a non-root
        // instance.
        if (!isTaskRoot()){
            finish();
        }
        // The request code must match the case handled in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,permissions,INTERNET_CODE);
        super.onCreate(savedInstanceState);

        // All three pages are inflated once and later swapped with setContentView, so text typed
        // into their fields survives page switches.
        mainView = getLayoutInflater().inflate(R.layout.activity_main, null);
        broadcastView=getLayoutInflater().inflate(R.layout.broadcast_layout, null);
        aboutView=getLayoutInflater().inflate(R.layout.about_layout, null);

        setContentView(mainView);

        mTextMessage = findViewById(R.id.message);

        UI_Start_Button = findViewById(R.id.button2);
        UI_Target1IP = findViewById(R.id.editText2);
        UI_Target2IP=findViewById(R.id.editText3);
        UI_Target3IP=findViewById(R.id.editText4);
        UI_Start_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI_Start_Button_Onclick();
            }
        });
        // Keeps the most recent packet arriving on the game port
        receivingThread = new Thread(){
            @Override
            public void run() {
                while(true) { try {
                    // A new buffer is used each time, large enough for any datagram. Only the
                    // received bytes are stored.
                    byte[] receive = new byte[65535];
                    DatagramPacket receivePacket = new DatagramPacket(receive, receive.length);
                    // Blocks until a datagram arrives. If the forwarding thread has closed the
                    // socket, this throws, the error is printed and the loop tries again.
                    socket.receive(receivePacket);
                    receivedPacket = Arrays.copyOf(receivePacket.getData(), receivePacket.getLength());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                }
            }
        };
        try {
            // Bound before the receiving thread starts, so its first receive uses this socket.
            socket= new DatagramSocket(sendPort) ;
        } catch (SocketException e) {
            e.printStackTrace();
            portBindFailed();
        }


        receivingThread.start();

        broadcastingThread = new Thread() {

            @Override
            public void run() {
                System.out.println(4);
                while(true) {

                    // Fixed-target mode is checked first, and the continue below skips the range
                    // check in the same pass.
                    if (broadcasting&&receivedPacket!=null) {
                        System.out.println(3);
                        try {
                            System.out.println(1);
                            System.out.println(2);
                            // Release the port while forwarding, then bind it again
                            socket .close();
                            try {
                                for (int i = 0; i < 3; i++) {
                                    // Reads indexes 0 to 2 of addresses, which broadcastPackets fills.
                                    DatagramPacket sendPacket = new DatagramPacket(receivedPacket, receivedPacket.length, (InetAddress) addresses.get(i), sendPort);

                                    // Each send uses its own socket on an ephemeral local port, so
                                    // 23333 is only ever held by the receiving socket.
                                    DatagramSocket ds = new DatagramSocket();
                                    try {
                                        ds.send(sendPacket);
                                    } finally {
                                        ds.close();
                                    }

                                }
                            } finally {
                                // Bound again even when a send failed.
                                try {
                                    socket= new DatagramSocket(sendPort) ;
                                } catch (SocketException e) {
                                    e.printStackTrace();
                                    portBindFailed();
                                }
                            }
                            // Clearing the packet makes the next forward wait for a new arrival.
                            // The sleep limits this mode to at most one forward per second.
                            receivedPacket = null;
                            try{Thread.sleep(1000 );}catch(Exception e){e.printStackTrace();}

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                        continue;
                    }
                    if (isBroadcasting&&receivedPacket!=null) {
                        System.out.println(3);
                        try {
                            System.out.println(1);
                            System.out.println(2);

                            // Send the packet to every address in the configured range, taken as
                            // 32-bit numbers, until range mode is stopped
                            long start = ips[0] << 24 | ips[1] << 16 | ips[2] << 8 | ips[3];
                            long end = endips[0] << 24 | endips[1] << 16 | endips[2] << 8 | endips[3];
                            for (Long ip1 = ips[0]; ip1 <= endips[0] && isBroadcasting; ip1++) {
                                for (long ip = Math.max(ip1 << 24, start); ip <= Math.min(ip1 << 24 | 0xFFFFFF, end) && isBroadcasting; ip++) {

                                    InetAddress newAdd = InetAddress.getByName(ip1.toString() + "." + (ip >> 16 & 255) + "." + (ip >> 8 & 255) + "." + (ip & 255));
                                    DatagramPacket sendPacket = new DatagramPacket(receivedPacket, (receivedPacket).length, newAdd, sendPort);

                                    DatagramSocket ds = new DatagramSocket();
                                    try {
                                        ds.send(sendPacket);
                                    } finally {
                                        ds.close();
                                    }

                                }
                                // Pauses 3 seconds after each value of the first octet.
                                try{Thread.sleep(3000 );}catch(Exception e){e.printStackTrace();}

                            }

                            // Cleared only after the whole range has been sent, or range mode was stopped.
                            receivedPacket = null;

                        } catch (Exception e) {
                            e.printStackTrace();

                        }
                    }
                }
            }

        } ;
        broadcastingThread.start();

    }




    /**
     * Toggles fixed-target mode. The button text names the action the next press will take.
     */
    private void UI_Start_Button_Onclick(){
        if(broadcasting) {
            UI_Start_Button.setText(R.string.UI_Start);

            stopBroadcasting();
            System.out.println("HelloWorld");
        }
        else {
            UI_Start_Button.setText(R.string.UI_Stop);
            broadcastPackets();

        }
    }

    private void UI_StartBroadcast_Button_Onclick(){
        String ip,endip;
        if(isBroadcasting) {
            isBroadcasting = false;
            UI_StartBroadcast_Button.setText(R.string.UI_Start);
        }
        else {
            if(broadcasting){
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示").setMessage("无法与指定IP功能同时启用！").setIcon(R.mipmap.ic_launcher).create().show();

            }else {
                ip=UI_StartIP.getText().toString();
                endip=UI_EndIP.getText().toString();
                int position1,position2,position3,endPosition1,endPosition2,endPosition3;
                // The address must contain at least three dots. With fewer, position3 or
                // endPosition3 is -1 and the input is rejected below.
                position1=ip.indexOf(".");
                position2=ip.indexOf(".",position1+1);
                position3=ip.indexOf(".",position2+1);
                endPosition1=endip.indexOf(".");
                endPosition2=endip.indexOf(".",endPosition1+1);
                endPosition3=endip.indexOf(".",endPosition2+1);
                if((position3==-1)||(endPosition3==-1)){
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示").setMessage("请正确填写开始地址以及结束地址！").setIcon(R.mipmap.ic_launcher).create().show();
                }
                else{
                    try {
                        ips[0]=Long.parseLong(ip.substring(0,position1));
                        ips[1]=Long.parseLong(ip.substring(position1+1,position2));
                        ips[2]=Long.parseLong(ip.substring(position2+1,position3));
                        ips[3]=Long.parseLong(ip.substring(position3+1));
                        endips[0]=Long.parseLong(endip.substring(0,endPosition1));
                        endips[1]=Long.parseLong(endip.substring(endPosition1+1,endPosition2));
                        endips[2]=Long.parseLong(endip.substring(endPosition2+1,endPosition3));
                        endips[3]=Long.parseLong(endip.substring(endPosition3+1));
                    } catch (NumberFormatException e) {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("提示").setMessage("请正确填写开始地址以及结束地址！").setIcon(R.mipmap.ic_launcher).create().show();
                        return;
                    }
                    // Every octet of both addresses must be within 0–255.
                    for(int i=0;i<=3;i++){
                        if((ips[i]<0)||(ips[i]>255)||(endips[i]<0)||(endips[i]>255)){
                            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("提示").setMessage("请正确填写开始地址以及结束地址！").setIcon(R.mipmap.ic_launcher).create().show();
                            return;
                        }
                    }
                    System.out.println(ips[0]);
                    System.out.println(ips[1]);
                    System.out.println(ips[2]);
                    System.out.println(ips[3]);
                    if((endips[0]<<24|endips[1]<<16|endips[2]<<8|endips[3])<(ips[0]<<24|ips[1]<<16|ips[2]<<8|ips[3])){
                        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("提示").setMessage("结束地址无法小于开始地址！").setIcon(R.mipmap.ic_launcher).create().show();
                        return;
                    }
                    isBroadcasting=true;
                    UI_StartBroadcast_Button.setText(R.string.UI_Stop);
                }
            }

        }
    }


    /**
     * Sets the mode flag once the three target fields are resolved. If any resolution fails, the
     * mode stays off, the button shows the start action again and a dialog says so.
     */
    private void broadcastPackets() {
        try {
            // A new list replaces the old one, so earlier targets never carry over.
            addresses = new ArrayList();
            addresses.add(InetAddress.getByName(UI_Target1IP.getText().toString()));
            addresses.add(InetAddress.getByName(UI_Target2IP.getText().toString()));
            addresses.add(InetAddress.getByName(UI_Target3IP.getText().toString()));
            broadcasting = true;
            // Holds the first target on its own, resolved a second time.
            mAddress = InetAddress.getByName(UI_Target1IP.getText().toString());
            System.out.println(mAddress);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            UI_Start_Button.setText(R.string.UI_Start);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示").setMessage("请正确填写目标地址！").setIcon(R.mipmap.ic_launcher).create().show();
        }
    }

    private void stopBroadcasting() {
        broadcasting = false;
    }

    private volatile boolean broadcasting = false;
    private volatile boolean isBroadcasting=false;
    private Thread broadcastingThread;
    private Thread receivingThread;
    private Long ips[]=new Long[4];
    private Long endips[]=new Long[4];
    private volatile byte[] receivedPacket = new byte[512];
    private Button UI_StartBroadcast_Button;
    private EditText UI_StartIP;
    private EditText UI_EndIP;
    private Button UI_Start_Button;
    private TextView mTextMessage;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.navigation, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.navigation_home:
                // Page 1's views were wired in onCreate, so only the content view is swapped here.
                setContentView(mainView);
                break;
            case R.id.navigation_dashboard:
                loadBroadcastLayout();
                break;
            case R.id.navigation_notifications:
                setContentView(aboutView);
                // The About page's button is looked up and given a listener on every visit.
                findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDetailButton();
                    }
                });
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    public void updateDetailButton(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示").setMessage(R.string.UI_Update_Detail).setIcon(R.mipmap.ic_launcher).create().show();
    }

    public void loadBroadcastLayout(){
        setContentView(broadcastView);
        // These are the same view objects on every visit, because broadcastView was inflated once. The lookup
        // and listener are simply repeated.
        UI_StartBroadcast_Button = findViewById(R.id.button33);
        UI_StartIP = findViewById(R.id.editText);
        UI_EndIP = findViewById(R.id.editText5);
        UI_StartBroadcast_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UI_StartBroadcast_Button_Onclick();
            }
        });
    }

    private long mPressedTime = 0;
    @Override
    public void onBackPressed() {
        long mNowTime = System.currentTimeMillis();
        // Exits only on a second back press within 2000 ms. The first press shows a hint.
        if((mNowTime - mPressedTime) > 2000){
            Toast.makeText(MainActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            mPressedTime = mNowTime;
        }
        else{
            finish();
            // Ends the process, which also stops the two endless worker threads.
            System.exit(0);

        }
    }

}
