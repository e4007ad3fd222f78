/*
 * Debug command whose call always throws IndexOutOfBoundsException, so its return line is never
 * reached.
 */
package com.quabelio.android.lazarus.imt.debug

import com.hulab.debugkit.DebugFunction

class ForceException: DebugFunction("ForceException") {
    override fun call(): String {
        val days = listOf("monday", "tuesday")
        // Out-of-range index, throws on purpose
        days[2]
        return "exception forced"
    }

}
