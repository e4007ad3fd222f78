/*
 * Keeps the packages whose uninstall state is pushed to Knox in sync with a JSON list stored in
 * shared preferences. check can first refresh that stored list from the server for the current
 * profile, and update then parses it into current and applies it; update also runs once when the
 * object is first touched.
 */
package com.quabelio.android.lazarus.imt.appopenlist

import android.content.Context
import android.util.Log
import com.quabelio.android.lazarus.imt.core.API
import com.quabelio.android.lazarus.imt.core.ApplicationController
import com.quabelio.android.lazarus.imt.core.SharedPreferencesManager
import com.quabelio.android.lazarus.imt.core.device.DeviceUtils
import com.quabelio.android.lazarus.imt.core.extensions.toJson
import com.quabelio.android.lazarus.imt.knox.KnoxManager
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import org.json.JSONException
import org.json.JSONObject

object AppUninstallListCtrl {

    val DEBUG_TAG: String = javaClass.simpleName

    var enabled: Boolean
        get() = SharedPreferencesManager.getAppUninstallListEnabled()
        set(value) {
            SharedPreferencesManager.setAppUninstallListEnabled(value)
        }

    /**
     * Package names read from the stored JSON "apps" array; replaced only when that key is
     * present, otherwise the previous contents stay.
     */
    var current: MutableList<String> = mutableListOf()

    init {
        update()
    }

    fun check(context: Context) {
        if (enabled) {
            API.with(context).getUninstallList(ProfileManager.getInstance().profile) { _, list ->
                list?.let { SharedPreferencesManager.setUninstallDisabledList(it.toString()) }
                // Runs even when the server returns null, so the previously stored list is applied
                // again.
                update()
            }
        } else update()
    }

    private fun update() {
        if (enabled) {
            try {
                val json = JSONObject(SharedPreferencesManager.getUninstallDisabledList())
                if (json.has("apps")) {
                    val array = json.getJSONArray("apps")
                    current = (0 until array.length())
                        .map { array.get(it) }
                        .map { it as String }
                        .toMutableList()
                }
            } catch (e: JSONException) {
                // On malformed JSON the stored value is reset to an empty object and current keeps
                // its old contents, which are still applied below.
                SharedPreferencesManager.setUninstallDisabledList("{}")
            }

            Log.d("$DEBUG_TAG.update", "appUnistallListCtrl | Mode: ${AppOpenListCtrl.mode.name} | List: ${current.toJson()}")

            val currentInstalled = DeviceUtils.getInstalledPackageNames(ApplicationController.instance)
            // Example: installed [a, b, self] and current [a] give disableList [b, self]; after
            // the removals below, Knox gets false for [a] and true for [b]. The own package is
            // removed only after this filter, so it must be taken out of disableList as well.
            val disableList = currentInstalled.filterNot { current.contains(it) }.toMutableList()

            currentInstalled.remove(ApplicationController.instance.packageName)
            disableList.remove(ApplicationController.instance.packageName)
            current.remove(ApplicationController.instance.packageName)

            KnoxManager.enableDisableAppsUninstall(false, current)
            KnoxManager.enableDisableAppsUninstall(true, disableList)
        } else {
            current.remove(ApplicationController.instance.packageName)
            KnoxManager.enableDisableAppsUninstall(true, current)
        }
    }

}
