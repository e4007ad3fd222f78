package com.quabelio.android.lazarus.imt.knox

import android.content.Context
import android.util.Log
import com.quabelio.android.lazarus.imt.core.SharedPreferencesManager
import standin.knox.KnoxDevice

/**
 * The app's gate to the Knox device policy. Without an active Knox licence the device refuses
 * every call with a SecurityException, which is logged and changes nothing.
 */
object KnoxManager {

    private val DEBUG_TAG = "KnoxManager"

    fun enableDisableAppUsage(enable: Boolean, packageName: String) {
        policy("enableDisableAppUsage", "$packageName: $enable") {
            KnoxDevice.setApplicationEnabled(packageName, enable)
        }
    }

    /**
     * enable=true allows uninstalling each listed app, false blocks it.
     */
    fun enableDisableAppsUninstall(enable: Boolean, packages: List<String>) {
        policy("enableDisableAppsUninstall", "$enable: $packages") {
            // Each package is set on its own. The first refused call ends the loop, and the
            // packages before it stay changed.
            packages.forEach { KnoxDevice.setUninstallBlocked(it, !enable) }
        }
    }

    fun setProcessesKillable(killable: Boolean, packages: List<String>) {
        policy("setProcessesKillable", "$killable: $packages") {
            packages.forEach { KnoxDevice.setProcessKillable(it, killable) }
        }
    }

    fun setPAC(url: String) {
        policy("setPAC", url) { KnoxDevice.setProxyPac(url) }
    }

    fun installApk(context: Context, path: String) {
        policy("installApk", path) { KnoxDevice.installPackage(path) }
    }

    /**
     * Called with the status of the licence status broadcast; only "success" counts as active.
     */
    fun onLicenseActivation(result: String) {
        Log.d("$DEBUG_TAG.onLicenseActivation", result)
        // Any other status, including a failure code, stores the licence as inactive.
        SharedPreferencesManager.setElmActive(result == "success")
    }

    /**
     * Only SecurityException is caught. Any other exception from call() reaches the caller.
     */
    private inline fun policy(name: String, args: String, call: () -> Unit) {
        Log.d("$DEBUG_TAG.$name", "start: $args")
        try {
            call()
        } catch (e: SecurityException) {
            Log.d("$DEBUG_TAG.$name", "SecurityException: $e")
        }
    }
}
