/*
 * Pairs a group-chat member with its colleague and allows removal only for members who are neither
 * owners nor the current user.
 */
package com.belribex.cti.ui.editgroupchat

import com.belribex.cti.data.Colleague
import com.belribex.cti.data.chat.Affiliation
import com.belribex.cti.data.chat.Member
import com.belribex.cti.util.isCurrentUser

data class MemberItem(
    val member:Member,
    val colleague: Colleague
){
    val canBeRemovedFromGroupChat: Boolean
        get() = member.affiliation != Affiliation.OWNER && !colleague.isCurrentUser()
}
