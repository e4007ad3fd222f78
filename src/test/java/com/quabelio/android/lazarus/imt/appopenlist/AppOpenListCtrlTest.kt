package com.quabelio.android.lazarus.imt.appopenlist

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.google.gson.Gson
import com.quabelio.android.lazarus.imt.appopenlist.AppOpenListCtrl.Mode
import com.quabelio.android.lazarus.imt.core.SharedPreferencesManager
import com.quabelio.android.lazarus.imt.idleUntil
import com.quabelio.android.lazarus.imt.profiles.Profile
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.quabelio.android.lazarus.imt.resetStatics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.knox.KnoxDevice
import standin.portal.PortalServer
import java.nio.file.Files

/**
 * The expected results show KIDS disabled in every mode, even when nothing else is.
 */
private const val KIDS = "com.sec.android.app.kidshome"
private const val CHROME = "com.android.chrome"

@RunWith(RobolectricTestRunner::class)
class AppOpenListCtrlTest {
    private val app = RuntimeEnvironment.getApplication()
    private val file = Files.createTempFile("portal", ".json")
    /**
     * The portal serves whatever the temp file holds at request time, so each check can rewrite it
     * between calls.
     */
    private val server = PortalServer(file)

    @Before fun setUp() {
        resetStatics()
        KnoxDevice.setLicenseActive(true)
        // Installs x.a, x.b, com.android.settings, CHROME and KIDS in the shadow package manager,
        // so the controller has known apps to enable or disable.
        for (p in listOf("x.a", "x.b", "com.android.settings", CHROME, KIDS)) shadowOf(app.packageManager).installPackage(
            PackageInfo().apply { packageName = p; applicationInfo = ApplicationInfo().apply { packageName = p } })
        Files.writeString(file, "{}")
        ProfileManager.getInstance().setProfile(Profile("http://127.0.0.1:${server.start(0)}", "u", "p"))
        // x.b starts disabled, so each test shows whether its mode re-enables apps outside its
        // list.
        KnoxDevice.setApplicationEnabled("x.b", false)
    }

    @After fun tearDown() { server.stop(); Files.delete(file) }

    private fun check(mode: Mode, apps: List<String>) {
        val key = if (mode == Mode.WHITE) "whitelist" else "blacklist"
        // The portal answers only for user "u" with password "p", matching the profile from setUp.
        Files.writeString(file, """{"users":{"u":"p"},"$key":${Gson().toJson(apps)}}""")
        AppOpenListCtrl.mode = mode
        AppOpenListCtrl.check(app)
        val want = """{"apps":${Gson().toJson(apps)}}"""
        // The stored list is the portal reply, so waiting for it proves the request round trip
        // finished; idleUntil returns false after 10 s and fails the test.
        assertTrue(idleUntil { (if (mode == Mode.WHITE) SharedPreferencesManager.getWhiteList() else SharedPreferencesManager.getBlackList()) == want })
    }

    // BLACK disables the portal's list (never this app) and enables the others.
    @Test fun black() {
        // The app's own package is in the blacklist but is never disabled; x.b, which is not
        // listed, comes back enabled.
        check(Mode.BLACK, listOf("x.a", app.packageName))
        assertEquals(setOf(KIDS, "x.a"), KnoxDevice.disabledApps())
    }

    // INACTIVE enables every installed app but the always-disabled ones.
    @Test fun inactive() {
        // No mode is set here, so the controller runs with the mode left after resetStatics; x.b
        // comes back enabled and only KIDS stays disabled.
        AppOpenListCtrl.check(app)
        assertEquals(setOf(KIDS), KnoxDevice.disabledApps())
    }

    // WHITE under 30 entries changes nothing; at 30 it disables the others, less neverDisableApps.
    @Test fun white() {
        // 28 fillers plus x.a make 29 entries, which is below 30, so nothing changes and x.b stays
        // disabled.
        val fill = List(28) { "y.$it" }
        check(Mode.WHITE, fill + "x.a")
        assertEquals(setOf("x.b", KIDS), KnoxDevice.disabledApps())
        KnoxDevice.setApplicationEnabled("x.b", true)
        // With y.z added there are 30 entries. The unlisted x.b and CHROME are disabled, while
        // com.android.settings and the app's own package stay enabled.
        check(Mode.WHITE, fill + "x.a" + "y.z")
        assertEquals(setOf(KIDS, "x.b", CHROME), KnoxDevice.disabledApps())
    }

    // vpnDown adds the browsers to the always-disabled apps only with tunnelHideApps, and going up removes them.
    @Test fun vpnDown() {
        AppOpenListCtrl.vpnDown = true
        // With tunnelHideApps off, a drop of the VPN adds nothing, so only KIDS is disabled.
        assertEquals(setOf(KIDS), KnoxDevice.disabledApps())
        AppOpenListCtrl.vpnDown = false
        SharedPreferencesManager.setTunnelHideApps(true)
        AppOpenListCtrl.vpnDown = true
        // The browsers are disabled by package name even though only CHROME is installed.
        assertTrue(KnoxDevice.disabledApps().containsAll(listOf(CHROME, "org.mozilla.firefox", "com.google.android.youtube")))
        AppOpenListCtrl.vpnDown = false
        assertTrue(CHROME !in KnoxDevice.disabledApps())
    }

    // forcingEnabledApps swaps the fixed list in for the portal's.
    @Test fun forcing() {
        AppOpenListCtrl.forcingEnabledApps = true
        check(Mode.BLACK, listOf("x.a"))
        val d = KnoxDevice.disabledApps()
        // In forcing mode the portal's blacklist is ignored: x.a and x.b stay enabled, while
        // CHROME and com.lipinic.ping are disabled.
        assertTrue(d.containsAll(listOf(CHROME, "com.lipinic.ping")) && "x.a" !in d && "x.b" !in d)
    }
}
