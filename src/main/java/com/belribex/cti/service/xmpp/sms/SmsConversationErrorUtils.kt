/*
 * Turns SMS conversation failures into a simple alert dialog, choosing a localized message for the
 * known forbidden reasons.
 */
package com.belribex.cti.service.xmpp.sms

import android.content.Context
import com.belribex.R
import com.belribex.core.alerts.showSimpleAlertDialog

fun showSmsConversationError(
    context: Context,
    error: Throwable
) {
    // Any other Throwable shows nothing.
    if (error is SmsConversationException) {
        showSimpleAlertDialog(
            context = context,
            message = error.toDescriptionText(context),
            title = context.getString(R.string.sms_via_classound_failed),
        )
    }
}

fun SmsConversationException.toDescriptionText(context: Context): String {
    // Extension functions are bound statically, so this smart-cast branch is what sends forbidden
    // errors to their own text.
    return when (this) {
        is SmsConversationForbiddenException -> this.toDescriptionText(context)
        else -> "Unknown error: $message"
    }
}

fun SmsConversationForbiddenException.toDescriptionText(context: Context): String {
    // This is null when the reply carried no conversation details, and it is still passed as the
    // format argument.
    val fromNumber = conversation?.from
    return when (message) {
        "EDID_NOT_FOUND" -> context.getString(R.string.sms_conversation_forbidden_edid_not_found, fromNumber)
        "EDID_WRONG_PBX" -> context.getString(R.string.sms_conversation_forbidden_edid_wrong_pbx, fromNumber)
        else -> "Unknown error: $message"
    }
}
