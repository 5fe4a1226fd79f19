/*
 * Builds an action sheet for transferring between calls. It lists one button for each paused call
 * other than the last current call, labelled with the remote display name or, failing that, the
 * username from the address. Tapping a button joins that call and the current call through a
 * transfer and then returns the activity to its call layout.
 */
package com.belribex.cti.ui.incall

import androidx.fragment.app.Fragment
import com.belribex.R
import com.belribex.cti.core.ui.ActionSheetDialogBuilder
import org.linphone.CTICall
import org.linphone.InCallFragment
import org.linphone.LinphoneActivity
import org.linphone.LinphoneManager
import org.linphone.LinphoneUtils
import org.linphone.core.Call

fun buildTransferActionSheetDialog(fragment: Fragment) =
    ActionSheetDialogBuilder(fragment)
        .title(fragment.getString(R.string.button_transfer))
        .cancelButton()
        .apply {
            // The current call and any calls that are not paused are left out, so only held calls
            // can be chosen.
            LinphoneUtils.getLinphoneCalls().forEach { call ->
                if (LinphoneManager.getState(call) == Call.State.Paused &&
                    call !== InCallFragment.getLastCurCall()
                ) {
                    val coreAddress = LinphoneManager.getRemoteAddress(call)
                    // Runs before `displayName` is read from the same address object below.
                    LinphoneUtils.findUriPictureOfContactAndSetDisplayName(
                        coreAddress.asStringUriOnly(),
                        fragment.requireContext().contentResolver
                    )
                    var text: String? = null
                    // An empty display name counts as missing, and the username parsed from the
                    // address URI is used instead.
                    if (!coreAddress.displayName.isNullOrEmpty()) {
                        text = coreAddress.displayName
                    }
                    if (text == null) {
                        text = LinphoneUtils.getUsernameFromAddress(coreAddress.asStringUriOnly())
                    }
                    defaultButton(text!!) {
                        transferToCall(call)
                    }
                }
            }
        }

private fun transferToCall(callToTransferTo: CTICall) {
    // Without a current call, nothing is transferred.
    val lastCurCall = InCallFragment.getLastCurCall() ?: return
    // The direction depends on the target's state. A paused or pausing target is transferred to
    // the current call; otherwise the current call is transferred to the target.
    if (LinphoneManager.getState(callToTransferTo) == Call.State.Paused ||
        LinphoneManager.getState(callToTransferTo) == Call.State.Pausing
    ) {
        // Sets a deadline 3000 ms from now (now + 3 s), passed to `setTmpFlagIgnoreError`.
        if (LinphoneActivity.isInstanciated()) LinphoneActivity.instance()
            .setTmpFlagIgnoreError(System.currentTimeMillis() + 3000)
        if (lastCurCall.callPtr != null) callToTransferTo.transferToAnother(lastCurCall.callPtr)
    } else {
        if (callToTransferTo.callPtr != null) lastCurCall.transferToAnother(callToTransferTo.callPtr)
    }
    // Runs after either transfer branch, and only when the activity exists.
    if (LinphoneActivity.isInstanciated()) {
        LinphoneActivity.instance().resetClassicMenuLayoutAndGoBackToCallIfStillRunning()
    }

}
