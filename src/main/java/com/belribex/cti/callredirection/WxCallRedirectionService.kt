/*
 * Telecom calls onPlaceCall for each outgoing call, and the service must answer with exactly one
 * response. It either hands the call to the app's own connection service as a SIP address or lets
 * the platform place it as dialled. The decision reads the login state and the stored toggle at
 * call time, so changes apply to the next call.
 */
package com.belribex.cti.callredirection

import android.content.ComponentName
import android.net.Uri
import android.telecom.CallRedirectionService
import android.telecom.PhoneAccountHandle
import android.util.Log
import android.widget.Toast
import com.belribex.R
import org.linphone.LinphonePreferences
import org.linphone.TelConnectionService

/**
 * Redirects outgoing tel: calls to the Belribex app as SIP calls when the user is logged in
 * and call redirection is enabled; other calls are placed unmodified.
 */
class WxCallRedirectionService : CallRedirectionService() {

    private val tag = "WxCallRedirectionService"

    override fun onPlaceCall(handle: Uri, initialPhoneAccount: PhoneAccountHandle, allowInteractiveResponse: Boolean) {
        Log.d(tag, "onPlaceCall => $handle")

        // A handle that is not tel, a logged-out user or a disabled toggle each falls through to
        // the unmodified path.
        if (!LinphonePreferences.isLoggedOut() && CallRedirectionRole.isCallRedirectionEnabled(this) && handle.scheme == "tel") {
            Log.d(tag, "redirect call to Belribex app")
            // Only the scheme changes, so tel:123 becomes sip:123 with the number untouched.
            val sipUri = handle.buildUpon().scheme("sip").build()
            // The new account handle keeps the initial account's id and user but names
            // TelConnectionService. The false means the user is not asked to confirm.
            redirectCall(
                sipUri,
                PhoneAccountHandle(
                    ComponentName(applicationContext, TelConnectionService::class.java),
                    initialPhoneAccount.id,
                    initialPhoneAccount.userHandle
                ),
                false
            )
            Toast.makeText(this, R.string.calling_via_belribex_toast, Toast.LENGTH_LONG).show()
        } else {
            Log.d(tag, "place call unmodified")
            placeCallUnmodified()
        }
    }
}
