/*
 * Debug command that hands KnoxManager.setPAC a fixed PAC address; GoodPac passes a different
 * address.
 */
package com.quabelio.android.lazarus.imt.debug

import com.quabelio.android.lazarus.imt.knox.KnoxManager
import com.hulab.debugkit.DebugFunction

class BadPac: DebugFunction("BadPAC") {
    override fun call(): String {
        KnoxManager.setPAC("https://demo.proxy-config.example/pacext")
        return "set PAC no disable navigation"
    }
}
