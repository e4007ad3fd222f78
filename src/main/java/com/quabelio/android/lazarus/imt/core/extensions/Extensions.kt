/*
 * Extension helpers for activities, views, strings, files, installed packages and Gson
 * serialization; none of them keeps state between calls.
 */
package com.quabelio.android.lazarus.imt.core.extensions

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.widget.Toast
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.io.File

/**
 * Exceptions from building or showing the toast are swallowed.
 */
fun Activity.toast(message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
    try {
        Toast.makeText(this, message, duration).show()
    } catch (e: Exception) {
    }
}

fun Any.toJson(): String = Gson().toJson(this)

fun List<Any>.toJsonArray(): JsonArray {

    val jsonArray = JsonArray()

    for (any in this) {
        // Gson serializes each element and the result is parsed back, so the array holds JSON
        // trees rather than strings.
        jsonArray.add(JsonParser().parse(any.toJson()))
    }

    return jsonArray
}

fun View?.setVisible(visible: Boolean, holdSpaceOnDissapear: Boolean = false) {
    if (this == null) return
    if (visible) {
        this.visibility = View.VISIBLE
    } else {
        if (holdSpaceOnDissapear) {
            this.visibility = View.INVISIBLE
        } else {
            this.visibility = View.GONE
        }
    }
}

/**
 * The string's Latin-1 bytes are re-read as UTF-8, so "Ã©" (bytes C3 A9) becomes "é".
 */
fun String.ISO_8859_1toUTF_8(): String {
    return String(this.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
}

fun String.UTF_8toISO_8859_1(): String {
    return String(this.toByteArray(Charsets.UTF_8), Charsets.ISO_8859_1)
}

fun File.delete(context: Context): Boolean {

    var uri: Uri
    var where: String
    var selectionArgs = arrayOf(this.absolutePath)

    context.contentResolver.apply {
        // From Android Q on, images are matched by file name only; older releases match any file
        // by its absolute path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            where = MediaStore.MediaColumns.DISPLAY_NAME + "=?"
            selectionArgs = arrayOf(this@delete.name)
        } else {
            uri = MediaStore.Files.getContentUri("external")
            where = MediaStore.MediaColumns.DATA + "=?"
        }

        // Delete the file using the contentResolver
        delete(uri, where, selectionArgs)
    }

    // Success means the file is gone from disk, whatever rows the resolver deleted.
    return !exists()

}

/**
 * A missing package raises NameNotFoundException, which maps to false.
 */
fun PackageManager.isPackageInstalled(packageName: String): Boolean {
    return try {
        getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}
