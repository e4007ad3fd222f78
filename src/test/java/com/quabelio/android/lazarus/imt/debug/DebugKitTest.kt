/*
 * Launches MainActivity and drives its developer-tool panel. The panel's buttons are read from
 * dev_tool_buttons, a button is pressed by its label, and the newest console line is read back
 * after the main looper drains. The tests cover the button count, toggling the open-list mode,
 * surviving a throwing function, and a delayed action. For the delay, the Rx computation scheduler
 * is replaced by a TestScheduler before launch, so the test moves time by hand.
 */
package com.quabelio.android.lazarus.imt.debug

import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import com.quabelio.android.lazarus.imt.R
import com.quabelio.android.lazarus.imt.appopenlist.AppOpenListCtrl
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DebugKitTest {
    @Before fun setUp() = resetStatics()

    /**
     * setup() creates, starts and resumes the activity.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Only Button children are counted; any other view in the layout is skipped.
     */
    private fun MainActivity.buttons() = findViewById<LinearLayout>(R.id.dev_tool_buttons)!!.let { l ->
        (0 until l.childCount).map { l.getChildAt(it) }.filterIsInstance<Button>()
    }
    private fun MainActivity.press(t: String): String {
        // single() fails if no button, or more than one, has the label.
        buttons().single { it.text == t }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // dropLast(1) discards the final element of lines(), so last() returns the line before it;
        // when the console ends with a line break, that is the newest message.
        return findViewById<TextView>(R.id.dev_tool_console)!!.text.lines().dropLast(1).last()
    }

    // The kit shows all 17 functions; white-list toggles the list mode through MessageHandler
    @Test fun whiteList() {
        val a = launch()
        assertEquals(17, a.buttons().size)
        assertEquals("white list mode: true", a.press("white-list"))
        assertEquals(AppOpenListCtrl.Mode.WHITE, AppOpenListCtrl.mode)
        // A second press flips the mode back, showing the function toggles rather than only sets.
        assertEquals("white list mode: false", a.press("white-list"))
        assertEquals(AppOpenListCtrl.Mode.INACTIVE, AppOpenListCtrl.mode)
    }

    // A throwing function is logged with its exception class and the activity keeps running
    @Test fun forceException() {
        val a = launch()
        assertTrue(a.press("ForceException").contains("IndexOutOfBoundsException"))
        assertFalse(a.isFinishing)
        assertEquals(Lifecycle.State.RESUMED, a.lifecycle.currentState)
    }

    // 10s-loc-req answers at once and flips the profile's flag only after 10 s
    @Test fun locationDelayed() {
        val s = TestScheduler()
        // This must be in place before launch so the 10-second delay is scheduled on s.
        RxJavaPlugins.setComputationSchedulerHandler { s }
        // The profile points at a port with no listener; the test only watches its flag.
        val p = ProfileManager.getInstance().setProfile(Profile("http://127.0.0.1:1", "u", "p"))
        val a = launch()
        assertEquals("location required: true on 10 seconds", a.press("10s-loc-req"))
        // 9999 ms is one short of 10 s, so the flag must still be false; the next 1 ms reaches
        // exactly 10 000 ms.
        s.advanceTimeBy(9999, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(p.isLocationRequired)
        s.advanceTimeBy(1, TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(p.isLocationRequired)
    }
}
