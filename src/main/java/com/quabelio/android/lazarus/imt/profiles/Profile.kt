/*
 * Holds one enrolment profile (server URL, credentials, code, mode flags and an unlock sequence)
 * and serializes it to and from JSON with Gson. Most setters call ProfileManager's save() right
 * after storing the value, while values from the constructor or from Gson go straight into the
 * fields and trigger no save. checkCredentials and checkCodeCredentials send the profile through
 * API and report the reply via a callback, and setKonamiCode replaces the sequence and then posts
 * EventKonamiCodeChanged.
 */
package com.quabelio.android.lazarus.imt.profiles

import android.content.Context
import android.util.Log
import com.quabelio.android.lazarus.imt.core.API
import com.quabelio.android.lazarus.imt.events.EventKonamiCodeChanged
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.koushikdutta.async.future.FutureCallback
import io.kimo.konamicode.enums.Button
import io.kimo.konamicode.enums.Direction
import org.greenrobot.eventbus.EventBus

class Profile(
    baseUrl: String? = null,
    user: String? = null,
    pass: String? = null,
    private var byod: Boolean = false,
    code: String? = null
) {
    /**
     * Gson writes this as "password" but also accepts "pass" when reading, and each annotated flag
     * below follows the same pattern with its alternate key.
     */
    @SerializedName(value = "password", alternate = ["pass"])
    var password: String? = pass
        set(value) {
            // Trimming drops leading and trailing characters with codes up to space, so "
            // secret\n" is stored as "secret".
            field = value?.trim { it <= ' ' }
            ProfileManager.getInstance().save()
        }

    @SerializedName(value = "isLazarus", alternate = ["lazarus"])
    var isLazarus: Boolean = true
        set(value) {
            field = value
            ProfileManager.getInstance().save()
        }

    @SerializedName(value = "isSecureMode", alternate = ["secureMode"])
    var isSecureMode = false
        set(value) {
            field = value
            ProfileManager.getInstance().save()
        }

    @SerializedName(value = "isLocationRequired", alternate = ["locationRequired"])
    var isLocationRequired = false
        set(value) {
            field = value
            ProfileManager.getInstance().save()
        }

    @SerializedName(value = "isProxyPac", alternate = ["proxyPac"])
    var isProxyPac = false
        set(value) {
            field = value
            ProfileManager.getInstance().save()
        }

    var proxyPacUrl: String? = null
        set(value) {
            field = value
            ProfileManager.getInstance().save()
        }

    @SerializedName(value = "isDeviceAdminMode", alternate = ["deviceAdminMode"])
    var isDeviceAdminMode: Boolean = false
        set(value) {
            field = value
            ProfileManager.getInstance().save()
        }

    /**
     * This flag has no setter, so assigning it does not call save().
     */
    @SerializedName(value = "isSecuresettingsMode", alternate = ["securesettingsMode"])
    var isSecuresettingsMode: Boolean = false

    @SerializedName(value = "isCameraEnabled", alternate = ["cameraEnabled"])
    var isCameraEnabled: Boolean = false
        set(value) {
            field = value
            ProfileManager.getInstance().save()
        }

    @SerializedName(value = "isActiveMode", alternate = ["activeMode"])
    var isActiveMode: Boolean = false
        set(value) {
            field = value
            ProfileManager.getInstance().save()
        }

    /**
     * Although private, Gson still reads and writes it under the key "shouldBeConnected", as it
     * does byod.
     */
    private var shouldBeConnected: Boolean = false

    fun setShouldBeConnected(shouldBeConnected: Boolean): Profile {
        this.shouldBeConnected = shouldBeConnected
        ProfileManager.getInstance().save()
        return this
    }

    fun shouldBeConnected(): Boolean = shouldBeConnected

    fun isByod(): Boolean = byod

    fun setByod(byod: Boolean) {
        this.byod = byod
        // Assigns the backing field rather than going through setShouldBeConnected, so only one
        // save() runs for both changes.
        if (!byod) shouldBeConnected = true // force to connect
        ProfileManager.getInstance().save()
    }

    var code: String? = code
        set(value) {
            field = value?.trim { it <= ' ' }
            ProfileManager.getInstance().save()
        }

    var baseUrl: String? = baseUrl
        set(value) {
            // Normalizes the value to an https URL on the service domain; null clears it
            var urlWithHttps = value
            if (value != null && (!value.contains("http") || !value.contains(".mdm-portal.example"))) {
                if (urlWithHttps != null && urlWithHttps.contains(".mdm-portal.example")) {
                    urlWithHttps = "https://$urlWithHttps"
                } else {
                    urlWithHttps = "https://${urlWithHttps}.mdm-portal.example"
                }
            }
            field = urlWithHttps
            ProfileManager.getInstance().save()
        }

    var user: String? = user
        set(value) {
            field = value?.trim { it <= ' ' }
            ProfileManager.getInstance().save()
        }

    fun getKey(): String {
        return "$user@$baseUrl"
    }

    companion object {
        private val DEBUG_TAG = "Profile"

        fun fromJson(value: String): Profile {
            // Gson fills the fields by reflection, so the URL normalization and trimming in the
            // setters are not applied to loaded values.
            return Gson().fromJson(value, Profile::class.java)
        }
    }

    override fun toString(): String {
        return Gson().toJson(this)
    }

    /**
     * These lists have no saving setter, and setKonamiCode is the path that both edits them and
     * calls save().
     */
    var directions: MutableList<Direction> = mutableListOf(
        Direction.UP,
        Direction.UP,
        Direction.DOWN,
        Direction.DOWN,
        Direction.LEFT,
        Direction.RIGHT,
        Direction.LEFT,
        Direction.RIGHT
    )

    var buttons: MutableList<Button> = mutableListOf(
        Button.B,
        Button.A,
        Button.START
    )

    fun checkCredentials(context: Context, callback: FutureCallback<Boolean>) {
        API.with(context).getControl(this, object : FutureCallback<JsonObject?> {
            override fun onCompleted(e: Exception?, result: JsonObject?) {
                Log.d("$DEBUG_TAG.onCompleted", "Exception: $e | Result: $result")
                // Errors are never passed on: the callback always receives null as its exception,
                // and true only when the request raised no exception and "control" reads "OK".
                callback.onCompleted(
                    null,
                    e == null && result?.get("control")?.asString == "OK"
                )
            }
        })
    }

    fun checkCodeCredentials(context: Context, callback: FutureCallback<JsonObject>) {

        API.with(context).getCodeControl(this, object : FutureCallback<JsonObject?> {
            override fun onCompleted(e: Exception?, result: JsonObject?) {
                Log.d("$DEBUG_TAG.onCompleted", "Exception: $e | Result: $result")
                // The exception is dropped here too, and the callback gets the raw result object
                // as delivered.
                callback.onCompleted(null, result)
            }
        })
    }

    fun setKonamiCode(list: MutableList<String>) {
        directions.clear()
        buttons.clear()
        // Each known letter adds one entry, other strings are ignored, and order is kept within
        // each list; ["U","U","D","B","A","P"] gives directions UP, UP, DOWN and buttons B, A,
        // START, while an empty list leaves both empty.
        list.forEach {
            when (it) {
                "U" -> directions.add(Direction.UP)
                "D" -> directions.add(Direction.DOWN)
                "L" -> directions.add(Direction.LEFT)
                "R" -> directions.add(Direction.RIGHT)
                "A" -> buttons.add(Button.A)
                "B" -> buttons.add(Button.B)
                "P" -> buttons.add(Button.START)
            }
        }
        ProfileManager.getInstance().save()
        // Posted after the lists are refilled and save() has been called, so subscribers can read
        // the new sequence from this profile.
        EventBus.getDefault().post(EventKonamiCodeChanged())
    }
}
