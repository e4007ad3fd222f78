/*
 * Checks that the merged manifest resolves the messaging-event intent, limited to this package, to
 * FirebaseNsgService alone, and that a service instance created by Robolectric accepts an empty
 * RemoteMessage without throwing.
 */
package com.quabelio.android.lazarus.imt.fireabse

import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirebaseNsgServiceTest {
    // The manifest resolves MESSAGING_EVENT to FirebaseNsgService, which takes a message.
    @Test fun resolvedAndReceives() {
        val app = RuntimeEnvironment.getApplication()
        val i = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        val r = app.packageManager.queryIntentServices(i, 0)
        assertEquals(listOf(FirebaseNsgService::class.java.name), r.map { it.serviceInfo.name })
        // There is no assertion: the test passes as long as onMessageReceived does not throw.
        Robolectric.buildService(FirebaseNsgService::class.java, i).create().get().onMessageReceived(RemoteMessage())
    }
}
