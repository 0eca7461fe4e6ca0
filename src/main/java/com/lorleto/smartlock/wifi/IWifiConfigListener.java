package com.lorleto.smartlock.wifi;

/**
 * Steps of the Wi-Fi setup of a lock, reported by ToLinkWifiConfig on the UI thread.
 */
public interface IWifiConfigListener {

    void onConfigFailed();

    void onConfigSuccess();

    void onDiscoverFailed();

    void onDiscoverSuccess();

    /**
     * The lock's binding info, "marker#serial#type#name&serial&type&firmware&app&hard&soft&ssid".
     */
    void onDeviceBinding(String msg);

    void onDeviceBindSuccess();

    /** The lock says it is bound already. */
    void onDeviceBinded();

    void onError();
}
