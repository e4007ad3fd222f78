/*
 * Debug command that flips the device-admin flag on the shared baseMessage and replays the full
 * message through MessageHandler.
 */
package com.quabelio.android.lazarus.imt.debug

import android.app.Activity
import com.quabelio.android.lazarus.imt.debug.DebugKitController.Companion.baseMessage
import com.quabelio.android.lazarus.imt.messages.MessageHandler
import com.hulab.debugkit.DebugFunction

class AdminModeToggle(private val activity: Activity): DebugFunction("admin-mod") {
    override fun call(): String {
        baseMessage.isDeviceAdmin = !baseMessage.isDeviceAdmin
        // Because the message is shared, fields set by earlier debug commands are sent again here
        // too.
        MessageHandler.instance.handleStatus(activity, baseMessage)
        return "device admin mode: ${baseMessage.isDeviceAdmin}"
    }
}
