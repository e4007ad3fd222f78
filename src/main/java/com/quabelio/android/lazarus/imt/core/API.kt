/*
 * Client for the management portal. Each public call names one endpoint and passes a reader
 * lambda, which picks JSON or plain text, to the shared post helper. post checks the profile,
 * builds the credential body, starts the Ion request, and turns the finished response into exactly
 * one error-or-result callback. Instances come from with(context) and keep only that Context,
 * whose application context is handed to Ion.
 */
package com.quabelio.android.lazarus.imt.core

import android.content.Context
import android.util.Log
import com.google.gson.JsonObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.koushikdutta.ion.builder.Builders
import com.koushikdutta.ion.future.ResponseFuture
import com.quabelio.android.lazarus.imt.profiles.Profile
import java.io.IOException

/**
 * Client of the management portal: each call POSTs the profile's user, password and code as JSON to
 * `<baseUrl>/api/<name>`. A missing profile, a network failure or an HTTP error status reaches the
 * callback as an exception with a null result.
 */
class API private constructor(private val context: Context) {

    fun getControl(profile: Profile?, callback: FutureCallback<JsonObject?>) = post(profile, "control", callback) { it.asJsonObject() }
    fun getCodeControl(profile: Profile?, callback: FutureCallback<JsonObject?>) = post(profile, "code-control", callback) { it.asJsonObject() }
    fun getWhiteList(profile: Profile?, callback: FutureCallback<JsonObject?>) = post(profile, "whitelist", callback) { it.asJsonObject() }
    fun getBlackList(profile: Profile?, callback: FutureCallback<JsonObject?>) = post(profile, "blacklist", callback) { it.asJsonObject() }
    fun getUninstallList(profile: Profile?, callback: FutureCallback<JsonObject?>) = post(profile, "uninstall-list", callback) { it.asJsonObject() }
    fun getVPNConfig(profile: Profile?, callback: FutureCallback<JsonObject?>) = post(profile, "vpn-config", callback) { it.asJsonObject() }
    fun checkTunnel(profile: Profile?, callback: FutureCallback<String?>) = post(profile, "tunnel-check", callback) { it.asString() }

    /**
     * read picks how Ion parses the body; withResponse() is added here so the status code and
     * response exception can be inspected.
     */
    private fun <T> post(profile: Profile?, name: String, callback: FutureCallback<T?>, read: (Builders.Any.F) -> ResponseFuture<T>) {
        // With no profile, no request is made and the callback runs at once on the caller's
        // thread.
        if (profile == null) return callback.onCompleted(IllegalStateException("No profile for /api/$name"), null)
        val body = JsonObject().apply {
            addProperty("user", profile.user)
            addProperty("password", profile.password)
            addProperty("code", profile.code)
        }
        // An exception thrown while building or starting the request also reaches the callback
        // synchronously and does not propagate to the caller.
        val future = try {
            read(Ion.with(context.applicationContext).load("POST", "${profile.baseUrl}/api/$name").setJsonObjectBody(body)).withResponse()
        } catch (e: Exception) {
            return callback.onCompleted(e, null)
        }
        future.setCallback { e, response ->
            val status = response?.headers?.code() ?: 0
            // The transport exception wins first, then the response's own exception, then the
            // status; a clean 404 on control becomes IOException "HTTP 404 from /api/control".
            val error = e ?: response?.exception ?: if (status >= 400) IOException("HTTP $status from /api/$name") else null
            Log.d("$DEBUG_TAG.$name", "status: $status | error: $error")
            // The result is passed only when there is no error, so the caller never receives both.
            callback.onCompleted(error, if (error == null) response?.result else null)
        }
    }

    companion object {
        private const val DEBUG_TAG = "API"

        /**
         * Each call builds a new API; nothing is cached between callers.
         */
        fun with(context: Context) = API(context)
    }
}
