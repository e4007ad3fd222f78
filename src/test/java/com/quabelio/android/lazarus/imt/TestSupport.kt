package com.quabelio.android.lazarus.imt

import android.os.Looper
import com.koushikdutta.ion.Ion
import com.quabelio.android.lazarus.imt.appopenlist.AppOpenListCtrl
import com.quabelio.android.lazarus.imt.appopenlist.RunningActivityChecker
import com.quabelio.android.lazarus.imt.debug.DebugKitController
import com.quabelio.android.lazarus.imt.events.EventCloseVPN
import com.quabelio.android.lazarus.imt.messages.ResponseMessage
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.quabelio.android.lazarus.imt.service.VPNService
import io.reactivex.plugins.RxJavaPlugins
import org.greenrobot.eventbus.EventBus
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.knox.KnoxDevice
import standin.portal.PortalServer
import java.nio.file.Files

/** Robolectric keeps static state between the tests of one run: each test starts from this. */
fun resetStatics() {
    // Sent before the bus is replaced, so anything still subscribed closes its VPN.
    EventBus.getDefault().post(EventCloseVPN())
    // Clears EventBus's singleton, so the next getDefault() builds a fresh bus without subscribers
    // from earlier tests.
    EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    ProfileManager.getInstance().setProfile(null)
    KnoxDevice.reset()
    RunningActivityChecker.instance?.stopListening()
    RunningActivityChecker.instance = null
    DebugKitController.baseMessage = ResponseMessage()
    AppOpenListCtrl.current = mutableListOf()
    AppOpenListCtrl.forcingEnabledApps = false
    AppOpenListCtrl.vpnDown = false
    VPNService.isConnected = false
    // Private static fields reached by reflection: permissionCallback is set to null, and the
    // other two are set to false.
    for (name in listOf("isConnecting", "isRequestingPermission", "permissionCallback")) {
        VPNService::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, if (name == "permissionCallback") null else false)
    }
    (VPNService::class.java.getDeclaredField("callbacks").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    RxJavaPlugins.reset()
}

/**
 * Idles the main looper (where Ion and Rx deliver) until cond holds, for at most timeoutMs. Each round also wakes
 * Ion's selector thread, which can miss a wake-up and leave a queued request unsent.
 */
fun idleUntil(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // An empty task on Ion's server thread wakes its selector.
        Ion.getDefault(RuntimeEnvironment.getApplication()).server.post {}
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return true
        // The short sleep lets background threads make progress between rounds.
        Thread.sleep(10)
    }
    // One last check after the deadline.
    return cond()
}

/** Starts the portal stand-in on a free loopback port with the given data; returns it and its base URL. */
fun startPortal(data: String): Pair<PortalServer, String> {
    val file = Files.createTempFile("portal", ".json")
    Files.writeString(file, data)
    val server = PortalServer(file)
    // Port 0 asks for any free port. start returns the port chosen.
    return server to "http://127.0.0.1:${server.start(0)}"
}
