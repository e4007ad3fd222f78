/*
 * Drives MainActivity under Robolectric. One test writes a value into each list page, reruns the
 * application's onCreate to see the value erased, and then checks that a launch without a profile
 * shows the form. The other test serves a stub portal and types a wrong and then a right password
 * into the form. Before each test, shared statics are reset and RxJava's computation work goes to
 * a TestScheduler that neither test advances, so timed work never fires.
 */
package com.quabelio.android.lazarus.imt.ui

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.quabelio.android.lazarus.imt.R
import com.quabelio.android.lazarus.imt.core.SharedPreferencesManager
import com.quabelio.android.lazarus.imt.core.SharedPreferencesManager.Page
import com.quabelio.android.lazarus.imt.idleUntil
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.quabelio.android.lazarus.imt.resetStatics
import com.quabelio.android.lazarus.imt.service.VPNService
import com.quabelio.android.lazarus.imt.startPortal
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lists = listOf(Page.APPOPENLIST, Page.APPUNINSTALL)

    @Before
    fun setUp() {
        resetStatics()
        // RunningActivityChecker's interval stays on this scheduler, so no timer outlives the test.
        RxJavaPlugins.setComputationSchedulerHandler { TestScheduler() }
    }

    // The app's start erases its list pages; with no profile MainActivity shows the form and starts no VPN.
    @Test
    fun startWithoutProfile() {
        // The key is written first so that the later assertNull proves onCreate erased it, not
        // that it was never there.
        lists.forEach { SharedPreferencesManager.saveBoolean("k", true, it) }
        // onCreate is called by hand because Robolectric created the application before setUp and
        // this test wrote the values.
        app.onCreate()
        lists.forEach { assertNull(SharedPreferencesManager.getBoolean("k", page = it)) }
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(View.VISIBLE, c.get().requireViewById<View>(R.id.form).visibility)
        // peek leaves the queue as it is; null means no service start of any kind was requested.
        assertNull(shadowOf(app).peekNextStartedService())
        c.destroy()
    }

    // A wrong password stays on the form with the failure text; the right one saves the profile and starts VPNService.
    @Test
    fun signIn() {
        val (portal, url) = startPortal("""{"users":{"u":"p"},"status":{}}""")
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = c.get()
        val msg = a.requireViewById<TextView>(R.id.message)
        val portalUrl = "http://demo.mdm-portal.example:" + url.substringAfterLast(':')
        // Each call refills all three fields before clicking, so the second attempt replaces the
        // bad password.
        fun type(pass: String) {
            mapOf(R.id.portal to portalUrl, R.id.user to "u", R.id.password to pass)
                .forEach { (id, s) -> a.requireViewById<EditText>(id).setText(s) }
            a.requireViewById<View>(R.id.sign_in).performClick()
        }
        try {
            type("bad")
            // The portal answers asynchronously, so the test first waits for any message text and
            // only then checks its exact value.
            assertTrue(idleUntil { msg.text.isNotEmpty() })
            assertEquals(a.getString(R.string.sign_in_failed), msg.text.toString())
            assertNull(ProfileManager.getInstance().profile)
            assertNull(shadowOf(app).peekNextStartedService())
            type("p")
            assertTrue(idleUntil { ProfileManager.getInstance().profile != null })
            val p = ProfileManager.getInstance().profile
            assertEquals("u@$portalUrl", p.getKey())
            assertTrue(p.shouldBeConnected())
            assertEquals(View.GONE, a.requireViewById<View>(R.id.form).visibility)
            assertEquals(VPNService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        } finally {
            c.destroy()
            portal.stop()
        }
    }
}
