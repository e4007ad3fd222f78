/*
 * Puts the fixed set of debug functions into a DevToolFragment inside the activity's container
 * view. baseMessage sits in the companion, so every controller and every debug function in the
 * process shares and edits the same message until it is reassigned.
 */
package com.quabelio.android.lazarus.imt.debug

import androidx.appcompat.app.AppCompatActivity
import com.quabelio.android.lazarus.imt.messages.ResponseMessage
import com.hulab.debugkit.DevToolFragment

/**
 * Builds the debug functions and shows them in a DevToolFragment.
 */
class DebugKitController(private val activity: AppCompatActivity) {
    companion object {
        /** The status message the debug functions edit and resend. */
        var baseMessage = ResponseMessage()
    }

    fun attach(containerViewId: Int) {
        val fragment = DevToolFragment()
        // The functions must be set before the commit, because DevToolFragment reads them only
        // when it creates its view.
        fragment.setFunctions(listOf(
            ActiveModeToggle(activity), AdminModeToggle(activity), BadPac(), CheckTunnel(activity),
            ForceException(), GoodPac(), KnoxKillableFalse(), KnoxKillableTrue(),
            LazarusKillableFalse(activity), LazarusKillableTrue(activity),
            LocationRequiredToggleDelayed(activity), OpenVpnChange(activity), OpenVpnClose(),
            SecureModeTrueDelayed(activity), UrlAction(activity), WhiteListForceApps(),
            WhiteListToggle(activity)
        ))
        // replace swaps out any fragment already in the container, so a second attach does not
        // stack buttons.
        activity.supportFragmentManager.beginTransaction().replace(containerViewId, fragment).commit()
    }
}
