/*
 * Receives license status broadcasts, clears the pending ELM request flag, logs the status extras
 * and passes the status string to KnoxManager.onLicenseActivation.
 */
package com.quabelio.android.lazarus.imt.knox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.quabelio.android.lazarus.imt.core.SharedPreferencesManager

class SampleLicenseReceiver : BroadcastReceiver() {
    private val DEBUG_TAG = "KnoxManager"

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(DEBUG_TAG, "onReceive")

        val action = intent.action

        if (action == null || action != "edm.intent.action.license.status") {
            return
        }

        // The asking flag is cleared before the extras are read, so it resets even when the status
        // extra is missing.
        SharedPreferencesManager.setElmAsking(false)

        val result = intent.getStringExtra("edm.intent.extra.license.status")

        val ERROR_CODE = 1

        Log.d("=====",
                "====ELM License Activation: " + intent.getStringExtra("edm.intent.extra.license.status")
                        + ", Error Code = " + intent.getIntExtra("edm.intent.extra.license.errorcode", ERROR_CODE)
                        + ", Extra Result Type = " + intent.getIntExtra("edm.intent.extra.license.result_type", 1)
        )

        // The status extra must be present, or !! throws NullPointerException.
        KnoxManager.onLicenseActivation(result!!)

    }
}
