/*
 * The single screen of the app. It shows the sign-in form, or the status of the signed-in profile
 * and its VPN, plus the debug tools. It registers with EventBus and VPNService in onCreate and
 * unregisters in onDestroy. The companion's current field tracks the live instance, so the static
 * permission callback and the running-activity listener always act on, or stop with, that
 * instance. Signing in checks the credentials against the portal and, on success, stores the
 * profile and starts the VPN, the app watcher and the device-admin check.
 */
package com.quabelio.android.lazarus.imt.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.quabelio.android.lazarus.imt.R
import com.quabelio.android.lazarus.imt.appopenlist.AppOpenListCtrl
import com.quabelio.android.lazarus.imt.appopenlist.RunningActivityChecker
import com.quabelio.android.lazarus.imt.core.device.DeviceAdmin
import com.quabelio.android.lazarus.imt.core.extensions.toast
import com.quabelio.android.lazarus.imt.debug.DebugKitController
import com.quabelio.android.lazarus.imt.events.EventCheckConnection
import com.quabelio.android.lazarus.imt.events.EventHandleMessage
import com.quabelio.android.lazarus.imt.profiles.Profile
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.quabelio.android.lazarus.imt.service.VPNService
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : AppCompatActivity(), VPNService.Callback {

    /**
     * The origin names who opened this screen; it is passed on to the VPN start and the connection
     * check for logging.
     */
    private var origin = DEBUG_TAG

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        origin = intent.getStringExtra("origin") ?: DEBUG_TAG
        Log.d(DEBUG_TAG, "onCreate origin: $origin")
        // current must be set before showSignedIn, because the VPN start can ask for permission
        // through permissionCallback, which uses current.
        current = this
        // The packageName extra comes only from DeviceUtils.startMainActivityOverride. An empty or
        // missing appName falls back to the package name.
        intent.getStringExtra("packageName")?.let { pkg ->
            val name = intent.getStringExtra("appName").takeUnless { it.isNullOrEmpty() } ?: pkg
            findViewById<TextView>(R.id.message)!!.text = getString(R.string.app_not_allowed, name)
        }
        findViewById<View>(R.id.sign_in)!!.setOnClickListener { signIn() }
        EventBus.getDefault().register(this)
        VPNService.register(this)
        VPNService.setPermissionCallback(permissionCallback)
        DebugKitController(this).attach(R.id.debug_container)
        // A profile already stored skips the form, for example after a restart with clear top.
        if (ProfileManager.getInstance().profile != null) showSignedIn()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not only on creation.
        EventBus.getDefault().post(EventCheckConnection(origin))
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        VPNService.unregister(this)
        // After a restart with clear top, the old instance's onDestroy can come after the new one's onCreate.
        if (current === this) {
            current = null
            RunningActivityChecker.get(applicationContext).stopListening()
        }
        super.onDestroy()
    }

    /**
     * Text is trimmed, so a field holding only spaces counts as empty.
     */
    private fun text(id: Int) = findViewById<EditText>(id)!!.text.toString().trim()

    private fun signIn() {
        val enrolment = text(R.id.code)
        val profile = Profile().apply {
            baseUrl = text(R.id.portal)
            user = text(R.id.user)
            password = text(R.id.password)
            // With an empty code, the profile's code is left at its default.
            if (enrolment.isNotEmpty()) code = enrolment
        }
        // done runs from the portal callback; only a success stores the profile, so a failed
        // sign-in leaves the previous one in place.
        val done = { ok: Boolean ->
            Log.d(DEBUG_TAG, "signIn ${profile.getKey()}: $ok")
            findViewById<TextView>(R.id.message)!!.text = if (ok) "" else getString(R.string.sign_in_failed)
            if (ok) {
                // The profile is marked as one that should be connected before it becomes the
                // current profile.
                ProfileManager.getInstance().setProfile(profile.setShouldBeConnected(true))
                showSignedIn()
            }
        }
        // Without a code, the credentials check must return true. With a code, the reply's
        // "control" field must be exactly "OK"; a null reply or a missing field counts as failure.
        if (enrolment.isEmpty()) profile.checkCredentials(this) { _, ok -> done(ok == true) }
        else profile.checkCodeCredentials(this) { _, r -> done(r?.get("control")?.asString == "OK") }
    }

    private fun showSignedIn() {
        findViewById<View>(R.id.form)!!.visibility = View.GONE
        // Shows the status known now; later changes arrive through onVPNStatusChange.
        showStatus(VPNService.isConnected)
        VPNService.start(this, origin)
        RunningActivityChecker.get(applicationContext).startListening()
        DeviceAdmin.checkDeviceAdmin(this, origin)
    }

    private fun showStatus(up: Boolean) {
        val profile = ProfileManager.getInstance().profile ?: return
        findViewById<TextView>(R.id.status)!!.text = getString(
            R.string.signed_in_status, profile.getKey(),
            getString(if (up) R.string.vpn_connected else R.string.vpn_disconnected)
        )
    }

    /**
     * VPNService may call this off the main thread, so the work is posted to the UI thread.
     */
    override fun onVPNStatusChange(status: Boolean) = runOnUiThread {
        // Both app watchers learn of a tunnel drop so they can react, for example by hiding apps
        // while it lasts.
        AppOpenListCtrl.vpnDown = !status
        RunningActivityChecker.get(applicationContext).vpnDown = !status
        showStatus(status)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an accepted VPN permission request restarts the VPN; a refusal does nothing.
        if (requestCode == VPNService.REQUEST_CODE && resultCode == RESULT_OK) VPNService.start(this, origin)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventHandleMessage) = toast(event.message)

    companion object {
        private const val DEBUG_TAG = "MainActivity"
        // Held statically so the callbacks above reach the live instance rather than the one that
        // registered them.
        private var current: MainActivity? = null

        // Starts the intent from the current MainActivity, so VPNService keeps no destroyed activity.
        private val permissionCallback = object : VPNService.PermissionRequestCallback {
            override fun onStartIntentForResult(intent: Intent) {
                // With no live activity, the request is dropped silently.
                current?.startActivityForResult(intent, VPNService.REQUEST_CODE)
            }
        }

        // CLEAR_TOP brings back an existing instance and closes the activities above it; NEW_TASK
        // allows a non-activity context.
        fun navigate(context: Context, origin: String) {
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("origin", origin)
            )
        }
    }
}
