package com.lorleto.smartlock.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

public class WifiUtil {

    public static boolean isNetConnected(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** ConnectivityManager.TYPE_* of the active network, -1 when there is none. */
    public static int getNetType(Context context) {
        NetworkInfo info = getNetworkInfo(context);
        return info == null ? -1 : info.getType();
    }

    /** SSID of the current Wi-Fi without the quotes Android puts around it. */
    public static String getCurrentWifiSSID(Context context) {
        String ssid = getWifiManager(context).getConnectionInfo().getSSID();
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** Base64 of the UTF-8 text: carries SSID and password without '#' or '&'. */
    public static String encodePassword(String text) {
        try {
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            return text;
        }
    }

    /** Broadcast address of the Wi-Fi network: (ip & mask) | ~mask, bytes low first. */
    public static String getBroadcaseIp(Context context) {
        DhcpInfo dhcp = getWifiManager(context).getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        return (broadcast & 0xFF) + "." + ((broadcast >> 8) & 0xFF) + "." + ((broadcast >> 16) & 0xFF) + "." + ((broadcast >> 24) & 0xFF);
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    private static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
