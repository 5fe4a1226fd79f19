/*
 * Immutable snapshot of a colleague's details, presence and ACL-derived permissions; both
 * permission flags default to false.
 */
package com.belribex.cti.ui.colleaguedetails.feature

import com.belribex.cti.data.Colleague
import com.belribex.cti.service.presence.ColleaguePresence

data class ColleagueState(
    val colleague: Colleague? = null,
    val presence: ColleaguePresence? = null,
    val canSeeCalls: Boolean = false,
    val canViewGeo: Boolean = false,
)
