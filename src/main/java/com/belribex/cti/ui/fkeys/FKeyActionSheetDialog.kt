/*
 * Builds the action sheet shown for a colleague key. The sheet has the colleague's name as its
 * title and a cancel button, adds a transfer or forward button when a suitable call is running,
 * and adds call or pickup buttons chosen from the colleague's group and last known presence. The
 * function first looks for an active call, trying the current CTI call, then the incoming call,
 * then the last active call, and keeps each only if isLPCall accepts it. It then takes the
 * underlying Call from whichever was found. Button actions run only when tapped: makeCall dials
 * through the shared call helper, and pickup dials a "pickup*"-prefixed username through the
 * dialer.
 */
package com.belribex.cti.ui.fkeys

import android.app.Dialog
import android.content.Context

import androidx.fragment.app.Fragment

import com.belribex.R
import com.belribex.cti.core.ui.ActionSheetDialogBuilder
import com.belribex.cti.data.Colleague
import com.belribex.cti.util.call

import org.linphone.CTICall
import org.linphone.LinphoneActivity
import org.linphone.LinphoneManager
import org.linphone.LinphoneUtils
import org.linphone.core.Call

fun buildFKeyActionSheetDialog(fragment: Fragment, colleague: Colleague): Dialog {
    var call: Call? = null
    // Read once up front, and used only by the presence branch of the when below.
    val presence = LinphoneManager.lastPresence.get(colleague.extension)

    val builder = ActionSheetDialogBuilder(fragment)
        .title(colleague.name)
        .cancelButton()

    // Prefer the current call, then the incoming one, then the last active one
    var currenCall: CTICall? = null
    // An exception here is printed and leaves currenCall as found so far, so the dialog is still
    // built, just possibly without a transfer button.
    try {
        currenCall = if (LinphoneManager.isLPCall(LinphoneManager.getInstance().currentCTICall)) {
            LinphoneManager.getInstance().currentCTICall
        } else {
            null
        }
        if (currenCall == null) {
            currenCall = if (LinphoneManager.isLPCall(LinphoneManager.getIncomingCall())) {
                LinphoneManager.getIncomingCall()
            } else {
                null
            }
        }

        if (currenCall == null) {
            currenCall =
                if (LinphoneManager.isLPCall(LinphoneManager.getInstance().getLastActiveCall())) {
                    LinphoneManager.getInstance().getLastActiveCall()
                } else {
                    null
                }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    if (currenCall != null) {
        call = currenCall.getCallPtr()
    }
    // Transfer is offered only to non-FK colleagues or to the EXT and PORBIT groups. The call must
    // be a plain Call rather than a CTICall, and it must be live or an incoming call must exist.
    if ((!colleague.isFK || colleague.group == "EXT" || colleague.group == "PORBIT") && call != null && call !is CTICall && (LinphoneManager.isLiveCall(
            call
        ) || LinphoneManager.isIncomingCall())
    ) {
        try {
            val token2 = LinphoneUtils.getUsernameFromAddress(LinphoneManager.getRemoteContact(call))
            val username = LinphoneUtils.getUsernameFromAddress(colleague.jid)
            // The button is skipped when the colleague is already the remote party, comparing the
            // usernames extracted from both addresses.
            if (username != token2) {
                // The label reads Forward while a call is incoming and Transfer otherwise; both
                // tryTransfer to the colleague's jid.
                builder.defaultButton(
                    if (LinphoneManager.isIncomingCall()) fragment.getString(R.string.button_forward) else fragment.getString(
                        R.string.button_transfer
                    )
                ) {
                    LinphoneUtils.tryTransfer(colleague.jid)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    when {
        // The first matching branch wins, so these groups never reach the presence branch. A
        // presence state of 1 dials the jid under a pickup label. Any other state dials the
        // extension, labelled pickup for GPICKUP and call otherwise.
        colleague.group == "QPICKUP" ||
                colleague.group == "GPICKUP" ||
                colleague.group == "QCALL" -> {

            val presence2 = LinphoneManager.lastPresence.get(colleague.extension)
            if (presence2 != null && presence2.state == 1) {
                builder.defaultButton(fragment.getText(R.string.pickup).toString()) {
                    makeCall(
                        fragment.requireContext(),
                        colleague.jid
                    )
                }
            } else {
                builder.defaultButton(
                    if (colleague.group == "GPICKUP") fragment.getText(R.string.pickup).toString() else fragment.getText(R.string.call).toString()
                ) {
                    makeCall(
                        fragment.requireContext(),
                        colleague.extension
                    )
                }
            }
        }

        // A device state of "ringing" or "rt" adds a pickup button before the call button, so both
        // appear.
        presence != null -> {
            val deviceShow = presence.deviceShow

            if (deviceShow != null &&
                (deviceShow == "ringing" || deviceShow == "rt")
            ) {
                builder.defaultButton(fragment.getText(R.string.pickup).toString()) {
                    pickup(colleague.jid)
                }
            }
            builder.defaultButton(fragment.getText(R.string.call).toString()){ makeCall(fragment.requireContext(), colleague.jid) }
        }

        else -> builder.defaultButton(fragment.getText(R.string.call).toString()) { makeCall(fragment.requireContext(), colleague.jid) }
    }
    return builder.build()
}

/**
 * Dials the username extracted from the jid, passing the jid as the remaining two arguments.
 */
private fun makeCall(context: Context, jid: String) {
    call(context, LinphoneUtils.getUsernameFromAddress(jid), jid, jid)
}

private fun pickup(jid: String) {
    LinphoneActivity.instance().setAddresGoToDialerAndCall(
        "pickup*" + LinphoneUtils.getUsernameFromAddress(jid),
        jid, null
    )
}
