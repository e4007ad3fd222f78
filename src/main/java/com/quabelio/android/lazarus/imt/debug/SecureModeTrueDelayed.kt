/*
 * Debug command that, after a ten-second main-thread timer, sets secure mode on the shared
 * baseMessage and applies it through MessageHandler.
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

class SecureModeTrueDelayed(private val activity: Activity): DebugFunction("10s-sec-mod-true") {
    override fun call(): String {
        Observable.timer(10000, TimeUnit.MILLISECONDS)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                Log.d("loc-req", "timer ran out")
                // The flag is set rather than toggled, so several pending timers still leave it
                // true.
                baseMessage.isSecureMode = true
                MessageHandler.instance.handleStatus(activity, baseMessage)
            }
        // Returns immediately; the change happens only when the timer fires, ten seconds later.
        return "secure mode: ${true} on 10 seconds"
    }
}
