/*
 * The same four state strings as ConnectionStatus, but as instance fields.
 */
package com.elranix.simplevpn.view;

public class VpnStatus {

    public final String CONNECTED = "CONNECTED";
    public final String NOPROCESS = "NOPROCESS";
    public final String AUTH_FAILED = "AUTH_FAILED";
    public final String CONNECTING = "CONNECTING";

}
