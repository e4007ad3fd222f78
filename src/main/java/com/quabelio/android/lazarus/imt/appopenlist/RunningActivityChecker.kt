/*
 * Watches which app is in the foreground and, while listening, opens an override screen through
 * DeviceUtils when that app breaks the active profile's rules. A single instance, made by get,
 * starts a poll in its constructor; startListening and stopListening only flip the flag the poll
 * reads. Each tick resolves the foreground package, then tests it against secure-settings mode,
 * secure mode, the VPN-down rule and the AppOpenListCtrl black or white list, in that order. The
 * secure-mode and VPN-down overrides end the tick, while the settings override lets the list check
 * run too.
 */
package com.quabelio.android.lazarus.imt.appopenlist

import android.app.ActivityManager
import android.app.usage.UsageStats
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.quabelio.android.lazarus.imt.core.SharedPreferencesManager
import com.quabelio.android.lazarus.imt.core.device.DeviceUtils
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class RunningActivityChecker private constructor(private val context: Context) {

    private val disableAppsWhenVpnDown = listOf(
        "com.android.chrome",
        "com.sec.android.app.sbrowser",
        "org.mozilla.firefox",
        "com.google.android.youtube",
        "com.google.android.googlequicksearchbox"
    )

    private val settings = listOf("com.android.settings")
    /**
     * Set from outside; it only has an effect when the tunnelHideApps preference is also true.
     */
    var vpnDown = false

    private val am: ActivityManager
    private var disposable: Disposable? = null
    private var listening = false

    /**
     * Picks the source by API level: the top running task before Lollipop, usage stats from
     * Lollipop on.
     */
    private val mostRecentPackage: App?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mostRecentPackageLollipopAndAbove else mostRecentPackageOld

    private val mostRecentPackageOld: App
        get() {
            // Requests only one task, the top one.
            val info = am.getRunningTasks(1)[0]
            val packageName = info.topActivity!!.packageName
            return App(packageName)
        }

    private val mostRecentPackageLollipopAndAbove: App?
        get() {
            var mostRecentApp: App? = null
            var mostRecentTime: Long = 0
            var foreground: UsageStats? = null

            // Keeps the entry with the largest lastTimeUsed; with a at 100 and b at 250 the result
            // is b. The comparison is strict, so the first of equal times wins and entries at 0
            // are never chosen; with no entries the result is null and the tick returns early.
            for (stats in DeviceUtils.getUsageStats(context)) {
                if (stats.lastTimeUsed > mostRecentTime) {
                    mostRecentTime = stats.lastTimeUsed
                    foreground = stats
                }
            }

            if (foreground != null) {
                mostRecentApp = App(foreground.packageName)
            }

            return mostRecentApp
        }

    private inner class App(internal var packageName: String) {

        internal var appName: String

        init {
            // Resolved once when the App is built; empty when the package is not found.
            this.appName = getAppNameFromPkgName(context, packageName)
        }

    }

    init {

        am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        Log.d("OVERRIDE", "init")
        // Polls every 600 ms on the computation scheduler and handles each tick on the main
        // thread. Ticks keep arriving while not listening, but they are ignored. An exception in
        // one tick is logged, and the next tick runs as usual.
        disposable = Observable.interval(600, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ i ->
                    if (listening) try {
                        // A missing profile or foreground app ends the tick without any override.
                        val profile = ProfileManager.getInstance().profile ?: return@subscribe
                        val app = mostRecentPackage ?: return@subscribe

                        Log.d("OVERRIDE-start", app.packageName)
                        // Listening is read again after the package lookup, so a stop in the
                        // meantime skips this tick.
                        if (!listening) return@subscribe

                        // No return after this override, so the list checks below can still fire
                        // for the settings app.
                        if (profile.isSecuresettingsMode && settings.contains(app.packageName)) {
                            DeviceUtils.startMainActivityOverride(context, "override normal",
                                    app.appName, app.packageName)
                        }

                        if (profile.isSecureMode) {
                            if (app.packageName == "com.android.packageinstaller" ||
                                    app.packageName == "com.google.android.packageinstaller" ||
                                    app.packageName == "com.android.vending" ||  /*Google play Store*/
                                    app.packageName == "com.google.android.vending" /*Google play Store*/) {
                                Log.d("OVERRIDE-secure", app.packageName)
                                DeviceUtils.startMainActivityOverride(context, "override normal",
                                        app.appName, app.packageName)
                                return@subscribe
                            }
                        }

                        // Both conditions must hold; vpnDown alone does nothing.
                        if (vpnDown && SharedPreferencesManager.getTunnelHideApps()) {
                            Log.w("OVERRIDE-secure", "VPN is down && should apply because tunnelHideApps==true")
                            if (AppOpenListCtrl.disableAppsWhenVpnDown.contains(app.packageName)) {
                                Log.d("OVERRIDE-vpndown", app.packageName)
                                DeviceUtils.startMainActivityOverride(context, "override vpn down", app.appName, app.packageName)
                                return@subscribe
                            }
                        }

                        // BLACK overrides listed packages and WHITE overrides unlisted ones; both
                        // exempt the two package installers and
                        // com.quabelio.android.lazarus.second, and any other mode does nothing.
                        when (AppOpenListCtrl.mode) {
                            AppOpenListCtrl.Mode.BLACK -> if (AppOpenListCtrl.current.contains(app.packageName) &&
                                    app.packageName != "com.android.packageinstaller" &&
                                    app.packageName != "com.google.android.packageinstaller" &&
                                    app.packageName != "com.quabelio.android.lazarus.second") {

                                Log.d("OVERRIDE-blacklist", app.packageName)
                                DeviceUtils.startMainActivityOverride(context, "override blacklist",
                                        app.appName, app.packageName)
                            }
                            AppOpenListCtrl.Mode.WHITE -> if (!AppOpenListCtrl.current.contains(app.packageName) &&
                                    app.packageName != "com.android.packageinstaller" &&
                                    app.packageName != "com.google.android.packageinstaller" &&
                                    app.packageName != "com.quabelio.android.lazarus.second") {

                                Log.d("OVERRIDE-whitelist", app.packageName)
                                DeviceUtils.startMainActivityOverride(context, "override whitelist",
                                        app.appName, app.packageName)
                            }
                            else -> {}
                        }
                    } catch (e: Exception) {
                        Log.e("OVERRIDE", "tick failed", e)
                    }
                }) { }
    }

    fun startListening() {
        listening = true
    }

    fun stopListening() {
        listening = false
    }

    companion object {

        var instance: RunningActivityChecker? = null

        /**
         * Creates the instance on first call and keeps that context for its lifetime; contexts
         * passed to later calls are ignored.
         */
        fun get(ctx: Context): RunningActivityChecker {
            if (instance == null) instance = RunningActivityChecker(ctx)
            return instance as RunningActivityChecker
        }

        /**
         * Returns the app label, or an empty string after printing the stack trace when the
         * package is not found.
         */
        fun getAppNameFromPkgName(context: Context, packageName: String): String {
            val packageManager = context.packageManager

            try {
                val info = packageManager.getApplicationInfo(packageName,
                        PackageManager.GET_META_DATA)
                return packageManager.getApplicationLabel(info).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return ""
        }
    }
}
