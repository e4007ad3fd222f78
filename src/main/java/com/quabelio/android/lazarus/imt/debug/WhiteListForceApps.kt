/*
 * Debug command that flips AppOpenListCtrl.forcingEnabledApps directly, without going through
 * baseMessage or MessageHandler, and reports the new value.
 */
package com.quabelio.android.lazarus.imt.debug

import com.quabelio.android.lazarus.imt.appopenlist.AppOpenListCtrl
import com.hulab.debugkit.DebugFunction

class WhiteListForceApps(): DebugFunction("white-list-force-apps") {
    override fun call(): String {
        AppOpenListCtrl.forcingEnabledApps = !AppOpenListCtrl.forcingEnabledApps
        return "white list forcingEnabledAppsToSam: ${AppOpenListCtrl.forcingEnabledApps}"
    }
}
