/*
 * Runs the add-lock flow. When the launching intent carries a non-empty SSID and password, it
 * starts a ToLinkWifiConfig scan, and the listener callbacks move a NodeProgress through steps 0
 * to 3. After discovery it broadcasts a UDP message once a second. When the device's binding reply
 * arrives, it is split apart and sent to the server through bindDevice. Every outcome, failure or
 * success, ends in sendErrorBroadcast, which broadcasts the text and finishes the activity. A
 * delayed message on configHandler acts as a 60-second timeout, and a successful bind or onDestroy
 * removes it.
 */
package com.lorleto.smartlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;

import com.fenmeria.widgetlibrary.NodeProgress;
import com.lorleto.smartlock.R;
import com.lorleto.smartlock.Utils.NetworkUtil;
import com.lorleto.smartlock.bean.UserInfo;
import com.lorleto.smartlock.core.CacheManager;
import com.lorleto.smartlock.task.OperationSet;
import com.lorleto.smartlock.task.ResponseTask;
import com.lorleto.smartlock.wifi.IWifiConfigListener;
import com.lorleto.smartlock.wifi.SystemArgument;
import com.lorleto.smartlock.wifi.ToLinkWifiConfig;
import com.lorleto.smartlock.wifi.WifiUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class AddDevice extends BaseActivity implements IWifiConfigListener {

    private static final String TAG = AddDevice.class.getSimpleName();

    /**
     * Keys for the intent extras that onCreate reads; a caller must put both SSID and PWD for
     * anything to start.
     */
    public static final String SSID = "ssid";
    public static final String PWD = "password";
    public static final String TYPE = "type";
    private NodeProgress nodeProgress;
    private ToLinkWifiConfig config;
    /**
     * Whatever message reaches handleMessage ends the flow as a failure. onCreate posts what=1
     * with a delay as the timeout. The UDP runnable is posted to this same handler, but posted
     * runnables run directly and never reach handleMessage.
     */
    private Handler configHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            sendErrorBroadcast(getString(R.string.add_device_failed));
        }
    };
    /**
     * The repeating UDP task, kept in a field so that sendUserInfo can remove it with
     * removeCallbacks.
     */
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        nodeProgress = (NodeProgress) findViewById(R.id.nodeProgress);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.manya.add.device.send.info");
        intentFilter.addAction("com.manya.add.device.success");
        // This receiver must stay paired with the unregisterReceiver in onDestroy.
        registerReceiver(broadcastReceiver, intentFilter);
        String ssid = getIntent().getStringExtra(SSID);
        String password = getIntent().getStringExtra(PWD);
        int type = getIntent().getIntExtra(TYPE, 0);
        // If either extra is empty, no config object, scan or timeout is created, so config stays
        // null. onDestroy and the bind callback check for that null.
        if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(password)) {
            config = new ToLinkWifiConfig(this, type);
            config.addListeners(this);
            config.scanDevice(ssid, password);
            // 60 * 1000 = 60000 ms; if nothing removes what=1 first, configHandler reports
            // add_device_failed.
            configHandler.sendEmptyMessageDelayed(1, 60 * 1000);
            setFinishOnTouchOutside(false);
        }
    }

    @Override
    protected void onDestroy() {
        if (config != null) {
            config.exit();
        }
        unregisterReceiver(broadcastReceiver);
        // Cancels the pending timeout so that it cannot broadcast a failure after the activity is
        // gone.
        configHandler.removeMessages(1);
        super.onDestroy();
    }

    @Override
    public void onConfigFailed() {
        sendErrorBroadcast(getString(R.string.config_wifi_failed));
    }

    @Override
    public void onConfigSuccess() {
        // Progress nodes advance in this order: 0 when Wi-Fi is configured, 1 when the device is
        // discovered, 2 when binding info arrives, 3 when the bind succeeds.
        nodeProgress.setNode(0);
    }

    @Override
    public void onDiscoverFailed() {
        sendErrorBroadcast(getString(R.string.discover_device_failed));
    }

    @Override
    public void onDiscoverSuccess() {
        nodeProgress.setNode(1);
        // The lock is found: tell it so, and it answers with its binding info.
        sendUserInfo();
    }

    @Override
    public void onDeviceBinding(final String msg) {
        // The reply is '#'-separated, and field 3 is '&'-separated. For example,
        // "a#b#c#v0&v1&v2&v3&v4&v5&v6&v7" gives cmd.length 4 and info.length 8. With 2 or 3 fields
        // the progress reaches node 2 but no bind is sent, and shorter info is ignored.
        String[] cmd = msg.split("#");
        Log.e("config", "info length :" + cmd.length);
        if (cmd.length > 1) {
            nodeProgress.setNode(2);
            if (cmd.length >= 4) {
                String[] info = cmd[3].split("&");
                if (info.length >= 8) {
                    UserInfo user = CacheManager.getInstance().getUserInfo();

                    // Fields info[2] through info[6] go through Integer.valueOf, so a non-numeric
                    // value throws NumberFormatException. Fields 3 to 6 are also passed as "v"
                    // plus the raw text; for example, info[4]="12" gives 12 and "v12".
                    executorTaskNoDialog(OperationSet.Device.bindDevice(info[1], info[0], user.getUserId(), Integer.valueOf(info[2]),
                            Integer.valueOf(info[4]), "v" + info[4], Integer.valueOf(info[3]), "v" + info[3], Integer.valueOf(info[5]), "v" + info[5],
                            info[7], Integer.valueOf(info[6]), "v" + info[6], new ResponseTask.ResponseCallbackIml() {
                        @Override
                        public boolean onSuccessed(String obj) {
                            // onDeviceBindSuccess sets node 3 and broadcasts success, which
                            // finishes the activity. The steps after it stop the config object and
                            // cancel the timeout.
                            AddDevice.this.onDeviceBindSuccess();
                            if (config != null) {
                                config.exit();
                            }
                            configHandler.removeMessages(1);
                            return true;
                        }

                        @Override
                        public boolean onFailed(int errorId) {
                            // Error 104 maps to the already-bound message; every other code gets
                            // the generic binding-failed text.
                            if (errorId == 104) {
                                sendErrorBroadcast(getString(R.string.device_repeat_bind));
                            } else {
                                sendErrorBroadcast("绑定失败");
                            }

                            AddDevice.this.finish();
                            return true;
                        }
                    }));
                }
            }
        }
    }

    @Override
    public void onDeviceBindSuccess() {
        nodeProgress.setNode(3);
        sendErrorBroadcast(getString(R.string.add_device_success));
    }

    @Override
    public void onDeviceBinded() {
        sendErrorBroadcast(getString(R.string.add_device_binded));
    }

    @Override
    public void onError() {
        sendErrorBroadcast(getString(R.string.add_device_failed));
    }

    /**
     * Despite its name, this also carries success texts. Each call broadcasts the text under one
     * fixed action with extra "error", then finishes. It runs through runOnUiThread, so finish and
     * the broadcast happen on the UI thread whichever thread the callback came from.
     */
    private void sendErrorBroadcast(final String errorTxt) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction("com.manya.smart.config.error");
                intent.putExtra("error", errorTxt);
                sendBroadcast(intent);
                finish();
            }
        });
    }

    /**
     * Of the two registered actions, only the success action is acted on: it marks node 3 and
     * closes the screen. The send.info action does nothing here.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "com.manya.add.device.success") {
                nodeProgress.setNode(3);
                finish();
            }
        }
    };

    /**
     * Sends the discovery-success payload by UDP broadcast: the first send comes 1 s after this
     * call, then one every second. NetworkUtil.index is a shared static counter. Starting from 0,
     * the runs raise it to 1 through 9, and the run that reaches 9 resets it and stops, which
     * makes nine packets.
     */
    public void sendUserInfo() {
        runnable = new Runnable() {
            @Override
            public void run() {
                Log.e("getLength", "发送" + NetworkUtil.index);
                StringBuffer sbBuffer = new StringBuffer();
                sbBuffer.append(SystemArgument.getInstance().DISCOVERSUCCESS);
                NetworkUtil.index++;
                DatagramSocket socket = null;
                try {
                    // The socket is created unbound so that setReuseAddress can take effect before
                    // binding local port 30002. Without it, rebinding the same port each second
                    // could fail.
                    socket = new DatagramSocket(null);
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(30002));
                    InetAddress address = null;
                    // The destination is the broadcast address that WifiUtil reports for the
                    // current network, on port 6000.
                    address = InetAddress.getByName(WifiUtil.getBroadcaseIp(AddDevice.this));
                    byte[] buf = sbBuffer.toString().getBytes();
                    DatagramPacket packet = new DatagramPacket(buf, buf.length, address, 6000);
                    socket.send(packet);
                    Log.e(TAG, "udp send:" + sbBuffer.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
                Log.e(TAG, "udp send:" + sbBuffer.toString());
                // The next run is posted before the counter check, so that removeCallbacks below
                // can cancel it on the final run.
                configHandler.postDelayed(this, 1000);
                if (NetworkUtil.index > 8) {
                    NetworkUtil.index = 0;
                    configHandler.removeCallbacks(runnable);
                }
            }
        };
        configHandler.postDelayed(runnable, 1000);
    }
}
