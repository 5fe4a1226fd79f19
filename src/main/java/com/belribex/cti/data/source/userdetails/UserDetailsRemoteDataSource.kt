/*
 * Keeps the latest UserDetails and pushes each update to subscribers of observeUserDetails.
 */
package com.belribex.cti.data.source.userdetails

import com.belribex.UserDetails
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object UserDetailsRemoteDataSource {

    var userDetails: UserDetails? = null

    /**
     * A PublishSubject replays nothing, so late subscribers miss earlier updates and must read
     * userDetails for the latest value.
     */
    private val userDetailsPublishSubject = PublishSubject.create<UserDetails>()

    fun updateUserDetails(details: UserDetails) {
        userDetails = details
        userDetailsPublishSubject.onNext(details)
    }

    fun observeUserDetails(): Observable<UserDetails> {
        return userDetailsPublishSubject
    }
}
