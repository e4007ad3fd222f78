/*
 * Builds the ongoing-alert notification from the Robolectric application. The test then reads its
 * extras, small icon and content PendingIntent back and compares them with the app's own resources
 * and MainActivity.
 */
package com.quabelio.android.lazarus.imt.notifications

import android.app.Notification
import com.quabelio.android.lazarus.imt.R
import com.quabelio.android.lazarus.imt.resetStatics
import com.quabelio.android.lazarus.imt.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationBuilderTest {
    @Before fun setUp() = resetStatics()

    // The ongoing alert has title, text and noti icon, and tapping it opens MainActivity.
    @Test fun ongoingAlert() {
        val app = RuntimeEnvironment.getApplication()
        val n = NotificationBuilder.createOngoingAlertNotification(app)
        // Expected texts come from the same string resources, so editing those strings does not
        // break the test.
        assertEquals(app.getString(R.string.Ongoing_notification_title), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.Ongoing_notification_description), n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.noti, n.smallIcon.resId)
        // The shadow exposes the Intent the PendingIntent was made from. isActivityIntent tells it
        // was made for an activity start rather than a service or broadcast.
        val tap = shadowOf(n.contentIntent)
        assertTrue(tap.isActivityIntent)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component!!.className)
    }
}
