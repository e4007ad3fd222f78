/*
 * Debug command that posts EventCloseVPN on the default EventBus for any subscriber registered
 * there.
 */
package com.quabelio.android.lazarus.imt.debug

import com.quabelio.android.lazarus.imt.events.EventCloseVPN
import com.hulab.debugkit.DebugFunction
import org.greenrobot.eventbus.EventBus

class OpenVpnClose: DebugFunction("OpenVpnClose") {
    override fun call(): String {
        EventBus.getDefault().post(EventCloseVPN())
        return "sent event to close openvpn"
    }
}
