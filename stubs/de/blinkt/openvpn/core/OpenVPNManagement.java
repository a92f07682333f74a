package de.blinkt.openvpn.core;

/**
 * Stand-in for the OpenVPN engine's management of a running VPN (see OpenVPNService).
 */
public interface OpenVPNManagement {
    boolean stopVPN(boolean replaceConnection);
}
