/*
 * Dismiss callback; cancelled is true when a cancel came before the dismissal.
 */
package com.belribex.cti.core.ui

interface OnDismiss {
    operator fun invoke(cancelled: Boolean)
}
