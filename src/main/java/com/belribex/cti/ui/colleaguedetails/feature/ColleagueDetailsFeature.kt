/*
 * Contract for a source that streams a colleague's detail state as it changes.
 */
package com.belribex.cti.ui.colleaguedetails.feature

import com.belribex.cti.data.Colleague

import io.reactivex.Flowable

interface ColleagueDetailsFeature {

    fun getColleagueDetails(colleague: Colleague): Flowable<ColleagueState>

}
