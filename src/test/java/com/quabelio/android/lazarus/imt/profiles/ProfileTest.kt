package com.quabelio.android.lazarus.imt.profiles

import com.quabelio.android.lazarus.imt.events.EventKonamiCodeChanged
import com.quabelio.android.lazarus.imt.resetStatics
import io.kimo.konamicode.enums.Button
import io.kimo.konamicode.enums.Direction
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Counts EventKonamiCodeChanged posts; a separate subscriber keeps the count apart from the
     * test instance.
     */
    class Sink { var n = 0; @Subscribe fun on(e: EventKonamiCodeChanged) { n++ } }

    @Before fun setUp() = resetStatics()

    // Setters trim and normalise, each change is saved, and a new ProfileManager loads it back; the password stays out of
    // the log.
    @Test fun settersSaveAndReload() {
        val p = Profile()
        ProfileManager.getInstance().setProfile(p)
        p.user = " u\t"; p.password = " s3cret "; p.code = "\nC "; p.baseUrl = "acme"
        // The constructor is private, so reflection makes a second manager that reads the saved
        // profile rather than the singleton's copy in memory.
        val m = ProfileManager::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        val q = m.profile
        assertEquals(listOf("u", "s3cret", "C", "https://acme.mdm-portal.example"), listOf(q.user, q.password, q.code, q.baseUrl))
        // Every log line that contains the password; none may exist.
        assertEquals(listOf<String>(), ShadowLog.getLogs().map { it.msg }.filter { "s3cret" in it })
    }

    // baseUrl keeps a full portal URL and adds https to a bare portal host.
    @Test fun baseUrl() {
        val p = Profile()
        p.baseUrl = "http://demo.mdm-portal.example:8080"
        assertEquals("http://demo.mdm-portal.example:8080", p.baseUrl)
        p.baseUrl = "acme.mdm-portal.example"
        assertEquals("https://acme.mdm-portal.example", p.baseUrl)
    }

    // setByod(false) forces shouldBeConnected; setByod(true) leaves it.
    @Test fun byod() {
        val p = Profile(byod = true)
        // setByod(true) leaves shouldBeConnected at false.
        p.setByod(true)
        assertEquals(false, p.shouldBeConnected())
        p.setByod(false)
        assertTrue(p.shouldBeConnected())
    }

    // setKonamiCode maps letters, drops unknown ones and posts EventKonamiCodeChanged.
    @Test fun konamiCode() {
        val s = Sink().also { EventBus.getDefault().register(it) }
        val p = Profile()
        // U and D give directions, A and P (START) give buttons, each kept in order; X is dropped.
        // A single event is posted for the whole list, not one per letter.
        p.setKonamiCode(mutableListOf("U", "D", "A", "P", "X"))
        assertEquals(listOf(Direction.UP, Direction.DOWN), p.directions)
        assertEquals(listOf(Button.A, Button.START), p.buttons)
        assertEquals(1, s.n)
    }
}
