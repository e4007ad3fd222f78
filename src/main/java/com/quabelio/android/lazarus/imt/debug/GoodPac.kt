/*
 * Debug command that hands KnoxManager.setPAC the PAC address its text says enables navigation;
 * BadPac sets the other.
 */
package com.quabelio.android.lazarus.imt.debug

import com.quabelio.android.lazarus.imt.knox.KnoxManager
import com.hulab.debugkit.DebugFunction

class GoodPac: DebugFunction("GoodPAC") {
    override fun call(): String {
        KnoxManager.setPAC("https://demo.proxy-config.example/pac")
        return "set PAC to enable navigation"
    }
}
