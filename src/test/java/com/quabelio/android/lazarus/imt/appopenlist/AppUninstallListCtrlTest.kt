/*
 * Tests how AppUninstallListCtrl turns a portal's uninstall list into Knox uninstall blocks, and
 * how it lifts them again. setUp resets shared statics first, then assigns each static the test
 * relies on, so no state leaks between tests. It also turns on the licence, installs two packages
 * and pre-blocks x.b. The check test makes a round trip through a local portal and then switches
 * the controller off. The badStoredList test sets no profile and shows how unreadable stored text
 * is handled.
 */
package com.quabelio.android.lazarus.imt.appopenlist

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.quabelio.android.lazarus.imt.core.SharedPreferencesManager
import com.quabelio.android.lazarus.imt.idleUntil
import com.quabelio.android.lazarus.imt.profiles.Profile
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.quabelio.android.lazarus.imt.resetStatics
import com.quabelio.android.lazarus.imt.startPortal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.knox.KnoxDevice

@RunWith(RobolectricTestRunner::class)
class AppUninstallListCtrlTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        resetStatics()
        // Starting from an empty remembered list means the disabled path in check() has nothing
        // left over from an earlier test; badStoredList then overwrites it.
        AppUninstallListCtrl.current = mutableListOf()
        KnoxDevice.setLicenseActive(true)
        for (p in listOf("x.a", "x.b")) shadowOf(app.packageManager).installPackage(
            PackageInfo().apply { packageName = p; applicationInfo = ApplicationInfo().apply { packageName = p } })
        // Because x.b starts blocked while no list names it, a result of exactly {"x.a"} proves
        // that check() also removes stale blocks.
        KnoxDevice.setUninstallBlocked("x.b", true)
        AppUninstallListCtrl.enabled = true
    }

    // Enabled: the portal's list is blocked from uninstall (never this app), the others not; disabled: the last list is freed.
    @Test fun check() {
        // The list names x.a and this app's own package; the expected set {"x.a"} shows that the
        // own package is dropped.
        val (s, url) = startPortal("""{"users":{"u":"p"},"uninstall":["x.a","${app.packageName}"]}""")
        ProfileManager.getInstance().setProfile(Profile(url, "u", "p"))
        AppUninstallListCtrl.check(app)
        // The enabled path finishes asynchronously, so idleUntil polls until the set matches;
        // assertTrue fails if it never does.
        assertTrue(idleUntil { KnoxDevice.uninstallBlockedApps() == setOf("x.a") })
        s.stop()
        AppUninstallListCtrl.enabled = false
        // With no idling before the next assertion, the disabled path must lift every block inside
        // check() itself.
        AppUninstallListCtrl.check(app)
        assertEquals(setOf<String>(), KnoxDevice.uninstallBlockedApps())
    }

    // Stored text that is not JSON becomes "{}" and the last list is applied again.
    @Test fun badStoredList() {
        AppUninstallListCtrl.current = mutableListOf("x.a")
        // Stored text that cannot be parsed as JSON.
        SharedPreferencesManager.setUninstallDisabledList("oops")
        AppUninstallListCtrl.check(app)
        assertEquals("{}", SharedPreferencesManager.getUninstallDisabledList())
        // x.a is blocked from the remembered list, and x.b's pre-block is gone.
        assertEquals(setOf("x.a"), KnoxDevice.uninstallBlockedApps())
    }
}
