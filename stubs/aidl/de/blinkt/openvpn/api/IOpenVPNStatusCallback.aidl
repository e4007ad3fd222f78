// Stand-in: the OpenVPN app's status callback, as VPNService implements it.
package de.blinkt.openvpn.api;

oneway interface IOpenVPNStatusCallback {
    void newStatus(String uuid, String state, String message, String level);
}
