/*
 * Callbacks DialerPresenter uses to report colleague lookup results and to open a started SMS
 * chat.
 */
package com.belribex.cti.ui.dialer

import com.belribex.cti.data.Colleague
import com.belribex.cti.data.chat.IChat
import com.belribex.cti.ui.base.BaseView

interface DialerView : BaseView {
    fun showColleagueLoaded(colleague: Colleague)
    fun showNoColleagueLoaded()
    fun startChat(chat: IChat)
}
