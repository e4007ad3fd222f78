package com.quabelio.android.lazarus.imt.core.device

import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.location.LocationManagerCompat
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.quabelio.android.lazarus.imt.ui.MainActivity

object DeviceUtils {

    private val DEBUG_TAG = "DeviceUtils"

    fun startMainActivity(context: Context, origin: String) {
        Log.d("$DEBUG_TAG.startMainActivity", "origin: $origin")
        MainActivity.navigate(context, origin)
    }

    /**
     * Starts MainActivity with the name and package of the app that may not be opened, so it can
     * tell the user.
     */
    fun startMainActivityOverride(context: Context, origin: String, appName: String, packageName: String) {
        Log.d("$DEBUG_TAG.startMainActivityOverride", "origin: $origin | $packageName")
        context.startActivity(Intent(context, MainActivity::class.java)
                .putExtra("origin", origin)
                .putExtra("appName", appName)
                .putExtra("packageName", packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
    }

    fun hideKeyboard(view: View?) {
        // With no view there is no window token, so there is nothing to hide.
        if (view == null) return
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun getInstalledPackageNames(context: Context): MutableList<String> {
        // Flags 0 loads no extra metadata. The result is a new mutable list that callers may edit.
        return context.packageManager.getInstalledApplications(0).map { it.packageName }.toMutableList()
    }

    /**
     * The daily usage stats of the last 24 hours. Empty without the usage-access permission.
     */
    fun getUsageStats(context: Context): List<UsageStats> {
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        // Example: at now = 1,000,000,000 ms the window is 913,600,000 to 1,000,000,000. The ?:
        // turns a platform null into an empty list.
        return usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - DateUtils.DAY_IN_MILLIS, now) ?: emptyList()
    }

    /**
     * True when this app is an active device admin and, if the signed-in profile requires
     * location, location is on. Otherwise brings MainActivity forward with the origin and
     * returns false.
     */
    fun checkRequirements(context: Context, origin: String): Boolean {
        // With no signed-in profile, location counts as not required.
        val locationRequired = ProfileManager.getInstance().profile?.isLocationRequired == true
        val locationOn = LocationManagerCompat.isLocationEnabled(
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Device admin is always required. Location matters only when the profile asks for it.
        val ok = DeviceAdmin.isDeviceAdmin(context) && (!locationRequired || locationOn)
        Log.d("$DEBUG_TAG.checkRequirements", "origin: $origin | ok: $ok")
        if (!ok) {
            // A failed check also brings MainActivity forward, as a side effect.
            startMainActivity(context, origin)
        }
        return ok
    }
}
