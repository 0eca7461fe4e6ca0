// Stand-in for the Wi-Fi module of a new lock during Wi-Fi setup (the lock's side of the app's
// ToLinkWifiConfig / AddDevice UDP exchange). Answers on loopback only.
package standin.cloud;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * One lock waiting to be set up, on UDP port 6000 (0.0.0.0, so the app's broadcast to
 * 127.255.255.255 reaches it; packets not from loopback are dropped). Messages are "marker#field#...":
 * SMARTCONFIG#ssid#pwd#type (ssid and pwd Base64) -> CONFIGOK; then DISCOVER -> DEVICEHELLO#serial;
 * then DISCOVERSUCCESS -> DEVICEINFO#serial#type#name&serial&type&firmware&app&hard&soft&ssid, sent
 * once to the address the search came from; then it waits for a new setup.
 */
public class LockWifiPeer {

    public static final int PORT = 6000;
    private static final int FIRMWARE_VERSION = 3;
    private static final int APP_VERSION = 2;
    private static final int HARD_VERSION = 1;
    private static final int SOFT_VERSION = 4;

    private final String serial;
    private final String name;
    private final int type;
    private DatagramSocket socket;
    private String ssid;
    private SocketAddress app;

    /** type: 101003001, or 101 for a lock whose super admin then picks the lock type. */
    public LockWifiPeer(String serial, String name, int type) {
        this.serial = serial;
        this.name = name;
        this.type = type;
    }

    public synchronized void start() throws IOException {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("0.0.0.0", PORT));
        final DatagramSocket s = socket;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[1024];
                while (!s.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        s.receive(p);
                        if (p.getAddress().isLoopbackAddress()) {
                            answer(s, new String(p.getData(), 0, p.getLength(), "UTF-8"), p.getSocketAddress());
                        }
                    } catch (IOException e) {
                        // closed by stop(), or one bad packet
                    }
                }
            }
        }, "LockWifiPeer");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private void answer(DatagramSocket s, String msg, SocketAddress from) throws IOException {
        String[] f = msg.split("#");
        if ("SMARTCONFIG".equals(f[0]) && f.length >= 3) {
            ssid = decode(f[1]);
            send(s, "CONFIGOK", from);
        } else if ("DISCOVER".equals(f[0]) && ssid != null) {
            app = from;
            send(s, "DEVICEHELLO#" + serial, from);
        } else if ("DISCOVERSUCCESS".equals(f[0]) && ssid != null && app != null) {
            send(s, "DEVICEINFO#" + serial + "#" + type + "#" + name + "&" + serial + "&" + type + "&" + FIRMWARE_VERSION
                    + "&" + APP_VERSION + "&" + HARD_VERSION + "&" + SOFT_VERSION + "&" + ssid, app);
            ssid = null;
            app = null;
        }
    }

    private static void send(DatagramSocket s, String text, SocketAddress to) throws IOException {
        byte[] b = text.getBytes("UTF-8");
        s.send(new DatagramPacket(b, b.length, to));
    }

    private static String decode(String text) {
        try {
            return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }
}
