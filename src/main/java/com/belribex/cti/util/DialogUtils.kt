/*
 * Builds and shows the app's modal dialogs: confirmations, plain messages, non-cancelable
 * progress, text entry, log sending, a two-step insecure-connection warning, and chooser lists for
 * call-continuity devices and feedback types. Each function creates its dialog, inflates the
 * layout, wires buttons that usually dismiss first and then call the caller's callback, and calls
 * show(). Every function except the feedback chooser returns the dialog, so callers can dismiss it
 * later. Overloads forward to a fullest variant, where a title resource of 0 means no title. The
 * chooser dialogs build their rows from dialog_common_item, and the device chooser fills them
 * through addCallContinuityDevicesToContainer.
 */
package com.belribex.cti.util

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

import com.belribex.R
import com.belribex.cti.data.feedback.FeedbackType
import com.belribex.cti.service.deviceevent.DeviceInfo
import com.belribex.cti.service.deviceevent.isCurrentDevice
import com.belribex.cti.service.deviceevent.isWebClient
import com.belribex.databinding.DialogCommonChooserBinding
import com.belribex.databinding.DialogEditTextBinding
import com.belribex.databinding.DialogInsecureConnectionStep1Binding
import com.belribex.databinding.DialogInsecureConnectionStep2Binding
import com.belribex.databinding.DialogMessageBinding
import com.belribex.databinding.DialogSendLogsBinding

import org.linphone.UIThreadDispatcher

/**
 * The callbacks are crossinline because they run later, inside button listeners, not in the inline
 * body. A null title skips setTitle, so no title is shown. AlertDialog dismisses itself after
 * either button. Cancelling with back or an outside tap does not run onCancel, because only the
 * negative button calls it.
 */
inline fun showConfirmationDialog(
    ctx: Context,
    @StringRes title: Int?,
    @StringRes message: Int,
    @StringRes negativeButtonText: Int = R.string.button_cancel,
    @StringRes positiveButtonText: Int = R.string.button_ok,
    cancelable: Boolean = true,
    crossinline onCancel: () -> Unit = {},
    crossinline onOk: () -> Unit
): Dialog {
    val dialog = AlertDialog.Builder(ctx, R.style.MaterialDialogStyle).apply {
        title?.let {
            setTitle(it)
        }
        setMessage(message)
        setNegativeButton(negativeButtonText) { _, _ -> onCancel.invoke() }
        setPositiveButton(positiveButtonText) { _, _ -> onOk.invoke() }
        setCancelable(cancelable)
    }.show()
    return dialog
}

/**
 * Forwards with no title (0) and the current device hidden. Because anyClickListener is null, no
 * "Any" row is added.
 */
fun Context.showCallContinuityChooserDialog(
    devices: List<DeviceInfo>,
    deviceClickListener: (DeviceInfo?) -> Unit
) = showCallContinuityChooserDialog(
    devices = devices,
    titleResId = 0,
    showCurrentDevice = false,
    deviceClickListener = deviceClickListener,
    anyClickListener = null
)

/**
 * Same as the overload above, but with a caller-supplied title resource.
 */
fun Context.showCallContinuityChooserDialog(
    devices: List<DeviceInfo>,
    @StringRes titleResId: Int,
    deviceClickListener: (DeviceInfo?) -> Unit
) = showCallContinuityChooserDialog(
    devices = devices,
    titleResId = titleResId,
    showCurrentDevice = false,
    deviceClickListener = deviceClickListener,
    anyClickListener = null
)

/**
 * Lets the caller include the current device. The "Any" row is still omitted because
 * anyClickListener is null.
 */
fun Context.showCallContinuityChooserDialog(
    devices: List<DeviceInfo>,
    @StringRes titleResId: Int,
    showCurrentDevice: Boolean,
    deviceClickListener: (DeviceInfo?) -> Unit
) = showCallContinuityChooserDialog(
    devices = devices,
    titleResId = titleResId,
    showCurrentDevice = showCurrentDevice,
    deviceClickListener = deviceClickListener,
    anyClickListener = null
)

/**
 * Tapping a device row calls deviceClickListener and then dismisses the dialog. The "Any" row only
 * calls anyClickListener, so the caller must close the returned dialog themselves. Cancel
 * dismisses without calling either listener.
 */
fun Context.showCallContinuityChooserDialog(
    devices: List<DeviceInfo>,
    @StringRes titleResId: Int = 0,
    showCurrentDevice: Boolean = false,
    deviceClickListener: (DeviceInfo?) -> Unit,
    anyClickListener: (() -> Unit)? = null
): Dialog {
    // requestWindowFeature must come before setContentView, or Android throws once content has
    // been added.
    val dialog = Dialog(this@showCallContinuityChooserDialog, R.style.DialogStyle).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_common_chooser)
    }
    val txtDialogTitle = dialog.findViewById<TextView>(R.id.txtDialogTitle)

    // The separator is made invisible rather than gone, so its space in the layout stays.
    if (titleResId == 0) {
        txtDialogTitle.makeGone()
        dialog.findViewById<View>(R.id.viewTitleSeparator).makeInvisible()
    } else {
        txtDialogTitle.setText(titleResId)
    }

    val itemContainer = dialog.findViewById<ViewGroup>(R.id.itemContainer)

    // The listener is wrapped here so that a device tap also closes this dialog.
    // addCallContinuityDevicesToContainer itself never dismisses anything.
    addCallContinuityDevicesToContainer(
        container = itemContainer,
        devices = devices,
        showCurrentDevice = showCurrentDevice,
        showAnyOption = anyClickListener != null,
        deviceClickListener = { deviceInfo ->
            deviceClickListener.invoke(deviceInfo)
            dialog.dismiss()
        },
        anyClickListener = anyClickListener
    )

    dialog.findViewById<TextView>(R.id.txtCancel).setOnClickListener {
        dialog.dismiss()
    }

    dialog.show()
    return dialog
}

/**
 * Appends rows to the container without removing its existing children. Non-web devices come first
 * in list order, then web clients. For example, [web A, phone B, desktop C] shows B, C, A. Devices
 * with an empty userFriendlyName are skipped in both passes. The current device is filtered only
 * in the first pass, unless showCurrentDevice is true. hideLastSeparator only affects the "Any"
 * row, so it has no effect when showAnyOption is false.
 */
fun addCallContinuityDevicesToContainer(
    container: ViewGroup,
    devices: List<DeviceInfo>,
    showCurrentDevice: Boolean = false,
    showAnyOption: Boolean = true,
    hideLastSeparator: Boolean = false,
    deviceClickListener: (DeviceInfo) -> Unit,
    anyClickListener: (() -> Unit)? = null
) {
    for (device in devices) {
        if (device.isWebClient()) {
            continue
        }
        val mainInfo = device.userFriendlyName
        if (mainInfo.isEmpty()) {
            continue
        }
        if (device.isCurrentDevice() && !showCurrentDevice) {
            continue
        }

        // The device is stored in the row's tag and read back on click, so each row reports its
        // own device. The cast holds because only DeviceInfo tags are set on these rows.
        View.inflate(container.context, R.layout.dialog_common_item, null)?.let { contentView ->
            contentView.tag = device
            contentView.setOnClickListener { view ->
                deviceClickListener.invoke(view.tag as DeviceInfo)
            }
            contentView.findViewById<TextView>(R.id.textV)?.apply {
                text = mainInfo
                gravity = Gravity.CENTER
            }

            container.addView(contentView)
        }
    }

    // Web clients are listed after all other devices
    for (device in devices) {
        if (device.isWebClient()) {
            val mainInfo = device.userFriendlyName

            if (mainInfo.isEmpty()) {
                continue
            }

            View.inflate(container.context, R.layout.dialog_common_item, null)?.let { contentView ->
                contentView.tag = device
                contentView.setOnClickListener { view ->
                    deviceClickListener.invoke(view.tag as DeviceInfo)
                }
                contentView.findViewById<TextView>(R.id.textV)?.apply {
                    text = mainInfo
                    gravity = Gravity.CENTER
                }

                container.addView(contentView)
            }
        }
    }

    // The "Any" row has no tag. If anyClickListener is null, tapping it does nothing.
    if (showAnyOption) {
        View.inflate(container.context, R.layout.dialog_common_item, null)?.let { contentView ->
            contentView.setOnClickListener {
                anyClickListener?.invoke()
            }
            contentView.findViewById<TextView>(R.id.textV)?.apply {
                text = context.getString(R.string.any)
                gravity = Gravity.CENTER
            }

            if (hideLastSeparator) {
                contentView.findViewById<View>(R.id.item_separator).makeGone()
            }

            container.addView(contentView)
        }
    }
}

/**
 * Forwards with title 0, which later becomes an empty title and hides the title view.
 */
fun showMessageDialogWithOkButton(ctx: Context, @StringRes messageResId: Int): Dialog {
    return showMessageDialogWithOkButton(ctx, titleResId = 0, messageResId = messageResId)
}

fun showMessageDialogWithOkButton(
    ctx: Context,
    @StringRes titleResId: Int = 0,
    @StringRes messageResId: Int
): Dialog {
    // Resolves the message resource to text before forwarding to the String variant.
    return showMessageDialogWithOkButton(ctx, titleResId, ctx.getString(messageResId))
}

fun showMessageDialogWithOkButton(ctx: Context, message: String): Dialog {
    return showMessageDialogWithOkButton(ctx, titleResId = 0, message = message)
}

fun showMessageDialogWithOkButton(ctx: Context, @StringRes titleResId: Int = 0, message: String): Dialog {
    // Turns title 0 into an empty string, so the final variant hides the title.
    val title = if (titleResId == 0) "" else ctx.getString(titleResId)
    return showMessageDialogWithOkButton(ctx, title, message)
}

/**
 * A blank title, whether empty or whitespace only, hides the title view. The OK button only
 * dismisses, and the dialog can still be cancelled with back.
 */
fun showMessageDialogWithOkButton(ctx: Context, title: String, message: String): Dialog {
    val dialog = Dialog(ctx, R.style.DialogStyle)
    val dialogBinding = DialogMessageBinding.inflate(LayoutInflater.from(ctx))
    dialog.setContentView(dialogBinding.root)

    dialogBinding.run {
        txtDialogTitle.run {
            if (title.isBlank()) {
                makeGone()
            } else {
                setText(title)
            }
        }
        txtDialogMessage.text = message
        btnOk.setOnClickListener {
            dialog.dismiss()
        }
    }

    dialog.show()
    return dialog
}

/**
 * Unlike showMessageDialogWithOkButton, OK does not dismiss the dialog. clickListener must close
 * the returned dialog if it should go away.
 */
fun showMessageDialogWithOkButtonListener(
    ctx: Context,
    title: String,
    message: String,
    clickListener: () -> Unit
): Dialog {
    val dialog = Dialog(ctx, R.style.DialogStyle)
    val dialogBinding = DialogMessageBinding.inflate(LayoutInflater.from(ctx))
    dialog.setContentView(dialogBinding.root)

    dialogBinding.run {
        txtDialogTitle.run {
            if (title.isBlank()) {
                makeGone()
            } else {
                setText(title)
            }
        }
        txtDialogMessage.text = message
        btnOk.setOnClickListener {
            clickListener()
        }
    }

    dialog.show()
    return dialog
}

/**
 * Shows the progress dialog with no action on show.
 */
fun showNonClosableProgressDialog(
    ctx: Context,
    @StringRes messageResId: Int
) = showNonClosableProgressDialog(
    ctx = ctx,
    messageResId = messageResId,
    delayBeforeAction = 0,
    actionOnShow = null
)

/**
 * The delay is passed on, but with actionOnShow null nothing is scheduled to use it.
 */
fun showNonClosableProgressDialog(
    ctx: Context,
    @StringRes messageResId: Int,
    delayBeforeAction: Long
) = showNonClosableProgressDialog(
    ctx = ctx,
    messageResId = messageResId,
    delayBeforeAction = delayBeforeAction,
    actionOnShow = null
)

/**
 * Back and outside taps cannot close this dialog, so the caller must dismiss the returned one. The
 * show listener is registered before show() inside apply, so it fires for this showing. Once
 * shown, the listener hands a task to UIThreadDispatcher.dispatchDelayed with delayBeforeAction,
 * and that task calls actionOnShow with this dialog.
 */
fun showNonClosableProgressDialog(
    ctx: Context,
    @StringRes messageResId: Int,
    delayBeforeAction: Long = 0,
    actionOnShow: ((Dialog) -> Unit)? = null
): ProgressDialog {
    val progressDialog = ProgressDialog(ctx, R.style.DialogStyle).apply {
        setMessage(ctx.getString(messageResId))
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        setOnShowListener {
            UIThreadDispatcher.dispatchDelayed({
                actionOnShow?.invoke(this)
            }, delayBeforeAction)
        }
        show()
    }
    return progressDialog
}

/**
 * Done trims the text, hides the keyboard, dismisses, and then passes the text to onDone. Cancel
 * does the same but calls the optional onCancel. The initial Done state checks the untrimmed
 * default, while the watcher checks trimmed text. So typing "  " disables Done, but a default of "
 * " starts with Done enabled.
 */
fun showEditTextDialog(
    ctx: Context,
    @StringRes title: Int,
    editTextDefaultValue: String,
    maxTextLength: Int = Int.MAX_VALUE,
    onDone: (String) -> Unit,
    onCancel: (() -> Unit)? = null
): Dialog {
    val dialog = Dialog(ctx, R.style.IosDialogStyle)
    val dialogBinding = DialogEditTextBinding.inflate(LayoutInflater.from(ctx))
    dialog.setContentView(dialogBinding.root)

    dialogBinding.run {

        tvDialogTitle.setText(title)

        // INVISIBLE keeps the clear button's space, so the layout does not shift as text appears
        // or disappears.
        tvClearValue.visibility = if (editTextDefaultValue.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        tvClearValue.setOnClickListener {
            etValue.setText("")
        }

        tvDone.isEnabled = editTextDefaultValue.isNotEmpty()

        tvDone.setOnClickListener {
            val text = etValue.text.trim().toString()
            hideKeyboard(etValue)
            dialog.dismiss()
            onDone.invoke(text)
        }

        tvCancel.setOnClickListener {
            hideKeyboard(etValue)
            dialog.dismiss()
            onCancel?.invoke()
        }

        // The length filter is appended, so filters from the layout are kept. It is set before
        // setText, so a longer default is cut to maxTextLength.
        etValue.filters = etValue.filters + InputFilter.LengthFilter(maxTextLength)
        // The default is set before the watcher is attached, so this setText does not trigger it.
        // The initial button states come from the checks above instead.
        etValue.setText(editTextDefaultValue)

        etValue.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    tvDone.isEnabled = it.trim().isNotEmpty()
                    tvClearValue.visibility = if (it.isNotEmpty()) View.VISIBLE else View.INVISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Because the dialog is not cancelable, it closes only through Done or Cancel, each of
        // which runs its own callback.
        dialog.setCancelable(false)

        dialog.setOnShowListener {
            // The keyboard for etValue is requested only after the dialog window is shown.
            showKeyboard(etValue, 100)
        }

        dialog.show()

        // run is inline, so this return leaves showEditTextDialog itself.
        return dialog
    }
}

/**
 * Same flow as showEditTextDialog, but with no default text, no length limit, and no clear button.
 * Done's starting state comes from the layout until the first edit. Cancel only dismisses and
 * calls nothing.
 */
fun showSendLogsDialog(ctx: Context, onDone: (String) -> Unit): Dialog {
    val dialog = Dialog(ctx, R.style.IosDialogStyle)
    val dialogBinding = DialogSendLogsBinding.inflate(LayoutInflater.from(ctx))
    dialog.setContentView(dialogBinding.root)

    dialogBinding.run {

        tvDone.setOnClickListener {
            val text = etValue.text.trim().toString()
            hideKeyboard(etValue)
            dialog.dismiss()
            onDone.invoke(text)
        }

        tvCancel.setOnClickListener {
            hideKeyboard(etValue)
            dialog.dismiss()
        }

        etValue.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    tvDone.isEnabled = it.trim().isNotEmpty()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        dialog.setCancelable(false)

        dialog.setOnShowListener {
            showKeyboard(etValue, 100)
        }

        dialog.show()

        return dialog
    }
}

/**
 * Done on step one dismisses it and opens step two. onAccept runs only when Done is tapped on step
 * two. Cancel at either step dismisses without a callback, and neither step can be closed with
 * back.
 */
fun showInsecureConnectionDialog(ctx: Activity, onAccept: () -> Unit): Dialog {
    val dialog = Dialog(ctx, R.style.IosDialogStyle)
    val dialogBinding = DialogInsecureConnectionStep1Binding.inflate(LayoutInflater.from(ctx))
    dialog.setContentView(dialogBinding.root)

    dialogBinding.run {
        tvDone.setOnClickListener {
            dialog.dismiss()
            showInsecureConnectionDialogStep2(ctx, onAccept)
        }

        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
    }
    dialog.setCancelable(false)
    dialog.show()

    return dialog
}

/**
 * Shown only from step one's Done. It uses the same Activity as step one, after step one has been
 * dismissed.
 */
private fun showInsecureConnectionDialogStep2(ctx: Activity, onClickAccept: () -> Unit): Dialog {
    val dialog = Dialog(ctx, R.style.IosDialogStyle)
    val dialogBinding = DialogInsecureConnectionStep2Binding.inflate(LayoutInflater.from(ctx))
    dialog.setContentView(dialogBinding.root)

    dialogBinding.run {
        tvDone.setOnClickListener {
            dialog.dismiss()
            onClickAccept.invoke()
        }

        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
    }
    dialog.setCancelable(false)
    dialog.show()

    return dialog
}

/**
 * Lists every FeedbackType in declaration order, using the same chooser layout with its title
 * hidden. A tap passes the type and then dismisses. Nothing is returned, so only Cancel, a row tap
 * or back closes the dialog.
 */
fun Context.showFeedbackTypeChooserDialog(
    deviceClickListener: (FeedbackType?) -> Unit
) {
    val dialog = Dialog(this, R.style.DialogStyle)
    val dialogBinding = DialogCommonChooserBinding.inflate(LayoutInflater.from(this))
    // As in the device chooser, the no-title feature is requested before setContentView.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog.setContentView(dialogBinding.root)

    dialogBinding.run {
        txtDialogTitle.makeGone()
        viewTitleSeparator.makeInvisible()

        FeedbackType.values().forEach { type ->
            val contentView = View.inflate(this@showFeedbackTypeChooserDialog, R.layout.dialog_common_item, null)
            contentView.setOnClickListener {
                deviceClickListener.invoke(type)
                dialog.dismiss()
            }
            contentView.findViewById<TextView>(R.id.textV)?.run {
                text = type.typeTitle
                gravity = Gravity.CENTER
            }

            itemContainer.addView(contentView)
        }

        txtCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }
}
