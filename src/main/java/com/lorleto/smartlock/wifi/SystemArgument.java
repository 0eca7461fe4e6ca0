package com.lorleto.smartlock.wifi;

/**
 * Markers of the UDP messages between the app and a lock during Wi-Fi setup. Fields of a message
 * follow its marker, separated by '#'.
 */
public class SystemArgument {

    private static SystemArgument instance;

    /** App -> lock (port 6000): CONFIG#ssid#password#type, ssid and password encoded. */
    public final String CONFIG = "SMARTCONFIG";
    /** Lock -> app: the credentials arrived. */
    public final String CONFIGSUCCESS = "CONFIGOK";
    /** App -> lock: who joined the network? */
    public final String DISCOVER = "DISCOVER";
    /** Lock -> app: DEVICEHELLO#serial. */
    public final String DEVICEHELLO = "DEVICEHELLO";
    /** App -> lock: the app found it and waits for its binding info. */
    public final String DISCOVERSUCCESS = "DISCOVERSUCCESS";
    /** Lock -> app: DEVICEINFO#serial#type#name&serial&type&firmware&app&hard&soft&ssid. */
    public final String DEVICEINFO = "DEVICEINFO";
    /** Lock -> app: the lock is bound already. */
    public final String DEVICEBINDED = "DEVICEBINDED";

    public static synchronized SystemArgument getInstance() {
        if (instance == null) {
            instance = new SystemArgument();
        }
        return instance;
    }
}
