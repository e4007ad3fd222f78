/*
 * Tests Knox-backed behaviour: licence status broadcasts updating stored flags, the
 * AppOpenListCtrl black list becoming disabled apps, AppUninstallListCtrl blocks, and two debug
 * commands that set the proxy PAC and the protected processes. The portal helper starts a local
 * portal holding the given lists plus the user u/p, installs the named packages, signs a profile
 * in and runs the body. It always stops the server, even when an assertion throws.
 */
package com.quabelio.android.lazarus.imt.knox

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper.getMainLooper
import com.quabelio.android.lazarus.imt.appopenlist.AppOpenListCtrl
import com.quabelio.android.lazarus.imt.appopenlist.AppUninstallListCtrl
import com.quabelio.android.lazarus.imt.core.SharedPreferencesManager as Prefs
import com.quabelio.android.lazarus.imt.debug.GoodPac
import com.quabelio.android.lazarus.imt.debug.KnoxKillableFalse
import com.quabelio.android.lazarus.imt.idleUntil
import com.quabelio.android.lazarus.imt.profiles.Profile
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.quabelio.android.lazarus.imt.resetStatics
import com.quabelio.android.lazarus.imt.startPortal
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.knox.KnoxDevice

@RunWith(RobolectricTestRunner::class)
class KnoxTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before fun setUp() = resetStatics()

    // signs in to a portal with these lists and installs the apps
    private fun <T> portal(lists: String, vararg apps: String, body: () -> T): T {
        // The lists are spliced in as raw JSON members after "users", so each caller passes valid
        // member text.
        val (srv, url) = startPortal("""{"users":{"u":"p"},$lists}""")
        apps.forEach { p -> shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = p; applicationInfo = ApplicationInfo().apply { packageName = p } }) }
        ProfileManager.getInstance().setProfile(Profile(url, "u", "p"))
        try { return body() } finally { srv.stop() }
    }

    // licence status broadcast: "success" activates and clears asking, "fail" deactivates
    @Test fun licence() {
        // "success" runs first, then "fail", so the flag is shown both being set and being
        // cleared.
        for (s in listOf("success", "fail")) {
            // Asking is set to true each round, so both statuses are shown to clear it.
            Prefs.setElmAsking(true)
            app.sendBroadcast(Intent("edm.intent.action.license.status").putExtra("edm.intent.extra.license.status", s))
            shadowOf(getMainLooper()).idle()
            assertEquals(s == "success", Prefs.isElmActive())
            assertFalse(Prefs.isElmAsking())
        }
    }

    // BLACK: no licence changes nothing; licence disables the list less neverDisable / own app (plus always-disabled), enables the rest
    @Test fun blackList() = portal(""""blacklist":["bad.app","de.blinkt.openvpn","${app.packageName}"]""",
            "bad.app", "ok.app", "de.blinkt.openvpn") {
        AppOpenListCtrl.mode = AppOpenListCtrl.Mode.BLACK
        for (lic in listOf(false, true)) {
            KnoxDevice.setLicenseActive(lic)
            // With the licence on, ok.app starts disabled; its absence from the result shows
            // check() re-enables unlisted apps.
            if (lic) KnoxDevice.setApplicationEnabled("ok.app", false)
            // Stored text without an "apps" key lets idleUntil wait for a fresh fetch, which
            // stores the list under "apps".
            Prefs.setBlackList("{\"s\":1}")
            AppOpenListCtrl.check(app)
            assertTrue(idleUntil { Prefs.getBlackList()!!.contains("apps") })
            // Licensed, only bad.app and an always-disabled package that is not in the list end up
            // disabled; the other two listed packages stay enabled. Unlicensed, nothing is
            // disabled.
            assertEquals(if (lic) setOf("bad.app", "com.sec.android.app.kidshome") else setOf(), KnoxDevice.disabledApps())
        }
    }

    // uninstall list blocks the listed apps and allows the rest, switched off allows all; debug PAC / unkillable
    @Test fun uninstallAndDebug() = portal(""""uninstall":["bad.app"]""", "bad.app", "ok.app") {
        KnoxDevice.setLicenseActive(true)
        // ok.app is pre-blocked, so a result of exactly {"bad.app"} shows that unlisted apps are
        // unblocked.
        KnoxDevice.setUninstallBlocked("ok.app", true)
        AppUninstallListCtrl.current = mutableListOf()
        AppUninstallListCtrl.enabled = true
        AppUninstallListCtrl.check(app)
        // The enabled path is asynchronous; the disabled path below is asserted with no wait.
        assertTrue(idleUntil { KnoxDevice.uninstallBlockedApps() == setOf("bad.app") })
        AppUninstallListCtrl.enabled = false
        AppUninstallListCtrl.check(app)
        assertEquals(setOf<String>(), KnoxDevice.uninstallBlockedApps())
        // Called directly through call(); the asserts below show one sets the proxy PAC and the
        // other adds this app to the protected processes.
        GoodPac().call()
        KnoxKillableFalse().call()
        assertEquals("https://demo.proxy-config.example/pac", KnoxDevice.proxyPac())
        assertEquals(setOf(app.packageName), KnoxDevice.protectedProcesses())
    }
}
