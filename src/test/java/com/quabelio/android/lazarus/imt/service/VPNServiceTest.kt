package com.quabelio.android.lazarus.imt.service

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.os.RemoteException
import android.widget.TextView
import com.koushikdutta.ion.Ion
import com.lazarus.openvpn.api.IOpenVPNAPIService
import com.lazarus.openvpn.api.IOpenVPNStatusCallback
import com.quabelio.android.lazarus.imt.R
import com.quabelio.android.lazarus.imt.appopenlist.AppOpenListCtrl
import com.quabelio.android.lazarus.imt.core.SharedPreferencesManager
import com.quabelio.android.lazarus.imt.events.EventCloseVPN
import com.quabelio.android.lazarus.imt.idleUntil
import com.quabelio.android.lazarus.imt.profiles.Profile
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.quabelio.android.lazarus.imt.receivers.MyDeviceAdminReceiver
import com.quabelio.android.lazarus.imt.resetStatics
import com.quabelio.android.lazarus.imt.ui.MainActivity
import com.quabelio.android.lazarus.imt.utils.Datastatic
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.openvpn.OpenVpnApp
import standin.portal.PortalServer
import java.nio.file.Files
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class VPNServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The portal sends this Base64-encoded; lastConfig must equal it after decoding.
     */
    private val ovpn = "client\nremote a 1194\n"
    /**
     * PortalServer reads this file on every request, so status() can change the replies without a
     * restart.
     */
    private val data = Files.createTempFile("portal", ".json")
    private val portal = PortalServer(data)
    /**
     * Stands in for the computation scheduler, so polling timers move only when advanceTimeBy is
     * called.
     */
    private val clock = TestScheduler()
    private var svc: ServiceController<VPNService>? = null

    /**
     * The newlines are escaped so the config is a valid JSON string.
     */
    private fun status(secure: Boolean) = Files.writeString(data,
        """{"users":{"u":"p"},"status":{"nextControl":1,"secure-mode":$secure,"message":"hi"},"ovpn":"${ovpn.replace("\n", "\\n")}"}""")

    // Waits until the VPN is up and the portal's first status has been applied.
    private fun connected() = idleUntil { VPNService.isConnected && SharedPreferencesManager.getNextControl() == 1L }

    // Runs the VPNService start the app recorded, as the system would.
    private fun run() = Robolectric.buildService(VPNService::class.java, shadowOf(app).nextStartedService)
        .create().startCommand(0, 1).also { svc = it }.get()

    @Before
    fun setUp() {
        resetStatics()
        // Must be in place before the service starts its timers; a timer made on the real
        // scheduler would not follow the clock.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        OpenVpnApp.install(app)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setActiveAdmin(ComponentName(app, MyDeviceAdminReceiver::class.java))
        Datastatic.setAdminEnabled(app, true)
        status(false)
        // Port 0 lets the system choose a free port, which the profile URL then uses.
        val url = "http://127.0.0.1:${portal.start(0)}"
        ProfileManager.getInstance().setProfile(Profile(url, "u", "p").setShouldBeConnected(true))
    }

    @After
    fun tearDown() {
        // Pending Ion requests are cancelled first, and the portal stops last, after the service
        // that talks to it.
        Ion.getDefault(app).cancelAll(app)
        ProfileManager.getInstance().setProfile(null)
        EventBus.getDefault().post(EventCloseVPN())
        svc?.destroy()
        portal.stop()
    }

    // MainActivity's start fetches and decodes the config into startVPN, CONNECTED and the status message reach MainActivity,
    // EventCloseVPN disconnects and stops.
    @Test
    fun connectsAndCloses() {
        // Set to true so the next assert shows that connecting clears it.
        AppOpenListCtrl.vpnDown = true
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val s = run()
        assertTrue(connected())
        assertEquals(ovpn, OpenVpnApp.lastConfig)
        assertEquals(OpenVpnApp.LAZARUS, OpenVpnApp.lastPackage)
        assertFalse(AppOpenListCtrl.vpnDown)
        val text = c.get().requireViewById<TextView>(R.id.status).text.toString()
        // Only the ending is fixed; the text before ": " is not checked.
        assertTrue(text, text.endsWith(": " + app.getString(R.string.vpn_connected)))
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
        EventBus.getDefault().post(EventCloseVPN())
        // These asserts right after post need the close to be handled before post returns.
        assertFalse(VPNService.isConnected)
        assertTrue(AppOpenListCtrl.vpnDown)
        assertTrue(shadowOf(s).isStoppedBySelf)
        c.destroy()
    }

    // A profile with lazarus=false binds the de.blinkt.openvpn app instead.
    @Test
    fun androidVariant() {
        // Changed on the saved profile before the start, so the bind is chosen from it.
        ProfileManager.getInstance().profile.isLazarus = false
        VPNService.start(app, "test")
        run()
        assertTrue(connected())
        assertEquals(OpenVpnApp.ANDROID, OpenVpnApp.lastPackage)
    }

    // With nextControl 1, the poll one second after the first brings the portal's next status to the profile and
    // disconnects a profile that should no longer be connected.
    @Test
    fun polls() {
        VPNService.start(app, "test")
        run()
        assertTrue(connected())
        val p = ProfileManager.getInstance().profile
        assertFalse(p.isSecureMode)
        status(true)
        p.setShouldBeConnected(false)
        // Two seconds on, the connection is still up.
        clock.advanceTimeBy(2, SECONDS)
        assertTrue(VPNService.isConnected)
        // By three seconds the poll has read the new status and disconnected.
        clock.advanceTimeBy(1, SECONDS)
        assertFalse(VPNService.isConnected)
        // The status arrives over HTTP, off the TestScheduler, so it is awaited rather than read
        // at once.
        assertTrue(idleUntil { p.isSecureMode })
    }

    // A forced start closes the running connection; its start command, reaching the same instance, connects again.
    @Test
    fun forcedStartReconnects() {
        VPNService.start(app, "test")
        run()
        assertTrue(connected())
        VPNService.start(app, true, "test")
        // The forced start closes the connection at once, before any start command runs.
        assertFalse(VPNService.isConnected)
        // The started services also list the OpenVPN binds: deliver the forced start's own intent.
        val forced = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == VPNService::class.java.name }
        // startId 2 on the same controller, so the command reaches the instance that was already
        // running.
        svc!!.withIntent(forced).startCommand(0, 2)
        assertTrue(idleUntil { VPNService.isConnected })
    }

    // A config fetch that fails (wrong password) is tried again at the next poll, which connects.
    @Test
    fun failedConfigFetchIsRetried() {
        val p = ProfileManager.getInstance().profile
        p.password = "wrong"
        VPNService.start(app, "test")
        run()
        // A log tag ending in checkConnectionLazarus.onComp shows the failed fetch has finished.
        assertTrue(idleUntil { ShadowLog.getLogs().any { it.tag.endsWith("checkConnectionLazarus.onComp") } })
        assertFalse(VPNService.isConnected)
        p.password = "p"
        // Thirty-two seconds brings the next poll, which now uses the right password.
        clock.advanceTimeBy(32, SECONDS)
        assertTrue(connected())
    }

    // An OpenVPN app that has not approved this one and fails prepare without a message leaves the service running.
    @Test
    fun unapprovedAppFailsQuietly() {
        val denying = object : IOpenVPNAPIService.Stub() {
            override fun registerStatusCallback(cb: IOpenVPNStatusCallback?) = throw SecurityException()
            override fun prepare(packageName: String?): Intent = throw RemoteException()
            override fun startVPN(config: String?) {}
            override fun disconnect() {}
        }
        // Replaces the Lazarus binder that OpenVpnApp.install set up for this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(IOpenVPNAPIService::class.java.name).setPackage(OpenVpnApp.LAZARUS), ComponentName(OpenVpnApp.LAZARUS, "x"), denying)
        VPNService.start(app, "test")
        run()
        // prepare throws a RemoteException with no message, so its text is logged as "null".
        assertTrue(idleUntil { ShadowLog.getLogs().any { it.tag.endsWith("requestPermissionsLazarus") && it.msg == "null" } })
        assertFalse(VPNService.isConnected)
    }

    // A destroyed service polls no more.
    @Test
    fun destroyStopsPolling() {
        VPNService.start(app, "test")
        run()
        assertTrue(connected())
        svc!!.destroy()
        svc = null
        status(true)
        clock.advanceTimeBy(60, SECONDS)
        // After the timeout idleUntil gives false; with the service destroyed, the new status must
        // never reach the profile.
        assertFalse(idleUntil(1_000) { ProfileManager.getInstance().profile.isSecureMode })
    }
}
