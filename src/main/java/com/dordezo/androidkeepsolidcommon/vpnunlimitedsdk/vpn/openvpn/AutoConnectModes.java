/*
 * Maps the integer auto-connect mode codes 0 to 4 to display labels.
 */
package com.dordezo.androidkeepsolidcommon.vpnunlimitedsdk.vpn.openvpn;

public class AutoConnectModes {


    public static String modeLabel(int mode) {
        switch (mode) {
            case 0:
                return "Always";
            case 1:
                return "On WiFi";
            case 2:
                return "On unprotected WiFi";
            case 3:
                return "Off";
            case 4:
                return "Mobile";
            // Any other code, including negatives, yields an empty string rather than throwing.
            default:
                return "";
        }
    }

}
