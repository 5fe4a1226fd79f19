/*
 * Starts an SMS conversation by sending a set IQ to the SMS bot domain and suspending until the
 * matching reply arrives. startConversation first tries without a token, and a not-authorized
 * error leads to one token fetch and a second attempt. The private helper registers a one-shot
 * reply listener before sending. It maps error conditions to exception subclasses and a
 * SmsConversationStartedIQ reply to a GroupChat.
 */
package com.belribex.cti.service.xmpp.sms

import android.util.Log
import com.belribex.UserDetails
import com.belribex.cti.data.chat.GroupChat
import com.belribex.data.ConferenceConfigRepository
import com.belribex.network.PbxApi
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.filter.IQReplyFilter
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.packet.XMPPError
import org.jivesoftware.smack.provider.ProviderManager

/**
 * The connection may be null, and then each attempt resumes with null instead of failing.
 */
class SmsConversationManager(
    private val connection: XMPPConnection?,
    private val conferenceConfigRepository: ConferenceConfigRepository,
    private val userDetails: UserDetails,
    private val pbxApi: PbxApi,
) {
    private val tag = "SmsConversationManager"

    /**
     * Returns null when there is no connection or office phone, or when the reply is not a
     * started-conversation IQ. Error replies are thrown as SmsConversationException subclasses.
     */
    suspend fun startConversation(
        toNumber: String,
        name: String,
    ): GroupChat? {
        return try {
            startConversationViaXmpp(
                toNumber = toNumber,
                name = name,
                token = null,
            )
        } catch (exc: SmsConversationNotAuthorizedException) {
            Log.w(tag, "Failed to start SMS conversation: not authorized. Refresh authorization token", exc)

            // Only one retry is made: if the attempt with the token is also not authorized, that
            // exception reaches the caller.
            val result = pbxApi.fetchPersonalToken("sms.pbx.example")
            val token = result.result.token
            startConversationViaXmpp(
                toNumber = toNumber,
                name = name,
                token = token,
            )
        }
    }

    /**
     * Bridges Smack's callback API to a coroutine, and the continuation is resumed at most once,
     * either early with null or from the reply listener.
     */
    private suspend fun startConversationViaXmpp(
        toNumber: String,
        name: String,
        token: String?,
    ): GroupChat? =
        suspendCancellableCoroutine { cont ->
            val connection = this@SmsConversationManager.connection
            if (connection == null) {
                Log.w(tag, "Can't start SMS conversation as XMPP connection is null")
                cont.resume(null)
                return@suspendCancellableCoroutine
            }

            val fromNumber = userDetails.officePhone
            if (fromNumber == null) {
                Log.w(tag, "Can't start SMS conversation as office phone is null")
                cont.resume(null)
                return@suspendCancellableCoroutine
            }

            val packetListener =
                object : StanzaListener {
                    override fun processPacket(stanza: Stanza) {
                        check(stanza is IQ) { "Unexpected stanza type: $stanza" }

                        // It is removed first so that it handles a single reply even if more
                        // matching stanzas arrive.
                        connection.removeAsyncStanzaListener(this)

                        // Skips a reply that arrives after the coroutine has already completed,
                        // for example through cancellation.
                        if (cont.isCompleted) return

                        val result =
                            if (stanza.error != null) {
                                val error = stanza.error
                                // This is set only when the reply itself parsed as
                                // StartSmsConversationIQ, that is when it carried from, to and
                                // name attributes; otherwise it is null.
                                val conversation =
                                    (stanza as? StartSmsConversationIQ)?.let {
                                        SmsConversation(
                                            from = it.fromNumber,
                                            to = it.toNumber,
                                            name = it.conversationTitle,
                                        )
                                    }
                                // Forbidden replies drive the localized dialog text and
                                // not_authorized replies trigger the token retry. Any other
                                // condition becomes the base exception.
                                val exception =
                                    when (error.condition) {
                                        XMPPError.Condition.forbidden ->
                                            SmsConversationForbiddenException(
                                                conversation = conversation,
                                                message = error.descriptiveText,
                                            )
                                        XMPPError.Condition.not_authorized ->
                                            SmsConversationNotAuthorizedException(
                                                conversation = conversation,
                                                message = error.descriptiveText,
                                            )
                                        else ->
                                            SmsConversationException(
                                                conversation = conversation,
                                                message = error.descriptiveText,
                                            )
                                    }
                                Result.failure(exception)
                            } else {
                                // An error-free reply that is not SmsConversationStartedIQ, such
                                // as EmptySmsConversationIQ, still succeeds, but with a null chat.
                                Result.success(
                                    when (stanza) {
                                        is SmsConversationStartedIQ -> {
                                            GroupChat(
                                                jid = stanza.jid,
                                                name = name,
                                            )
                                        }
                                        else -> {
                                            Log.e(tag, "Unsupported response IQ stanza received: $stanza")
                                            null
                                        }
                                    },
                                )
                            }

                        cont.resumeWith(result)
                    }
                }

            val config = conferenceConfigRepository.conferenceConfig
            val stanza =
                StartSmsConversationIQ(
                    fromNumber = fromNumber,
                    toNumber = toNumber,
                    conversationTitle = name,
                    authorizationToken = token,
                ).apply {
                    // The bot domain is read from the current conference config at send time, and
                    // the set type makes this a request that expects a result or error reply.
                    to = config.smsBotDomain
                    type = IQ.Type.set
                }

            // The listener is added before sending so that a fast reply cannot be missed.
            // IQReplyFilter matches only replies to this stanza's id from its addressee.
            connection.addAsyncStanzaListener(
                packetListener,
                IQReplyFilter(stanza, connection),
            )
            try {
                connection.sendStanza(stanza)
            } catch (exc: Exception) {
                // A failed send unregisters the listener and rethrows, so the exception escapes
                // the suspending call.
                connection.removeAsyncStanzaListener(packetListener)
                throw exc
            }

            // Cancelling the waiting coroutine detaches the listener so that it does not outlive
            // the call.
            cont.invokeOnCancellation {
                connection.removeAsyncStanzaListener(packetListener)
            }
        }

    companion object {
        init {
            // Register the parser for SMS conversation IQs once the manager class is loaded
            ProviderManager.addIQProvider(
                SmsConversationIQProvider.ELEMENT,
                SmsConversationIQProvider.NAMESPACE,
                SmsConversationIQProvider(),
            )
        }
    }
}
