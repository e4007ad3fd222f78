/*
 * Drives RunningActivityChecker on a virtual clock: the Rx computation scheduler is swapped for a
 * TestScheduler, so polling happens only when the test moves time forward. front() makes a package
 * look like the most recently used app through UsageStats, advances one tick, drains the main
 * looper and reports which activity was started. The guard test uses it to cover the checker
 * before listening, blocking, pass-through and secure mode. The virtual time and the t counter
 * build up across the calls to front() within one test.
 */
package com.quabelio.android.lazarus.imt.appopenlist

import android.app.Application
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper.getMainLooper
import android.text.SpannedString
import com.quabelio.android.lazarus.imt.profiles.Profile
import com.quabelio.android.lazarus.imt.profiles.ProfileManager
import com.quabelio.android.lazarus.imt.resetStatics
import com.quabelio.android.lazarus.imt.ui.MainActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RunningActivityCheckerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * One scheduler is shared by every front() call, so virtual time keeps accumulating through a
     * test.
     */
    private val ts = TestScheduler()
    /**
     * Captured once, so all usage timestamps are relative to the same instant.
     */
    private val now = System.currentTimeMillis()
    /**
     * Each front() call increments t before use, so lastTimeUsed rises strictly: the first call
     * gets now-4999, the second now-4998, and the newest package is always the most recent.
     */
    private var t = 0L

    @Before fun setUp() {
        resetStatics()
        // This must be in place before the checker asks for the computation scheduler, or its
        // timer would run on real threads and advanceTimeBy would have no effect.
        RxJavaPlugins.setComputationSchedulerHandler { ts }
    }

    // puts p in front, lets one 600 ms tick run, answers what was started
    private fun front(p: String, label: CharSequence = "L-$p"): Intent? {
        // The label is set as nonLocalizedLabel, so the appName extra the checker reads comes from
        // it; by default it is "L-" plus the package.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = p; applicationInfo = ApplicationInfo().apply { packageName = p; nonLocalizedLabel = label } })
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
            UsageStatsBuilder.newBuilder().setPackageName(p).setFirstTimeStamp(now - 9000)
                .setLastTimeStamp(now - 1000).setLastTimeUsed(now - 5000 + ++t).build())
        // Advancing the TestScheduler fires due emissions on the calling thread; idling the main
        // looper then runs anything they posted, such as the activity start.
        ts.advanceTimeBy(600, TimeUnit.MILLISECONDS)
        shadowOf(getMainLooper()).idle()
        // nextStartedActivity removes the entry it returns, so each call sees only its own launch;
        // null means nothing was started.
        return shadowOf(app).nextStartedActivity
    }

    // listening: blacklisted front app -> MainActivity with its name, also a styled one; unlisted left alone; secure mode
    // overrides Play Store
    @Test fun guard() {
        // Port 1 has no listener, so no portal answers. The returned profile is kept so that
        // secure mode can be switched on later.
        val profile = ProfileManager.getInstance().setProfile(Profile("http://127.0.0.1:1", "u", "p"))
        AppOpenListCtrl.mode = AppOpenListCtrl.Mode.BLACK
        AppOpenListCtrl.current = mutableListOf("bad.app")
        val c = RunningActivityChecker.get(app)
        // Before startListening nothing polls, so even a blacklisted app in front starts nothing.
        assertNull(front("bad.app"))
        c.startListening()
        val i = front("bad.app")!!
        assertEquals(MainActivity::class.java.name, i.component!!.className)
        assertEquals("L-bad.app", i.getStringExtra("appName"))
        assertNull(front("ok.app"))
        // With secure mode still off, the store package is not intercepted.
        assertNull(front("com.android.vending"))
        profile.isSecureMode = true
        assertEquals("com.android.vending", front("com.android.vending")!!.getStringExtra("packageName"))
        // A styled CharSequence label still arrives as the plain string extra "Styled".
        assertEquals("Styled", front("bad.app", SpannedString("Styled"))!!.getStringExtra("appName"))
    }
}
