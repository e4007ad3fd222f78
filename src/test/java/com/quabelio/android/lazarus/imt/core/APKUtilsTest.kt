/*
 * Tests the three paths in APKUtils: launching a package through its launcher intent, downloading
 * through DownloadManager and installing on the matching completion broadcast, and the silent
 * download from a portal followed by a Knox install. setUp resets statics and turns on the Knox
 * licence before each test. The dest getter gives the Downloads path that both install paths are
 * expected to write to and hand to Knox.
 */
package com.quabelio.android.lazarus.imt.core

import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import android.os.Looper
import com.quabelio.android.lazarus.imt.idleUntil
import com.quabelio.android.lazarus.imt.resetStatics
import com.quabelio.android.lazarus.imt.startPortal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.knox.KnoxDevice
import java.io.File

@RunWith(RobolectricTestRunner::class)
class APKUtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Because dest is a getter, the path is built on each use under the test environment's
     * external storage, not at construction.
     */
    private val dest get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.apk").path

    @Before fun setUp() {
        resetStatics()
        KnoxDevice.setLicenseActive(true)
    }

    // launchApp starts the package's launch intent, and nothing for an unknown package.
    @Test fun launchApp() {
        // An activity with a MAIN/LAUNCHER filter gives the package manager a launch intent for
        // x.app; x.none has none.
        val cn = ComponentName("x.app", "x.app.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(cn)
            addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        APKUtils.launchApp(app, "x.none")
        assertNull(shadowOf(app).nextStartedActivity)
        APKUtils.launchApp(app, "x.app")
        assertEquals(cn, shadowOf(app).nextStartedActivity.component)
    }

    // installAPK enqueues a download to Downloads; only that download's complete broadcast installs the path through
    // Knox, and only once.
    @Test fun installAPK() {
        APKUtils.installAPK(app, "http://h/a.apk", "a.apk")
        // getRequest(0) reads back the first enqueued request; the inner shadow exposes its uri
        // and destination.
        val r = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals(listOf("http://h/a.apk", "file://$dest"), listOf(r.uri.toString(), r.destination.toString()))
        assertEquals(listOf<String>(), KnoxDevice.installedApks())
        // Id 7 belongs to another download and installs nothing. The first 0 matches the request
        // read back at getRequest(0) and installs. The second 0 must leave the list at a single
        // entry.
        for (id in listOf(7L, 0L, 0L)) {
            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            // The completion receiver runs on the main looper, so it is drained before each check.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(if (id == 7L) listOf() else listOf(dest), KnoxDevice.installedApks())
        }
    }

    // installApkSilent downloads the file from the portal, then installs it through Knox; a failed download installs nothing.
    @Test fun installApkSilent() {
        // The portal serves only a.apk, with the body "APK".
        val (s, url) = startPortal("""{"files":{"a.apk":"APK"}}""")
        // b.apk is not served, so the download fails with a 404 logged under the tag ApkDownloadS.
        APKUtils.installApkSilent(app, "$url/files/b.apk", "a.apk")
        assertTrue(idleUntil { ShadowLog.getLogsForTag("ApkDownloadS").any { it.msg.endsWith("error: 404") } })
        assertEquals(listOf<String>(), KnoxDevice.installedApks())
        APKUtils.installApkSilent(app, "$url/files/a.apk", "a.apk")
        // The install happens after an asynchronous download, so this waits until Knox has
        // recorded it.
        assertTrue(idleUntil { KnoxDevice.installedApks().isNotEmpty() })
        s.stop()
        // The file is saved under the given name a.apk in Downloads, and its content is exactly
        // the served body.
        assertEquals(listOf(dest), KnoxDevice.installedApks())
        assertEquals("APK", File(dest).readText())
    }
}
