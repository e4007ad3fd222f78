/*
 * Debug command that tells KnoxManager this app's process may not be killed, calling Knox directly
 * rather than going through MessageHandler.
 */
package com.quabelio.android.lazarus.imt.debug

import com.quabelio.android.lazarus.imt.core.ApplicationController
import com.quabelio.android.lazarus.imt.knox.KnoxManager
import com.hulab.debugkit.DebugFunction

class KnoxKillableFalse: DebugFunction("KNOX-LAZARUS-KILLABLE-FALSE") {
    override fun call(): String {
        KnoxManager.setProcessesKillable(false,
            listOf(ApplicationController.instance.applicationContext.packageName))
        return "lazarus killable false by knox"
    }
}
