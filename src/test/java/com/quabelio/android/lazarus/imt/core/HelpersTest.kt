/*
 * Covers small helpers: ApplicationController.restart, SharedPreferencesManager pages and the
 * stored open-list mode, the Fifo and Lifo lists, several extension functions and BuildPropReader.
 * Each test stands alone; setUp only resets the shared statics. The preference test runs in steps,
 * with writes and erasures on different pages followed by reads that show which pages were
 * touched.
 */
package com.quabelio.android.lazarus.imt.core

import android.app.Activity
import android.preference.PreferenceManager
import android.view.View
import com.quabelio.android.lazarus.imt.appopenlist.AppOpenListCtrl
import com.quabelio.android.lazarus.imt.core.SharedPreferencesManager.Page
import com.quabelio.android.lazarus.imt.core.device.BuildPropReader
import com.quabelio.android.lazarus.imt.core.extensions.ISO_8859_1toUTF_8
import com.quabelio.android.lazarus.imt.core.extensions.UTF_8toISO_8859_1
import com.quabelio.android.lazarus.imt.core.extensions.isPackageInstalled
import com.quabelio.android.lazarus.imt.core.extensions.setVisible
import com.quabelio.android.lazarus.imt.core.extensions.toJsonArray
import com.quabelio.android.lazarus.imt.lists.Fifo
import com.quabelio.android.lazarus.imt.lists.Lifo
import com.quabelio.android.lazarus.imt.resetStatics
import com.quabelio.android.lazarus.imt.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() = resetStatics()

    // restart(activity) starts MainActivity with origin "restart".
    @Test fun restart() {
        val a = Robolectric.buildActivity(Activity::class.java).create().get()
        (app as ApplicationController).restart(a)
        val i = shadowOf(a).nextStartedActivity
        assertEquals(listOf(MainActivity::class.java.name, "restart"), listOf(i.component!!.className, i.getStringExtra("origin")))
    }

    // getBoolean is null for an absent key; erasePage clears only its page; the open-list mode is stored by ordinal.
    @Test fun sharedPreferences() {
        val m = SharedPreferencesManager
        // The same key holds false on APPOPENLIST and true on APPUNINSTALL, and nothing on the
        // default page.
        m.saveBoolean("k", false, Page.APPOPENLIST)
        m.saveBoolean("k", true, Page.APPUNINSTALL)
        // On the default page the key is absent: with no second argument that gives null, and with
        // the Boolean true it gives true. On APPOPENLIST the stored false comes back.
        assertEquals(listOf(null, true, false), listOf(m.getBoolean("k"), m.getBoolean("k", true), m.getBoolean("k", page = Page.APPOPENLIST)))
        // A true is written on the default page first, so the erase below can be shown to leave it
        // and APPUNINSTALL untouched.
        m.saveBoolean("k", true)
        m.erasePage(Page.APPOPENLIST)
        assertEquals(listOf(null, true, true), listOf(m.getBoolean("k", page = Page.APPOPENLIST), m.getBoolean("k", page = Page.APPUNINSTALL), m.getBoolean("k")))
        AppOpenListCtrl.mode = AppOpenListCtrl.Mode.BLACK
        // Reading the raw default preferences, with -1 if the key is absent, shows the setter
        // stores BLACK as the int 2.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("SHAREDPREFERENCES_APP_OPEN_LIST_MODE", -1))
        assertEquals(AppOpenListCtrl.Mode.BLACK, AppOpenListCtrl.mode)
    }

    // Fifo pops the newest first, Lifo the oldest, and Lifo.max drops the oldest on push.
    @Test fun queues() {
        // Starting from [1, 2] and pushing 3, pops return 3, 2, 1, then null once empty rather
        // than throwing.
        val f = Fifo(mutableListOf(1, 2)).apply { push(3) }
        assertEquals(listOf(3, 2, 1, null), List(4) { f.pop() })
        // max is set before pushing. Pushing 3 fills the list to three; pushing 4 drops the
        // oldest, 1. Pops then give 2, 3, 4 and null.
        val l = Lifo(mutableListOf(1, 2)).apply { max = 3; push(3); push(4) }
        assertEquals(listOf(2, 3, 4, null), List(4) { l.pop() })
    }

    // Charset conversions undo each other; toJsonArray; setVisible; isPackageInstalled.
    @Test fun extensions() {
        // The two UTF-8 bytes of "é", read as ISO-8859-1, give the two characters "Ã©"; the
        // reverse conversion restores "é".
        assertEquals(listOf("Ã©", "é"), listOf("é".UTF_8toISO_8859_1(), "é".UTF_8toISO_8859_1().ISO_8859_1toUTF_8()))
        // Strings, numbers and nested maps go into one JSON array, and a map becomes a JSON
        // object.
        assertEquals("""["a",1,{"k":true}]""", listOf("a", 1, mapOf("k" to true)).toJsonArray().toString())
        val v = View(app)
        // One view is reused, so each call must overwrite the last: (false, true) gives INVISIBLE,
        // (false, false) gives GONE and (true, false) gives VISIBLE.
        val seen = listOf(false to true, false to false, true to false).map { (s, h) -> v.setVisible(s, h); v.visibility }
        assertEquals(listOf(View.INVISIBLE, View.GONE, View.VISIBLE), seen)
        val pm = app.packageManager
        // The test app's own package is always installed under Robolectric.
        assertEquals(listOf(true, false), listOf(pm.isPackageInstalled(app.packageName), pm.isPackageInstalled("x.none")))
    }

    // Without getprop the reader answers "null".
    @Test fun buildProp() = assertEquals("null", BuildPropReader.readFromBuildProp("ro.x"))
}
