/*
 * Models a JSON command message, with each property bound to a wire key through Gson's
 * SerializedName on its backing field, and turns itself back into JSON on printing. Most flags
 * default to false, but device-admin-mode and adminremovable default to true. The timing and
 * tunnel-check values default to what SharedPreferencesManager returns at construction time, so a
 * message built without them carries the stored settings.
 */
package com.quabelio.android.lazarus.imt.messages

import com.quabelio.android.lazarus.imt.core.SharedPreferencesManager
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also generates a no-argument constructor.
 * Gson can use it, which lets keys missing from the JSON keep these defaults instead of becoming
 * zero or null. Of all the properties, only multiuserDisable is a val, so it cannot be reassigned
 * after construction.
 */
class ResponseMessage(
        @field:SerializedName("active-mode")var isActiveMode: Boolean = false,
        @field:SerializedName("action") var action: String? = null,
        @field:SerializedName("control") var control: String? = null,
        @field:SerializedName("secure-mode") var isSecureMode: Boolean = false, //Enable secure access mode
        @field:SerializedName("securesettings-mode") var isSecuresettingsMode: Boolean = false,
        @field:SerializedName("device-admin-mode") var isDeviceAdmin: Boolean = true, //Enable device manager
        @field:SerializedName("location-required")var isLocationRequired: Boolean = false,
        @field:SerializedName("app-whitelist") var isWhitelist: Boolean = false,
        @field:SerializedName("app-blacklist") var isBlackList: Boolean = false,
        @field:SerializedName("app-securelist") var secureListEnabled: Boolean = false,
        @field:SerializedName("url") var url: String? = null,
        @field:SerializedName("message") var message: String? = null,
        @field:SerializedName("OVPNLazarus") var ovpnLazarus: Boolean? = null,
        @field:SerializedName("app") var app: String? = null,
        @field:SerializedName("singleapp") var singleapp: String = "",
        @field:SerializedName("wipe-device") var isWipeDevice: Boolean = false,
        @field:SerializedName("proxypac") var proxypac: Boolean = false, //Establish if there is a proxypac configured
        @field:SerializedName("proxypacurl") var proxypacurl: String?= null, //Establish proxypac url
        @field:SerializedName("multiuser-disable") val multiuserDisable:Boolean = false,
        @field:SerializedName("adminremovable") var isAdminRemovable: Boolean = true, // Is the endpoint admin removable
        @field:SerializedName("secureaccessdisable") var secureAccessDisable: Boolean = false, // Disable secure access button
        @field:SerializedName("hardresetdisable") var hardResetDisable: Boolean = false, // Disable hardreset button
        @field:SerializedName("lazaruskilldisable") var lazarusKillDisable: Boolean = false, // Disable lazaruskill button
        @field:SerializedName("nextControl") var nextControl: Long =  SharedPreferencesManager.getNextControl(),
        @field:SerializedName("nextScreenshot") var nextScreenshot: Long = SharedPreferencesManager.getNextScreenshot(),
        @field:SerializedName("tunnelCheckAttemps") var tunnelCheckAttemps : Int =  SharedPreferencesManager.getNumberOfChecks(), // No tunnel screen verification attempts
        @field:SerializedName("tunnelCheckAllowedIncidences") var tunnelCheckAllowedIncidences : Int =  SharedPreferencesManager.getAllowedInvalids(), // No tunnel screen allowed errors
        @field:SerializedName("tunnelhideapps-mode") var tunnelHideApps :Boolean = SharedPreferencesManager.getTunnelHideApps(),
        @field:SerializedName("konami-code") var konamiCode : ArrayList<String> = arrayListOf("U","U","D","D","L","R","L","R","B","A","P")
) {

    // The output uses the SerializedName keys, such as "active-mode", rather than the Kotlin
    // property names, so it matches the incoming format.
    override fun toString(): String {
        // A new Gson instance is built on every call. With Gson's default settings, null
        // properties such as url or ovpnLazarus are left out of the output.
        return Gson().toJson(this)
    }


}
