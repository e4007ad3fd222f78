package com.quabelio.android.lazarus.imt.core.tools

import android.util.Log
import com.quabelio.android.lazarus.imt.core.ApplicationController

object Logger {

    /**
     * A null message is logged as "null", since android.util.Log refuses a null message.
     */
    fun d(tag: String, message: String?) {
        Log.d(tag, message ?: "null")
    }

    /**
     * Logs text of any length in chunks of at most 1000 characters.
     */
    fun logLongString(tag: String, text: String) {
        // The text is split because logcat truncates a single entry that is too long.
        ApplicationController.longd(tag, text)
    }
}
