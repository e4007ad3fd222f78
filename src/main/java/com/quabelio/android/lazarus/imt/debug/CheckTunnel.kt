/*
 * Debug command that asks the API to check the tunnel for the current profile and logs the
 * outcome.
 */
package com.quabelio.android.lazarus.imt.debug

import android.app.Activity
import android.util.Log
import com.quabelio.android.lazarus.imt.core.API
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.hulab.debugkit.DebugFunction

class CheckTunnel(private val activity: Activity): DebugFunction("CheckTunnel") {
    override fun call(): String {
        API.with(activity).checkTunnel(ProfileManager.getInstance().getProfile()) { _, response ->
            val isLazarus = response?.contains("lazarus", true) ?: false
            Log.d("DEBUG", "checkTunnel | valid: ${!isLazarus}")
        }
        // Returns at once, before the callback has run.
        return "ckecking tunnel"
    }
}
