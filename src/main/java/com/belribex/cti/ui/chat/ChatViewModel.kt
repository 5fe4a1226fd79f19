/*
 * Backs a chat screen by sending text through MessagesDataSource on a group or single path chosen
 * by chat type. For group chats it keeps each sent message until the server confirms it, and
 * resends it through the undelivered path if the XMPP error stream reports a modify/not-acceptable
 * error for its stanza id. It also finds message senders in a memory cache or loads them, pushing
 * late results through a single-shot live event. It marks the newest displayed single-chat message
 * once activity stops and passes kite chat actions to KiteRepository; onCleared disposes both Rx
 * subscriptions.
 */
package com.belribex.cti.ui.chat

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belribex.cti.data.Colleague
import com.belribex.cti.data.ColleaguesDataSource
import com.belribex.cti.data.Message
import com.belribex.cti.data.MessagesDataSource
import com.belribex.cti.data.chat.IChat
import com.belribex.cti.data.repository.ColleagueRepository
import com.belribex.cti.data.repository.KiteRepository
import com.belribex.cti.service.ObserverService
import com.belribex.cti.service.xmpp.error.ErrorManager
import com.belribex.cti.util.SingleLiveEvent
import com.belribex.cti.util.TAG

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.jivesoftware.smack.packet.XMPPError
import org.reactivestreams.Publisher

import java.util.concurrent.TimeUnit

import kotlin.Pair

class ChatViewModel(
    private val chat: IChat,
    private val messagesDataSource: MessagesDataSource,
    private val colleagueRepository: ColleagueRepository = ColleagueRepository(),
    private val kiteRepository: KiteRepository = KiteRepository(),
) : ViewModel() {
    companion object {
        /**
         * Quiet window for the displayed-marker debounce: a burst of displayed messages sends one
         * marker, 300 ms after the last one arrives.
         */
        private const val MARK_MESSAGES_AS_DISPLAYED_DELAY_MS = 300L
    }

    private var messageErrorDisposable: Disposable? = null
    private var singleChatDisplayedDisposable: Disposable? = null

    val messageSenderData = SingleLiveEvent<Pair<Message, Colleague>>()
    private val colleaguesCache: MutableMap<Long, Colleague> = mutableMapOf()
    /**
     * Group messages still waiting for server confirmation, matched by id when a delivery or an
     * error arrives.
     */
    private val sentMessages: MutableSet<Message> = mutableSetOf()

    override fun onCleared() {
        messageErrorDisposable?.dispose()
        singleChatDisplayedDisposable?.dispose()
    }

    fun sendMessage(text: String): Message =
        if (chat.isGroupChat()) {
            sendGroupChatMessage(text)
        } else {
            sendSingleChatMessage(text)
        }

    private fun sendSingleChatMessage(text: String): Message {
        return messagesDataSource.send(chat, text)
    }

    private fun sendGroupChatMessage(text: String): Message {
        // Subscribes before sending, so an error for this message already has a listener when it
        // comes back.
        observeGroupChatSentMessageError()
        val message = messagesDataSource.send(chat, text)
        // Added after send returns, so the error handler can find the message by its stanza id.
        sentMessages.add(message)
        return message
    }

    fun onMessageDeliveredToServer(mesId: String) {
        Log.i(TAG, "onMessageDeliveredToServer mesId=$mesId")
        // Removes every entry with this id; an unknown id leaves the set unchanged.
        sentMessages.removeAll { msg -> msg.id == mesId }
    }

    fun getHistoryResponseObservable(): Observable<Int> {
        return messagesDataSource.historyResponse
    }

    private fun sendGroupChatUndeliveredMessage(message: Message) = viewModelScope.launch(Dispatchers.IO) {
        Log.i(TAG, "sendGroupChatUndeliveredMessage message=${message.log()}")
        messagesDataSource.sendMessageUndeliveredToServer(message)
    }

    private fun observeGroupChatSentMessageError() {
        val instance = ObserverService.instance
        // Subscribes only once; if the service, connection or error manager is missing, the
        // disposable stays null and the next group send tries again.
        if (messageErrorDisposable == null && instance != null) {
            messageErrorDisposable = instance
                .xmppService?.connection
                ?.errorManager?.observeMessageError(
                    ErrorManager.ErrorFilter(
                        XMPPError.Type.MODIFY,
                        XMPPError.Condition.not_acceptable
                    )
                )
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe(
                    { onGroupChatMessageSentError(it) },
                    { Log.w(TAG, it) }
                )
        }
    }

    private fun onGroupChatMessageSentError(error: ErrorManager.MessageError) {
        Log.w(TAG, "onGroupChatMessageSentError error=$error")
        // Only messages still awaiting confirmation are resent; errors for confirmed or unrelated
        // stanzas are ignored.
        sentMessages.firstOrNull { msg -> msg.id == error.stanzaId }
            ?.let { undeliveredMessage ->
                sendGroupChatUndeliveredMessage(undeliveredMessage)
            }
    }

    /**
     * The lookup runs on the IO scheduler and delivers on the main thread; the Maybe may complete
     * empty.
     */
    fun getColleague(extension: String): Maybe<Colleague> =
        ColleaguesDataSource.instance.getColleagueRx(extension)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Returns a cached sender at once. On a miss it returns null and loads in the background, then
     * posts (message, colleague) so the UI can fill that row later. Misses repeated before the
     * load ends start more loads, and a null result is never cached.
     */
    fun getOrLoadColleague(message: Message): Colleague? {
        colleaguesCache[message.colId]?.let {
            return it
        }
        viewModelScope.launch {
            colleagueRepository.getColleague(message.colId)?.let {
                colleaguesCache[message.colId] = it
                messageSenderData.value = message to it
            }
        }
        return null
    }

    /**
     * scan keeps the latest timestamp seen so far, so times 10, 12, 11 emit 10, 12, 12, and the
     * debounce then passes only 12 once the stream pauses.
     */
    fun publishSingleChatDisplayedMessages(publisher: Publisher<Message>) {
        // Keep only the most recent message and mark it once the stream settles
        singleChatDisplayedDisposable = Observable.fromPublisher(publisher)
            .scan { mPrev, mNext -> if (mPrev.`when`.after(mNext.`when`)) mPrev else mNext }
            .debounce(MARK_MESSAGES_AS_DISPLAYED_DELAY_MS, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Runs on the main thread with the newest message in the burst.
                    messagesDataSource.sendDeliveredMarkersSupport(chat, it)
                },
                {}
            )
    }

    fun closeKiteChat(currentExtension: String) = viewModelScope.launch {
        kiteRepository.closeKiteChat(chat.jid, currentExtension)
    }

    fun transferKiteChat(kiteJid: String, toExtension: String) = viewModelScope.launch {
        kiteRepository.transferKiteChat(kiteJid, toExtension)
    }

    /**
     * Uses the chat passed in, not the chat this view model holds.
     */
    fun sendKiteIncomingMessageDelivered(chat: IChat, msgId: String) = viewModelScope.launch {
        kiteRepository.sendKiteIncomingMessageDelivered(chat, msgId)
    }
}
