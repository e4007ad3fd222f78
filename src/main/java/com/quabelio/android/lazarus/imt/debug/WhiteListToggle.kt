/*
 * Debug command that flips the whitelist flag on the shared baseMessage and applies the whole
 * message through MessageHandler.handleStatus.
 */
package com.quabelio.android.lazarus.imt.debug

import android.app.Activity
import com.quabelio.android.lazarus.imt.debug.DebugKitController.Companion.baseMessage
import com.quabelio.android.lazarus.imt.messages.MessageHandler
import com.hulab.debugkit.DebugFunction

class WhiteListToggle(private val activity: Activity): DebugFunction("white-list") {
    override fun call(): String {
        // Each call inverts the current value, so two calls restore it.
        baseMessage.isWhitelist = !baseMessage.isWhitelist
        MessageHandler.instance.handleStatus(activity, baseMessage)
        return "white list mode: ${baseMessage.isWhitelist}"
    }
}
