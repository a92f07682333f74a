/*
 * String names for VPN connection states, compared against state strings by MainActivity's view
 * switch.
 */
package com.elranix.simplevpn.view;

public class ConnectionStatus {

    public final static String CONNECTED = "CONNECTED";
    public final static String NOPROCESS = "NOPROCESS";
    public final static String AUTH_FAILED = "AUTH_FAILED";
    public final static String CONNECTING = "CONNECTING";

}
