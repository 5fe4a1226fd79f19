/*
 * Pairs a colleague with mutable selection and presence state for one search list row.
 */
package com.belribex.cti.ui.editgroupchat

import com.belribex.cti.data.Colleague
import com.belribex.cti.service.presence.ColleaguePresence

class SearchColleagueItem(
    val colleague: Colleague,
    var isSelected: Boolean = false,
    var colleaguePresence: ColleaguePresence? = null,
) {

    companion object {
        /**
         * Animates only while the presence reports ringing; a null presence gives false.
         */
        fun isAnimating(presence: ColleaguePresence?): Boolean = presence?.isRinging == true
    }

    override fun toString(): String {
        return "SearchColleagueItem(colleague=$colleague, isSelected=$isSelected, colleaguePresence=$colleaguePresence)"
    }
}
