/*
 * Debug command, the counterpart of KnoxKillableFalse, that tells KnoxManager this app's own
 * package may be killed.
 */
package com.quabelio.android.lazarus.imt.debug

import com.quabelio.android.lazarus.imt.core.ApplicationController
import com.quabelio.android.lazarus.imt.knox.KnoxManager
import com.hulab.debugkit.DebugFunction

class KnoxKillableTrue: DebugFunction("KNOX-LAZARUS-KILLABLE-TRUE") {
    override fun call(): String {
        KnoxManager.setProcessesKillable(true,
            listOf(ApplicationController.instance.applicationContext.packageName))
        return "lazarus killable true by knox"
    }
}
