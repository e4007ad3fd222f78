/*
 * Debug command that sets lazarusKillDisable to true on the shared baseMessage and applies the
 * message through MessageHandler.handleStatus.
 */
package com.quabelio.android.lazarus.imt.debug

import android.app.Activity
import com.quabelio.android.lazarus.imt.debug.DebugKitController.Companion.baseMessage
import com.quabelio.android.lazarus.imt.messages.MessageHandler
import com.hulab.debugkit.DebugFunction

class LazarusKillableTrue(private val activity: Activity): DebugFunction("LAZARUS-KILLABLE-TRUE") {
    override fun call(): String {
        // The value stays on baseMessage, so later commands that call handleStatus send it again.
        baseMessage.lazarusKillDisable = true
        MessageHandler.instance.handleStatus(activity, baseMessage)
        return "lazarus killable true by handleMessage"
    }
}
