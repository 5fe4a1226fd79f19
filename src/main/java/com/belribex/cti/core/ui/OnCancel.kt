/*
 * Callback that ActionSheetDialogBuilder invokes when its dialog is cancelled.
 */
package com.belribex.cti.core.ui

interface OnCancel {
    operator fun invoke()
}
