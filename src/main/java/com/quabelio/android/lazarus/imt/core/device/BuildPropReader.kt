package com.quabelio.android.lazarus.imt.core.device

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

object BuildPropReader {

    /**
     * Runs getprop for the key and returns its output lines joined with no separator. Returns the
     * string "null" when there is no output or an IOException occurs.
     */
    fun readFromBuildProp(key: String): String {

        val result = "null"

        return try {
            val args = arrayOf("/system/bin/getprop", key)
            val builder = ProcessBuilder(*args)
            // Merges stderr into the read stream, so any error text is returned as the value.
            builder.redirectErrorStream(true)
            val process = builder.start()
            val inputStream = process.inputStream
            val reader = BufferedReader(InputStreamReader(inputStream))
            var line: String?
            val stringBuilder = StringBuilder()
            line = reader.readLine()
            while (line != null) {
                stringBuilder.append(line)
                line = reader.readLine()
            }
            process.destroy()
            stringBuilder.toString().ifEmpty { result }
        } catch (e: IOException) {
            result
        }

    }


}
