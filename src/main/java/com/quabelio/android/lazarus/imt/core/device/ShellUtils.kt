package com.quabelio.android.lazarus.imt.core.device

import android.util.Log
import java.io.DataOutputStream

object ShellUtils {

    private val DEBUG_TAG = "ShellUtils"

    /**
     * Runs the commands one after the other in a single root shell and waits for it to end.
     * Where there is no su (no root), the exception is logged and nothing runs.
     */
    fun sudo(vararg commands: String) {
        try {
            val su = Runtime.getRuntime().exec("su")
            // use closes the shell's stdin after the commands.
            DataOutputStream(su.outputStream).use { out ->
                for (command in commands) {
                    out.writeBytes(command + "\n")
                }
                // Without exit the shell would wait for more input, and waitFor() would not
                // return.
                out.writeBytes("exit\n")
                out.flush()
            }
            // Blocks the calling thread until su ends. The exit code is only logged, so a failing
            // command is not reported.
            Log.d("$DEBUG_TAG.sudo", "exit: " + su.waitFor())
        } catch (e: Exception) {
            Log.d("$DEBUG_TAG.sudo", "Exception: $e")
        }
    }
}
