/*
 * Requests a runtime permission and records, in a private preferences file keyed by permission
 * name, whether it has been asked before. The current state picks one path. If the permission is
 * granted, the record is cleared and true is reported. If a rationale is needed, the caller gets a
 * callback that launches the request. If it was asked before and enforceRationale is set, the
 * caller gets a callback that opens the app's settings screen. If it was asked before without
 * enforceRationale, false is reported. On a first ask, the record is stored and the request is
 * launched.
 */
package com.belribex.core.permissions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

fun Activity.requestPermission(
    permission: String,
    launcher: ActivityResultLauncher<String>,
    enforceRationale: Boolean = false,
    onShouldShowRationale: (() -> Unit) -> Unit = {},
    onResult: (Boolean) -> Unit
) {
    val prefsName = packageName + ".requested_permissions"
    val prefs: SharedPreferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    // Has the requestPermission() already asked for this permission ?
    val alreadyAsked = prefs.getBoolean(permission, false)

    if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
        val prefsEditor = prefs.edit()
        prefsEditor.remove(permission)
        prefsEditor.apply()
        onResult(true)
    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        onShouldShowRationale {
            launcher.launch(permission)
        }
    } else if (alreadyAsked && enforceRationale) {
        onShouldShowRationale {
            val startSettingsActivity = Intent().apply {
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", packageName, null)
                data = uri
            }
            startActivity(startSettingsActivity)
        }
    } else if (alreadyAsked) {
        onResult(false)
    } else {
        val prefsEditor = prefs.edit()
        prefsEditor.putBoolean(permission, true)
        prefsEditor.apply()
        launcher.launch(permission)
    }
}
