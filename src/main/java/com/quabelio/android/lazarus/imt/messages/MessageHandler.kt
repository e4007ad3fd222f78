/*
 * Takes one status message from the portal and spreads its settings to where each one lives:
 * static flags, stored preferences, the signed-in profile, the app-list controllers, Knox, the
 * browser and the event bus. The JSON overload only parses and delegates. The handler itself holds
 * no state, so one shared instance serves every caller.
 */
package com.quabelio.android.lazarus.imt.messages

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.quabelio.android.lazarus.imt.appopenlist.AppOpenListCtrl
import com.quabelio.android.lazarus.imt.appopenlist.AppUninstallListCtrl
import com.quabelio.android.lazarus.imt.core.ApplicationController
import com.quabelio.android.lazarus.imt.core.SharedPreferencesManager
import com.quabelio.android.lazarus.imt.core.device.DeviceAdmin
import com.quabelio.android.lazarus.imt.events.EventHandleMessage
import com.quabelio.android.lazarus.imt.knox.KnoxManager
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.quabelio.android.lazarus.imt.service.VPNService
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.greenrobot.eventbus.EventBus

/**
 * Applies the portal's status message to the parts that hold each setting.
 */
class MessageHandler {
    companion object {
        private const val DEBUG_TAG = "MessageHandler"
        @JvmField val instance = MessageHandler()
        fun getInstance() = instance
    }

    fun handleStatus(context: Context, json: JsonObject?) {
        // A null JsonObject, or one Gson maps to null, returns without applying anything.
        handleStatus(context, Gson().fromJson(json, ResponseMessage::class.java) ?: return)
    }

    fun handleStatus(context: Context, message: ResponseMessage) {
        Log.d(DEBUG_TAG, "handleStatus: $message")
        // These flags go into ApplicationController's in-memory fields and are not persisted here.
        ApplicationController.multiuserDisable = message.multiuserDisable
        ApplicationController.isAdminRemovable = message.isAdminRemovable
        ApplicationController.secureAccessDisable = message.secureAccessDisable
        ApplicationController.hardResetDisable = message.hardResetDisable
        ApplicationController.lazarusKillDisable = message.lazarusKillDisable

        // The schedule and tunnel-check settings are stored through SharedPreferencesManager; the
        // message's own field names are passed through unchanged.
        SharedPreferencesManager.setNextControl(message.nextControl)
        SharedPreferencesManager.setNextScreenshot(message.nextScreenshot)
        SharedPreferencesManager.setNumberOfChecks(message.tunnelCheckAttemps)
        SharedPreferencesManager.setAllowedInvalids(message.tunnelCheckAllowedIncidences)
        SharedPreferencesManager.setTunnelHideApps(message.tunnelHideApps)

        // Without a signed-in profile, every profile field is skipped, but the rest of the message
        // is still applied.
        ProfileManager.getInstance().profile?.let { profile ->
            profile.isActiveMode = message.isActiveMode
            profile.isSecureMode = message.isSecureMode
            profile.isSecuresettingsMode = message.isSecuresettingsMode
            profile.isLocationRequired = message.isLocationRequired
            profile.isDeviceAdminMode = message.isDeviceAdmin
            profile.isProxyPac = message.proxypac
            profile.proxyPacUrl = message.proxypacurl
            profile.setKonamiCode(message.konamiCode)
            val lazarus = message.ovpnLazarus
            // A null ovpnLazarus leaves the profile as it is. The VPN restarts only when the value
            // really changes, so resending the same message does not bounce the tunnel.
            if (lazarus != null && lazarus != profile.isLazarus) {
                profile.isLazarus = lazarus
                VPNService.start(context, true, DEBUG_TAG)
            }
        }

        // Device admin is only checked when the message asks for it; false does not remove admin
        // here.
        if (message.isDeviceAdmin) DeviceAdmin.checkDeviceAdmin(context, DEBUG_TAG)

        // When both flags are set, whitelist wins over blacklist.
        AppOpenListCtrl.mode = when {
            message.isWhitelist -> AppOpenListCtrl.Mode.WHITE
            message.isBlackList -> AppOpenListCtrl.Mode.BLACK
            else -> AppOpenListCtrl.Mode.INACTIVE
        }
        // The mode must be set before check, which applies whichever mode is current.
        AppOpenListCtrl.check(context)
        AppUninstallListCtrl.enabled = message.secureListEnabled
        AppUninstallListCtrl.check(context)

        val pacUrl = message.proxypacurl
        // The PAC is pushed only when proxypac is on and a URL is present; turning proxypac off
        // does not clear a PAC set earlier.
        if (message.proxypac && pacUrl != null) KnoxManager.setPAC(pacUrl)

        val url = message.url
        if (message.action == "url" && url != null) {
            val uri = Uri.parse(if (Uri.parse(url).scheme == null) "http://$url" else url)
            // NEW_TASK is needed because the context may not be an activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        // The portal's text message is posted for subscribers, which MainActivity shows as a
        // toast.
        message.message?.let { EventBus.getDefault().post(EventHandleMessage(it)) }
    }

    /**
     * The handler keeps nothing between calls, so there is nothing to release.
     */
    fun onDestroy() {
        Log.d(DEBUG_TAG, "onDestroy")
    }
}
