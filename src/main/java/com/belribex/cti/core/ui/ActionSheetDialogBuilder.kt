/*
 * Collects a title, a message and buttons through chained calls, then builds an Android Dialog
 * whose content is a Compose ActionSheet placed at the bottom of the screen. Every setter changes
 * the builder and returns it, and build() reads that state, so all configuration must happen
 * before build(). ActionSheet receives the builder's own buttons list. The sheet's close callback
 * turns into a dialog cancel or dismiss, and those fire the OnCancel and OnDismiss callbacks.
 */
package com.belribex.cti.core.ui

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.belribex.R

class ActionSheetDialogBuilder {
    @Deprecated("Use default constructor and pass fragment to the build() method.")
    constructor(fragment: Fragment?) {
        this.fragment = fragment
    }

    constructor() : this(null)

    /**
     * Only the deprecated no-argument build() reads this, and it stays null when the default
     * constructor is used.
     */
    private val fragment: Fragment?
    private val buttons: MutableList<ActionSheetButton> = ArrayList()

    private var title: String? = null
    fun title(title: String): ActionSheetDialogBuilder {
        this.title = title
        return this
    }

    private var message: String? = null
    fun message(message: String): ActionSheetDialogBuilder {
        this.message = message
        return this
    }

    fun buttons(buttons: List<ActionSheetButton>): ActionSheetDialogBuilder {
        this.buttons.addAll(buttons)
        return this
    }

    fun defaultButton(
        title: String,
        action: OnActionClick? = null
    ): ActionSheetDialogBuilder {
        buttons.add(ActionSheetButton.Default(title = title, action = action))
        return this
    }


    fun defaultButton(
        title: String,
        icon: String? = null,
        action: OnActionClick? = null
    ): ActionSheetDialogBuilder {
        buttons.add(ActionSheetButton.Default(title, icon, action))
        return this
    }

    /**
     * The lambda is wrapped into OnActionClick, so a null onClick gives a button with no action.
     */
    fun destructive(title: String, onClick: (() -> Unit)? = null): ActionSheetDialogBuilder {
        buttons.add(
            ActionSheetButton.Destructive(
                title,
                onClick?.let { OnActionClick(it) })
        )
        return this
    }

    fun cancelButton(): ActionSheetDialogBuilder = cancelButton(null)

    fun cancelButton(title: String? = null): ActionSheetDialogBuilder {
        buttons.add(ActionSheetButton.DestructiveCancel(title))
        return this
    }

    private var onCancel: OnCancel? = null
    fun onCancel(onCancel: OnCancel? = null): ActionSheetDialogBuilder {
        this.onCancel = onCancel
        return this
    }

    private var onDismiss: OnDismiss? = null
    fun onDismiss(onDismiss: OnDismiss? = null): ActionSheetDialogBuilder {
        this.onDismiss = onDismiss
        return this
    }

    /**
     * Throws IllegalStateException when the builder was created without a fragment.
     */
    @Deprecated("Use build() method with fragment parameter.")
    fun build(): Dialog = build(fragment ?: error("Required value was null."))

    /**
     * requireContext() throws if the fragment is not attached, so call this only after attachment.
     */
    fun build(fragment: Fragment): Dialog = build(fragment.requireContext(), fragment)

    fun build(activity: ComponentActivity): Dialog = build(activity, activity)

    /**
     * A dialog window sits outside the host's view tree, so the ComposeView gets the owner for
     * lifecycle and saved state directly; Compose needs both to compose and to save state.
     */
    private fun build(context: Context, savedStateRegistryOwner: SavedStateRegistryOwner): Dialog {
        val dialog = Dialog(context, R.style.ActionSheetDialogStyle)

        val view = ComposeView(context)
        // Disposes the composition when the owner's lifecycle is destroyed, not when the view
        // detaches.
        val viewCompositionStrategy = ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        view.setViewCompositionStrategy(viewCompositionStrategy)

        view.setViewTreeSavedStateRegistryOwner(savedStateRegistryOwner)
        view.setViewTreeLifecycleOwner(savedStateRegistryOwner as LifecycleOwner)

        view.setContent {
            ActionSheet(buttons, title, message) {
                // true from ActionSheet means cancel, which runs the cancel listener and then
                // dismisses; false dismisses without marking the dialog as cancelled.
                if (it) {
                    dialog.cancel()
                } else {
                    dialog.dismiss()
                }
            }
        }

        dialog.setContentView(view)

        // Both listeners share this flag. Dialog.cancel() runs the cancel listener before it
        // dismisses, so onDismiss gets true after any cancel and false after a plain dismiss.
        var cancelled = false
        dialog.setOnCancelListener {
            cancelled = true
            onCancel?.invoke()
        }
        dialog.setOnDismissListener {
            onDismiss?.invoke(cancelled)
        }

        // Moves the window to the bottom edge; this is skipped when the window or its attributes
        // are null.
        dialog.window?.run {
            val params = attributes ?: return@run
            params.gravity = Gravity.BOTTOM
            dialog.window?.attributes = params
        }
        return dialog
    }

}
