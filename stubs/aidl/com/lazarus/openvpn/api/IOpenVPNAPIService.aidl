// Stand-in: the part of the OpenVPN app's remote API that VPNService calls (another app on the device).
package com.lazarus.openvpn.api;

import android.content.Intent;
import com.lazarus.openvpn.api.IOpenVPNStatusCallback;

interface IOpenVPNAPIService {
    void startVPN(String inlineConfig);
    Intent prepare(String packageName);
    void disconnect();
    void registerStatusCallback(IOpenVPNStatusCallback cb);
}
