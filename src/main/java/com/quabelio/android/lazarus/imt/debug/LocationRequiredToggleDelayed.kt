/*
 * Debug command that waits ten seconds and then flips the location-required flag on the shared
 * message, applying it through MessageHandler.
 */
package com.quabelio.android.lazarus.imt.debug

import android.app.Activity
import android.util.Log
import com.quabelio.android.lazarus.imt.debug.DebugKitController.Companion.baseMessage
import com.quabelio.android.lazarus.imt.messages.MessageHandler
import com.hulab.debugkit.DebugFunction
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class LocationRequiredToggleDelayed(private val activity: Activity): DebugFunction("10s-loc-req") {
    override fun call(): String {
        // Both the timer subscription and the callback run on the main thread, so handleStatus is
        // called there.
        Observable.timer(10000, TimeUnit.MILLISECONDS)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                Log.d("loc-req", "timer ran out")
                baseMessage.isLocationRequired = !baseMessage.isLocationRequired
                MessageHandler.instance.handleStatus(activity, baseMessage)
            }
        // The flag is read before the timer fires, so the text gives the value after the flip; for
        // example, false now reports true.
        return "location required: ${!baseMessage.isLocationRequired} on 10 seconds"
    }
}
