/*
 * Shows a one-button alert dialog in the module's AlertDialogTheme, with an optional title.
 * JvmOverloads gives Java callers overloads for the defaulted arguments.
 */
package com.belribex.core.alerts

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.belribex.core.R

@JvmOverloads
fun showSimpleAlertDialog(
    context: Context,
    message: String,
    title: String? = null,
    buttonText: String = context.getString(android.R.string.ok),
    cancelable: Boolean = true,
    onButtonClick: () -> Unit = {}
) {
    val builder = AlertDialog.Builder(context, R.style.AlertDialogTheme)
    title?.let { builder.setTitle(it) }
    builder.setCancelable(cancelable)
        .setMessage(message)
        .setPositiveButton(buttonText) { dialog, _ ->
            dialog.dismiss()
            // Called after dismiss(), so the dialog is already closing when the callback runs.
            onButtonClick()
        }
        .show()
}
