/*
 * Records the application instance, its context and its start time in companion fields when the
 * process starts, then clears two SharedPreferences pages and starts Firebase. The companion also
 * holds nullable Boolean flags that start as null, and a helper that logs long strings in pieces.
 * restart relaunches MainActivity, either through a given Activity or by scheduling an alarm and
 * ending the process.
 */
package com.quabelio.android.lazarus.imt.core

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.multidex.MultiDexApplication
import com.quabelio.android.lazarus.imt.messages.MessageHandler
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.quabelio.android.lazarus.imt.ui.MainActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics

class ApplicationController : MultiDexApplication() {
    companion object {

        var context: Context? = null
        lateinit var instance: ApplicationController
            private set
        var launchMillis : Long = 0
            private set

        var multiuserDisable : Boolean? = null
        var isAdminRemovable: Boolean? = null
        var secureAccessDisable: Boolean? = null
        var hardResetDisable: Boolean? = null
        var lazarusKillDisable: Boolean? = null


        /**
         * Logs in chunks of 1000 characters. A 2500-character string gives times 2 and the chunks
         * [0,1000), [1000,2000) and [2000,2500). A length that is an exact multiple, such as 2000,
         * ends with an empty chunk.
         */
        fun longd(TAG:String, veryLongString:String) {
            val maxLogSize = 1000
            val times = veryLongString.length / maxLogSize
            for (i in 0..times) {
                val start = i * maxLogSize
                var end = (i + 1) * maxLogSize
                end = if (end > veryLongString.length) veryLongString.length else end
                Log.d(TAG, veryLongString.substring(start, end))
            }
        }
    }

    fun restart(activity: Activity? = null) {
        Log.d("APPCTRL", "restart")
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("origin", "restart")
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if(activity != null){
            activity?.startActivity(intent)
        }else {
            // Without an Activity, the alarm fires 100 ms later on the wall clock and starts
            // MainActivity after System.exit has ended this process. CANCEL_CURRENT drops any
            // earlier PendingIntent with request code 123456, and the bracket assignment calls
            // AlarmManager.set(type, time, intent).
            val mPendingIntentId = 123456
            val mPendingIntent = PendingIntent.getActivity(
                this,
                mPendingIntentId,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            val mgr = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            mgr[AlarmManager.RTC, System.currentTimeMillis() + 100] = mPendingIntent
            System.exit(0)
        }
    }

    override fun onTerminate() {
        ProfileManager.getInstance().onDestroy()
        MessageHandler.getInstance().onDestroy()
        super.onTerminate()
    }

    override fun onCreate() {
        super.onCreate()
        // instance and context are assigned before any other call, so code running after this
        // point can read them.
        instance = this
        launchMillis = System.currentTimeMillis()
        context = this
        // These two pages are emptied on every process start, so their contents last only as long
        // as one process.
        SharedPreferencesManager.erasePage(SharedPreferencesManager.Page.APPUNINSTALL)
        SharedPreferencesManager.erasePage(SharedPreferencesManager.Page.APPOPENLIST)
        Log.d("packageName", instance.packageName)
        FirebaseAnalytics.getInstance(this)
        FirebaseCrashlytics
            .getInstance()
            .setCustomKey("double_key", 1.0)

    }







}
