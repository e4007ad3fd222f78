/*
 * Tests PermissionUtils, which starts PermissionRequestActivity to ask for permissions and reports
 * one map per request to a callback. The test builds that activity from the intent the util
 * started, answers its runtime request by calling onRequestPermissionsResult directly, and drains
 * the looper. Every callback map is collected in got, so each test can assert both how many there
 * were and in what order. In the request test the result is checked after an
 * ACTION_PREFERENCE_CHANGED broadcast.
 */
package com.quabelio.android.lazarus.imt.core

import android.Manifest.permission.*
import android.app.Application
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED as D
import android.content.pm.PackageManager.PERMISSION_GRANTED as G
import android.os.Looper.getMainLooper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.quabelio.android.lazarus.imt.core.permissions.PermissionRequestActivity
import com.quabelio.android.lazarus.imt.core.permissions.PermissionUtils
import com.quabelio.android.lazarus.imt.resetStatics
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
class PermissionsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * got collects every callback map in order.
     */
    private val got = mutableListOf<Map<String, Boolean?>>()

    @Before fun setUp() = resetStatics()

    /**
     * This takes the next started activity intent, so it must follow a PermissionUtils call that
     * starts the activity. setup() brings it to the resumed state.
     */
    private fun activity() = Robolectric.buildActivity(PermissionRequestActivity::class.java,
        shadowOf(app).nextStartedActivity).setup().get()

    private fun answer(a: PermissionRequestActivity, vararg r: Int) {
        // Answering with the last request's code and permission array keeps the grant results
        // aligned with what the activity actually asked for.
        val req = shadowOf(a).lastRequestedPermission
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, r)
        shadowOf(getMainLooper()).idle()
    }

    // only missing permissions are asked; one callback with true / false / null as the activity computes them
    @Test fun request() {
        // CAMERA is granted in advance and READ_CONTACTS has the rationale flag set; READ_SMS has
        // neither.
        shadowOf(app).grantPermissions(CAMERA)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_CONTACTS, true)
        PermissionUtils.requestPermissions(app, arrayOf(CAMERA, RECORD_AUDIO, READ_CONTACTS, READ_SMS)) { got.add(it) }
        val a = activity()
        assertEquals(listOf(RECORD_AUDIO, READ_CONTACTS, READ_SMS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(got.isEmpty())
        // The results follow the order RECORD_AUDIO, READ_CONTACTS, READ_SMS. A denied
        // READ_CONTACTS, with its rationale flag, ends as false, and a denied READ_SMS, without
        // one, ends as null.
        answer(a, G, D, D)
        assertTrue(a.isFinishing)
        // The broadcast and a looper drain come before the only check on got.
        app.sendBroadcast(Intent(PermissionRequestActivity.ACTION_PREFERENCE_CHANGED))
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf(mapOf(CAMERA to true, RECORD_AUDIO to true, READ_CONTACTS to false, READ_SMS to null)), got)
    }

    // rationale dialog comes before the request; with everything granted the callback comes at once
    @Test fun rationale() {
        PermissionUtils.requestPermissionWithRationale(app, CAMERA, "why") { got.add(it) }
        val a = activity()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("why", d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // While the rationale dialog shows, no permission has been requested yet.
        assertNull(shadowOf(a).lastRequestedPermission)
        d.getButton(BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        // This grant produces the first map, {CAMERA: true}.
        answer(a, G)
        // Clearing here means the null check below sees only launches from the next two calls.
        shadowOf(app).clearNextStartedActivities()
        // With everything granted, both calls answer at once and start no activity.
        shadowOf(app).grantPermissions(CAMERA, RECORD_AUDIO)
        PermissionUtils.requestPermissions(app, arrayOf(CAMERA, RECORD_AUDIO)) { got.add(it) }
        PermissionUtils.requestPermissionWithRationale(app, RECORD_AUDIO, "x") { got.add(it) }
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(listOf(mapOf(CAMERA to true), mapOf(CAMERA to true, RECORD_AUDIO to true), mapOf(RECORD_AUDIO to true)), got)
    }
}
