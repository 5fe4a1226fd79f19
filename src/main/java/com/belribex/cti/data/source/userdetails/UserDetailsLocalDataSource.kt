/*
 * Returns the current extension from the App instance, or null when getInstance() yields none.
 */
package com.belribex.cti.data.source.userdetails

import com.belribex.cti.App

object UserDetailsLocalDataSource {

    fun getExtension(): String? {
        val app = App.getInstance()
        return app?.currentExtension
    }

}
