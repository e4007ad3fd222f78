package com.quabelio.android.lazarus.imt.debug

import android.app.Activity
import com.quabelio.android.lazarus.imt.debug.DebugKitController.Companion.baseMessage
import com.quabelio.android.lazarus.imt.messages.MessageHandler
import com.hulab.debugkit.DebugFunction

class UrlAction(private val activity: Activity): DebugFunction("url") {
    override fun call(): String {
        baseMessage.action = "url"
        baseMessage.url = "www.google.com"
        MessageHandler.instance.handleStatus(activity, baseMessage)
        // Resetting action and url after handleStatus stops later commands that resend the shared
        // baseMessage from repeating the url action.
        baseMessage.action = "none"
        baseMessage.url = null
        return "www.google.com"
    }
}
