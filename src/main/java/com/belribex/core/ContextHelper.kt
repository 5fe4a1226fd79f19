/*
 * Context extensions that read the app's version, open its two preference stores and launch a
 * viewer for a file given as a path string or a content Uri. The String overload sends
 * content-scheme strings to the Uri overload and wraps every other path in a Uri from the app's
 * "<package>.file_provider" FileProvider. Both overloads grant read access to the receiving app,
 * and on any exception they show the path in a long toast and print the stack trace.
 */
@file:JvmName("ContextHelper")

package com.belribex.core

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.belribex.core.prefs.WxEncryptedSharedPreferences
import java.io.File

/**
 * versionName is nullable, so a package without one reports "0.0.0".
 */
val Context.appVersionName: String get() = packageManager.getPackageInfo(packageName, 0).versionName ?: "0.0.0"
val Context.wxSharedPreferences: SharedPreferences get() = getSharedPreferences("cti2_settings", Context.MODE_PRIVATE)
val Context.wxEncryptedSharedPreferences: WxEncryptedSharedPreferences
    get() {
        return WxEncryptedSharedPreferences(this)
    }

fun Context.openFile(filePath: String?) {
    if (filePath == null) return

    val inputFileUri = Uri.parse(filePath)
    if ("content" == inputFileUri.scheme) {
        openFile(inputFileUri)
        return
    }

    try {
        val intent = Intent(Intent.ACTION_VIEW, inputFileUri)
        // With no dot, lastIndexOf gives -1 and the whole path becomes the extension;
        // "/a/report.pdf" gives "pdf". An unknown extension gives a null MIME type.
        val extension = filePath.substring(filePath.lastIndexOf(".") + 1)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

        // getUriForFile throws if the file is outside the provider's configured paths, which lands
        // in the catch below.
        intent.setDataAndType(
            FileProvider.getUriForFile(this, "$packageName" + ".file_provider", File(filePath)),
            mimeType
        )
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ContextCompat.startActivity(this, intent, null)
    } catch (ex: Exception) {
        Toast.makeText(this, filePath, Toast.LENGTH_LONG).show()
        ex.printStackTrace()
    }
}

fun Context.openFile(filePath: Uri) {
    try {
        val intent = Intent(Intent.ACTION_VIEW, filePath)
        // The type comes from the content resolver and may be null if it does not know the Uri.
        intent.setDataAndType(filePath, contentResolver.getType(filePath))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    } catch (ex: Exception) {
        Toast.makeText(this, filePath.toString(), Toast.LENGTH_LONG).show()
        ex.printStackTrace()
    }
}
