/*
 * Feeds JSON status replies straight into MessageHandler.instance.handleStatus and checks the
 * effects: the open-list mode, profile flags, stored settings, ApplicationController flags,
 * EventBus delivery, and started services or activities. The test object is itself an EventBus
 * subscriber that collects the messages of EventHandleMessage events in got; only appliesReply
 * registers it. Each reply is parsed with Gson before it is handed over, and setUp resets statics
 * so each test starts with no profile.
 */
package com.quabelio.android.lazarus.imt.messages

import android.content.Intent
import com.google.gson.JsonParser
import com.quabelio.android.lazarus.imt.appopenlist.AppOpenListCtrl
import com.quabelio.android.lazarus.imt.core.ApplicationController
import com.quabelio.android.lazarus.imt.core.SharedPreferencesManager
import com.quabelio.android.lazarus.imt.events.EventHandleMessage
import com.quabelio.android.lazarus.imt.profiles.Profile
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.quabelio.android.lazarus.imt.resetStatics
import com.quabelio.android.lazarus.imt.startPortal
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageHandlerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val got = mutableListOf<String>()
    @Subscribe fun on(e: EventHandleMessage) { got += e.message }

    private fun handle(json: String) = MessageHandler.instance.handleStatus(app, JsonParser.parseString(json).asJsonObject)

    @Before fun setUp() = resetStatics()

    // A status reply reaches the list mode, the profile, the stored settings, the app flags and subscribers
    @Test fun appliesReply() {
        // The portal accepts u/p and serves a white list for the profile signed in below.
        val (server, url) = startPortal("""{"users":{"u":"p"},"whitelist":["a"]}""")
        try {
            val p = ProfileManager.getInstance().setProfile(Profile(url, "u", "p"))
            // Registered before handling, so the reply's "message" field reaches got.
            EventBus.getDefault().register(this)
            handle("""{"app-whitelist":true,"secure-mode":true,"nextControl":5,"lazaruskilldisable":true,"message":"hi"}""")
            assertEquals(AppOpenListCtrl.Mode.WHITE, AppOpenListCtrl.mode)
            assertTrue(p.isSecureMode)
            assertEquals(5L, SharedPreferencesManager.getNextControl())
            assertEquals(true, ApplicationController.lazarusKillDisable)
            assertEquals(listOf("hi"), got)
        } finally { server.stop() }
    }

    // OVPNLazarus false switches a Lazarus profile and force-starts the VPN once; a repeat does nothing
    @Test fun lazarusSwitch() {
        // A new profile is a Lazarus profile, as the next line asserts.
        val p = ProfileManager.getInstance().setProfile(Profile("http://127.0.0.1:1", "u", "p"))
        assertTrue(p.isLazarus)
        handle("""{"OVPNLazarus":false}""")
        assertFalse(p.isLazarus)
        val i = shadowOf(app).nextStartedService
        // The default values passed to the extra lookups are the opposite of the expected ones, so
        // a missing extra fails the test.
        assertTrue(i.getBooleanExtra("forceUpdate", false))
        assertFalse(i.getBooleanExtra("lazarus", true))
        // The profile is already non-Lazarus, so the same reply starts no service.
        handle("""{"OVPNLazarus":false}""")
        assertNull(shadowOf(app).nextStartedService)
    }

    // The url action opens a scheme-less url in the browser as http
    @Test fun urlAction() {
        handle("""{"action":"url","url":"www.google.com"}""")
        val i = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("http://www.google.com", i.dataString)
    }

    // With no profile the stored settings still change and nothing throws
    @Test fun noProfile() {
        // No profile is set. The settings and the list mode still apply, and OVPNLazarus false
        // starts no service.
        handle("""{"nextControl":7,"tunnelCheckAttemps":9,"secure-mode":true,"OVPNLazarus":false,"app-blacklist":true}""")
        assertEquals(7L, SharedPreferencesManager.getNextControl())
        assertEquals(9, SharedPreferencesManager.getNumberOfChecks())
        assertEquals(AppOpenListCtrl.Mode.BLACK, AppOpenListCtrl.mode)
        assertNull(shadowOf(app).nextStartedService)
    }
}
