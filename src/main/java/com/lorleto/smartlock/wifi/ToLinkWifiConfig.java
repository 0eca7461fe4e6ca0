/*
 * Drives the UDP side of a lock's Wi-Fi setup as a step machine on one worker thread. scanDevice
 * broadcasts the credentials once per receive timeout until CONFIGOK arrives. It then broadcasts
 * DISCOVER until DEVICEHELLO arrives or a timeout passes, and after that it only listens for
 * DEVICEINFO; DEVICEBINDED ends any earlier step. Each transition goes through report onto the
 * main thread, and exit() stops the worker through the shared running flag and socket.
 */
package com.lorleto.smartlock.wifi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi setup of a lock over UDP broadcast. A worker thread sends the credentials to the lock's
 * port until the lock confirms them, then searches the network until the lock says hello, then
 * waits for the lock's binding info (the lock sends it after AddDevice's DISCOVERSUCCESS). Each
 * step is reported to the listeners on the UI thread.
 */
public class ToLinkWifiConfig {

    private static final String TAG = "ToLinkWifiConfig";
    private static final int LOCK_PORT = 6000;
    private static final int LOCAL_PORT = 30001;
    /** How long a configured lock may take to show up on the network. */
    private static final long DISCOVER_TIMEOUT = 30 * 1000;

    /**
     * The values are ordered: the DEVICEBINDED check needs STEP_DONE to be the largest, and report
     * reuses them as its codes, with -1 for an I/O error.
     */
    private static final int STEP_CONFIG = 0;
    private static final int STEP_DISCOVER = 1;
    private static final int STEP_INFO = 2;
    private static final int STEP_DONE = 3;

    private Context context;
    private int type;
    private Handler handler;
    private List<IWifiConfigListener> listeners = new ArrayList<IWifiConfigListener>();
    private DatagramSocket socket;
    /**
     * Volatile because it is written on the caller's thread and read by the worker and by posted
     * reports.
     */
    private volatile boolean running;

    public ToLinkWifiConfig(Context context, int type) {
        this.context = context;
        this.type = type;
        handler = new Handler(context.getMainLooper());
    }

    public void addListeners(IWifiConfigListener listener) {
        listeners.add(listener);
    }

    public void scanDevice(final String ssid, final String password) {
        // Set before the thread starts so that its reports pass the guard in report. The ssid and
        // password are joined as they are, so the '#' fields stay apart only if neither contains
        // '#', which holds for the Base64 from WifiUtil.encodePassword.
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemArgument arg = SystemArgument.getInstance();
                InetAddress address;
                try {
                    // Created unbound because address reuse only takes effect when it is set
                    // before bind.
                    socket = new DatagramSocket(null);
                    socket.setReuseAddress(true);
                    socket.bind(new InetSocketAddress(LOCAL_PORT));
                    // A receive waits at most one second, which paces the resends below to about
                    // one per second.
                    socket.setSoTimeout(1000);
                    address = InetAddress.getByName(WifiUtil.getBroadcaseIp(context));
                } catch (Exception e) {
                    Log.e(TAG, "config start", e);
                    report(STEP_CONFIG, null);
                    return;
                }
                byte[] config = (arg.CONFIG + "#" + ssid + "#" + password + "#" + type).getBytes();
                byte[] discover = arg.DISCOVER.getBytes();
                byte[] buf = new byte[1024];
                int step = STEP_CONFIG;
                long configured = 0;
                while (running) {
                    try {
                        if (step == STEP_CONFIG) {
                            socket.send(new DatagramPacket(config, config.length, address, LOCK_PORT));
                        } else if (step == STEP_DISCOVER) {
                            // Only this step has a time limit. With CONFIGOK at time t, DISCOVER
                            // goes out about once a second until t + 30 s, then discovery is
                            // reported as failed and the worker stops.
                            if (System.currentTimeMillis() - configured > DISCOVER_TIMEOUT) {
                                report(STEP_DISCOVER, null);
                                break;
                            }
                            socket.send(new DatagramPacket(discover, discover.length, address, LOCK_PORT));
                        }
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        String msg = new String(packet.getData(), 0, packet.getLength());
                        // The marker is the text before the first '#', e.g. DEVICEHELLO. A marker
                        // that does not fit the current step is ignored.
                        String marker = msg.split("#")[0];
                        Log.e(TAG, "udp receive:" + msg);
                        if (step == STEP_CONFIG && arg.CONFIGSUCCESS.equals(marker)) {
                            step = STEP_DISCOVER;
                            configured = System.currentTimeMillis();
                            report(STEP_CONFIG, msg);
                        } else if (step == STEP_DISCOVER && arg.DEVICEHELLO.equals(marker)) {
                            step = STEP_INFO;
                            report(STEP_DISCOVER, msg);
                        } else if (step == STEP_INFO && arg.DEVICEINFO.equals(marker)) {
                            step = STEP_DONE;
                            report(STEP_INFO, msg);
                        } else if (step < STEP_DONE && arg.DEVICEBINDED.equals(marker)) {
                            step = STEP_DONE;
                            report(STEP_DONE, msg);
                        }
                    } catch (SocketTimeoutException e) {
                        // nothing this second: send again
                    } catch (IOException e) {
                        // When exit() closes the socket, receive throws while running is already
                        // false; that case ends the loop without a report.
                        if (running) {
                            Log.e(TAG, "config", e);
                            report(-1, null);
                        }
                        break;
                    }
                }
                socket.close();
            }
        }).start();
    }

    /** Stops the setup; no more reports follow. */
    public void exit() {
        // Cleared first so that the receive error caused by closing is not reported and reports
        // still queued are dropped. If the worker has no socket yet, it finds running false at its
        // loop and closes its own socket.
        running = false;
        if (socket != null) {
            socket.close();
        }
    }

    /** Hands a step to the listeners on the UI thread; msg null means the step failed. */
    private void report(final int step, final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                for (IWifiConfigListener listener : listeners) {
                    if (step == STEP_CONFIG) {
                        if (msg == null) listener.onConfigFailed(); else listener.onConfigSuccess();
                    } else if (step == STEP_DISCOVER) {
                        if (msg == null) listener.onDiscoverFailed(); else listener.onDiscoverSuccess();
                    } else if (step == STEP_INFO) {
                        // The binding info is passed on raw; this class never calls
                        // onDeviceBindSuccess.
                        listener.onDeviceBinding(msg);
                    } else if (step == STEP_DONE) {
                        listener.onDeviceBinded();
                    } else {
                        listener.onError();
                    }
                }
            }
        });
    }
}
