/*
 * Tests the device-admin flow: MyDeviceAdminReceiver records enabled and disabled broadcasts in
 * Datastatic, and DeviceAdmin.checkDeviceAdmin shows a prompt whose button opens the system
 * add-admin screen for the same receiver. The prompt test relies on a fixed order: prompt twice,
 * press the button, make the receiver an active admin, then prompt again. The same component
 * serves as the broadcast target, the expected extra and the active admin.
 */
package com.quabelio.android.lazarus.imt.core

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED
import android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper.getMainLooper
import com.quabelio.android.lazarus.imt.R
import com.quabelio.android.lazarus.imt.core.device.DeviceAdmin
import com.quabelio.android.lazarus.imt.receivers.MyDeviceAdminReceiver
import com.quabelio.android.lazarus.imt.resetStatics
import com.quabelio.android.lazarus.imt.utils.Datastatic
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeviceAdminTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * This component is used three ways: as the broadcast target, as the expected
     * EXTRA_DEVICE_ADMIN value and as the admin that is activated.
     */
    private val c = ComponentName(app, MyDeviceAdminReceiver::class.java)

    @Before fun setUp() = resetStatics()

    // the system's enabled / disabled broadcasts to the receiver flip Datastatic
    @Test fun receiver() {
        // Enabled comes first, then disabled, so the second check shows the flag returns to false
        // rather than staying true.
        for ((action, on) in listOf(ACTION_DEVICE_ADMIN_ENABLED to true, ACTION_DEVICE_ADMIN_DISABLED to false)) {
            // The explicit component delivers the broadcast to this receiver only.
            app.sendBroadcast(Intent(action).setComponent(c))
            shadowOf(getMainLooper()).idle()
            assertEquals(on, Datastatic.getAdminEnabled(app))
        }
    }

    // without admin one prompt at a time, its button asks for admin; none once admin; unreadable CA store -> false
    @Test fun prompt() {
        // setupActivity returns a resumed activity, which a dialog needs in order to show.
        val a = Robolectric.setupActivity(Activity::class.java)
        DeviceAdmin.checkDeviceAdmin(a, "t")
        // The first dialog is kept so that, after the second call, it can be checked as no longer
        // showing.
        val first = ShadowDialog.getLatestDialog()
        DeviceAdmin.checkDeviceAdmin(a, "t")
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(first.isShowing)
        assertEquals(app.getString(R.string.deviceadmin_required), shadowOf(d).message)
        d.getButton(BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, i.action)
        assertEquals(c, i.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        // Marking the receiver as an active admin in the shadow DevicePolicyManager is what the
        // next call checks.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(c)
        DeviceAdmin.checkDeviceAdmin(a, "t")
        // assertSame proves the call opened no new dialog, since the latest one is still d.
        assertSame(d, ShadowDialog.getLatestDialog())
        assertFalse(DeviceAdmin.hasMitmProxyCertificate())
    }
}
