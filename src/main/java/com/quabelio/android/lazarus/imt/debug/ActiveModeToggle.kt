/*
 * Debug command that flips the active-mode flag on the shared baseMessage, applies it, and shows
 * the resulting value.
 */
package com.quabelio.android.lazarus.imt.debug

import android.app.Activity
import com.quabelio.android.lazarus.imt.debug.DebugKitController.Companion.baseMessage
import com.quabelio.android.lazarus.imt.messages.MessageHandler
import com.hulab.debugkit.DebugFunction

class ActiveModeToggle(private val activity: Activity): DebugFunction("act-mod") {
    override fun call(): String {
        baseMessage.isActiveMode = !baseMessage.isActiveMode
        // The flag change takes effect only once the whole shared message is passed to
        // handleStatus.
        MessageHandler.instance.handleStatus(activity, baseMessage)
        return "active mode: ${baseMessage.isActiveMode}"
    }
}
