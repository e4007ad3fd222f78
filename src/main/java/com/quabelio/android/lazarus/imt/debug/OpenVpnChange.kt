/*
 * Debug command that sets ovpnLazarus on the shared message to the opposite of the current
 * profile's isLazarus and applies it through MessageHandler.
 */
package com.quabelio.android.lazarus.imt.debug

import android.app.Activity
import com.quabelio.android.lazarus.imt.debug.DebugKitController.Companion.baseMessage
import com.quabelio.android.lazarus.imt.messages.MessageHandler
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.hulab.debugkit.DebugFunction

class OpenVpnChange(private val activity: Activity): DebugFunction("OpenVpnChange") {
    override fun call(): String {
        // With no profile, the elvis operator yields true, so ovpnLazarus becomes false.
        baseMessage.ovpnLazarus = !(ProfileManager.getInstance().getProfile()?.isLazarus ?: true)
        MessageHandler.instance.handleStatus(activity, baseMessage)
        // The profile is read again after handleStatus, and a missing profile reports android.
        return "vpn set to ${if (ProfileManager.getInstance().getProfile()?.isLazarus ?: false) "lazarus" else "android"}"
    }
}
