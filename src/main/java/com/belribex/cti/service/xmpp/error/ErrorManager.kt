/*
 * Turns incoming XMPP error messages into a stream. A synchronous stanza listener registered at
 * construction converts each error-type message that carries a stanza id into a MessageError and
 * pushes it to a shared PublishSubject. observeMessageError hands out filtered views of that
 * subject, and subscribers see only errors arriving after they subscribe.
 */
package com.belribex.cti.service.xmpp.error

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.jivesoftware.smack.Manager
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.filter.AndFilter
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.packet.XMPPError

class ErrorManager(connection: XMPPConnection) : Manager(connection) {
    data class MessageError(
        val stanzaId: String,
        val errorType: XMPPError.Type,
        val errorCondition: XMPPError.Condition,
        val text: String? = null
    )

    data class ErrorFilter(
        val errorType: XMPPError.Type? = null,
        val errorCondition: XMPPError.Condition? = null,
        val stanzaId: String? = null
    )

    private val messageErrorPublishSubject: PublishSubject<MessageError> = PublishSubject.create()

    init {
        /**
         * Registered in init so errors are captured for the manager's whole lifetime; the filter
         * admits only messages of type error, which the cast in the handler relies on.
         */
        connection.addSyncStanzaListener({ this.handleErrorMessagePacket(it) }, AndFilter(MessageTypeFilter.ERROR))
    }

    private fun handleErrorMessagePacket(packet: Stanza?) {
        val message = packet as Message
        // Errors without a stanza id are dropped and never reach subscribers.
        val stanzaId = message.stanzaId ?: return

        val type = message.error.type
        val condition = message.error.condition
        val text = message.error.descriptiveText

        messageErrorPublishSubject.onNext(MessageError(stanzaId, type, condition, text))
    }

    fun observeMessageError(filter: ErrorFilter): Observable<MessageError> {
        // Filter fields left null match any value
        return messageErrorPublishSubject.filter { messageError ->
            val stanzaId = filter.stanzaId
            // For example, ErrorFilter(stanzaId = "a1") passes every error for stanza a1 whatever
            // its type or condition; the text field is never filtered.
            if (stanzaId != null && stanzaId != messageError.stanzaId) {
                return@filter false
            }

            val errorType = filter.errorType
            if (errorType != null && errorType != messageError.errorType) {
                return@filter false
            }

            val errorCondition = filter.errorCondition
            if (errorCondition != null && errorCondition != messageError.errorCondition) {
                return@filter false
            }

            return@filter true
        }
    }
}
