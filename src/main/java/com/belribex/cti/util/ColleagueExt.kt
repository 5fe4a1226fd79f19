/*
 * Returns true when the colleague's extension matches the app's current extension.
 */
package com.belribex.cti.util

import com.belribex.cti.App
import com.belribex.cti.data.Colleague

fun Colleague.isCurrentUser(): Boolean {
    val app = App.getInstance()
    return app?.getCurrentExtension() == extension
}
