/*
 * Debug command that sets lazarusKillDisable to false on the shared baseMessage and applies it
 * through MessageHandler instead of calling Knox directly.
 */
package com.quabelio.android.lazarus.imt.debug

import android.app.Activity
import com.quabelio.android.lazarus.imt.debug.DebugKitController.Companion.baseMessage
import com.quabelio.android.lazarus.imt.messages.MessageHandler
import com.hulab.debugkit.DebugFunction

class LazarusKillableFalse(private val activity: Activity): DebugFunction("LAZARUS-KILLABLE-FALSE") {
    override fun call(): String {
        // The value is set rather than toggled, so repeated calls leave it unchanged.
        baseMessage.lazarusKillDisable = false
        MessageHandler.instance.handleStatus(activity, baseMessage)
        return "lazarus killable false by handleMessage"
    }
}
