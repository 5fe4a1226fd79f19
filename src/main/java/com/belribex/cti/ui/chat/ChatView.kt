/*
 * Callbacks the chat presenter uses to show typing colleagues' names and copied message text.
 */
package com.belribex.cti.ui.chat

import com.belribex.cti.ui.base.BaseView

interface ChatView : BaseView {

    // <Colleague's name, Colleague's extension>
    fun showTypingColleagueName(name: String, extension: String)

    fun onCopiedMessagesStringGenerated(copiedText: String)
}
