package com.quabelio.android.lazarus.imt.core.tools

object Base64 {

    /**
     * Decodes standard Base64; line breaks inside the text are accepted. Throws
     * IllegalArgumentException on text that is not Base64.
     */
    fun decode(data: String): ByteArray {
        // DEFAULT is the standard alphabet, with padding.
        return android.util.Base64.decode(data, android.util.Base64.DEFAULT)
    }
}
