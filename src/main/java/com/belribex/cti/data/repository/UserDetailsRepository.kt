/*
 * Returns the current user's extension from the user details source, which defaults to the
 * UserDetailsLocalDataSource object.
 */
package com.belribex.cti.data.repository

import com.belribex.cti.data.source.userdetails.UserDetailsLocalDataSource

class UserDetailsRepository(private val userDetailsLocalDataSource: UserDetailsLocalDataSource
                            = UserDetailsLocalDataSource) {

    fun getCurrentUserExtension() = userDetailsLocalDataSource.getExtension()
}
