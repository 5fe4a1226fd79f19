/*
 * Rendering callbacks the contact detail presenter invokes, all marked for the main thread:
 * colleague or its absence, presence, phone-book name, and opening an SMS chat.
 */
package com.belribex.cti.ui.contactdetail

import androidx.annotation.MainThread

import com.belribex.cti.data.Colleague
import com.belribex.cti.data.chat.IChat
import com.belribex.cti.service.presence.ColleaguePresence
import com.belribex.cti.ui.base.BaseView

interface ContactDetailsView : BaseView {
    @MainThread
    fun showColleague(colleague: Colleague)

    @MainThread
    fun showNoColleague()

    @MainThread
    fun showPresence(presence: ColleaguePresence)

    @MainThread
    fun showContactName(contactName: String?)

    @MainThread
    fun startChat(chat: IChat)
}
