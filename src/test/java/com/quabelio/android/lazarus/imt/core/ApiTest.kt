package com.quabelio.android.lazarus.imt.core

import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.quabelio.android.lazarus.imt.appopenlist.AppOpenListCtrl
import com.quabelio.android.lazarus.imt.core.tools.Base64
import com.quabelio.android.lazarus.imt.idleUntil
import com.quabelio.android.lazarus.imt.profiles.Profile
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.quabelio.android.lazarus.imt.resetStatics
import com.quabelio.android.lazarus.imt.startPortal
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.portal.PortalServer

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var srv: PortalServer
    private lateinit var url: String

    @Before fun setUp() {
        resetStatics()
        // One portal per test: user u/p, code C, a two-app whitelist and an ovpn config that
        // vpnConfig reads back.
        val (s, u) = startPortal("""{"users":{"u":"p"},"codes":["C"],"whitelist":["a.b","c.d"],"ovpn":"client\nremote x 1194\n"}""")
        srv = s; url = u
    }

    /**
     * errors() stops the server early, so this second stop must be harmless.
     */
    @After fun tearDown() = srv.stop()

    /** Runs an async call, idles the main looper until its callback, returns (exception, result). */
    private fun <T> call(f: (FutureCallback<T>) -> Unit): Pair<Exception?, T?> {
        var out: Pair<Exception?, T?>? = null
        // out is set only by the callback, so a non-null value means the call has finished.
        f(FutureCallback { e, r -> out = e to r })
        assertTrue(idleUntil { out != null })
        return out!!
    }

    /** Right password answers true, wrong one false with no exception. */
    @Test fun checkCredentials() {
        assertEquals(null to true, call<Boolean> { Profile(url, "u", "p").checkCredentials(app, it) })
        // A wrong password is a normal false answer, not an error.
        assertEquals(null to false, call<Boolean> { Profile(url, "u", "x").checkCredentials(app, it) })
    }

    /** A known code answers the reply, an unknown one a null result with no exception. */
    @Test fun checkCodeCredentials() {
        val (e, r) = call<JsonObject> { Profile(url, code = "C").checkCodeCredentials(app, it) }
        assertNull(e)
        assertEquals("OK", r!!["control"].asString)
        // An unknown code gives null for both, unlike errors() where a failure carries an
        // exception.
        assertEquals(null to null, call<JsonObject> { Profile(url, code = "Z").checkCodeCredentials(app, it) })
    }

    /** The vpn-config reply decodes back to the config text. */
    @Test fun vpnConfig() {
        val (e, r) = call<JsonObject?> { API.with(app).getVPNConfig(Profile(url, "u", "p"), it) }
        assertNull(e)
        // The reply holds the config Base64-encoded; decoding must give back the exact text the
        // portal started with.
        assertEquals("client\nremote x 1194\n", String(Base64.decode(r!!["ovpn"].asString)))
    }

    /** WHITE mode: check stores the fetched list and makes it current. */
    @Test fun whiteList() {
        ProfileManager.getInstance().setProfile(Profile(url, "u", "p"))
        AppOpenListCtrl.mode = AppOpenListCtrl.Mode.WHITE
        AppOpenListCtrl.check(app)
        // check fetches asynchronously; current changes only once the reply has arrived.
        assertTrue(idleUntil { AppOpenListCtrl.current == listOf("a.b", "c.d") })
        // The stored form wraps the list under "apps".
        assertEquals("""{"apps":["a.b","c.d"]}""", SharedPreferencesManager.getWhiteList())
    }

    /** Null profile, HTTP 401 and a dead server each reach the callback as an exception with a null result. */
    @Test fun errors() {
        val api = API.with(app)
        // A null profile must fail through the callback rather than throw; user x is unknown, so
        // the portal answers 401.
        for (p in listOf(null, Profile(url, "x", "p"))) {
            val (e, r) = call<JsonObject?> { api.getControl(p, it) }
            assertNotNull(e); assertNull(r)
        }
        // With the server stopped the next call fails to connect.
        srv.stop()
        val (e, r) = call<JsonObject?> { api.getWhiteList(Profile(url, "u", "p"), it) }
        assertNotNull(e); assertNull(r)
    }
}
