/*
 * Context helpers: an orientation check, a clipboard copy that first shows a call-type dialog and
 * copies only when the dialog reports the copy event, and a visibility flag persisted in the
 * default shared preferences.
 */
package com.belribex.cti.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.preference.PreferenceManager
import androidx.core.content.ContextCompat
import org.linphone.CallTypeDialog

fun Context.isPortraitOrientation(): Boolean {
    // Any orientation other than landscape, including undefined, counts as portrait.
    return resources.configuration.orientation != ORIENTATION_LANDSCAPE
}

fun Context.copyToClipboard(label: String, text: String) {
    val callTypeDialog = CallTypeDialog(this, 25)
    callTypeDialog.setOnDialogClickListener(object : CallTypeDialog.OnDialogClickListener {
        // Call clicks are ignored; only the event callback matters here.
        override fun onCallClick(calltype: Int, callTo: String) {}

        override fun onClickEvent(calltype: Int, even: Int) {
            if (even == 10114) { //copy content to clipboard
                val clipboard = ContextCompat.getSystemService(this@copyToClipboard, ClipboardManager::class.java)
                val clip = ClipData.newPlainText(label, text)
                // If the clipboard service is unavailable, nothing is copied.
                clipboard?.setPrimaryClip(clip)
            }
        }
    })
    callTypeDialog.show()
}

fun Context.saveAppVisibilityFlag(isVisible: Boolean) {
    val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
    val editor = pref.edit()
    editor.putBoolean("visible", isVisible)
    // commit writes synchronously and blocks the calling thread; its boolean result is ignored.
    editor.commit()
}
