/*
 * Exposes chat list state to the UI through LiveData. Group chat creation results and errors come
 * from an Rx stream, and the conference config comes from a flow. Group chats are loaded page by
 * page from the group chat repository: the first page loads when onXmppAuthenticated is called and
 * no pagination exists yet, and later pages go through loadMoreGroupChats, gated by
 * canLoadMoreGroupChats. The pagination, last loaded count and loading job are shared by these
 * paths, and onNewUserLogsIn clears all three so the next authentication starts again from the
 * first page.
 */
package com.belribex.cti.ui.chatlist

import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belribex.cti.data.chat.GroupChat
import com.belribex.cti.data.repository.ChatsRepository
import com.belribex.cti.data.repository.GroupChatRepository
import com.belribex.cti.data.source.Error
import com.belribex.cti.data.source.Result
import com.belribex.cti.data.source.Success
import com.belribex.cti.data.source.params.chat.GroupChatsRequestParam
import com.belribex.cti.service.xmpp.DefaultConnectionListener
import com.belribex.cti.service.xmpp.groupchat.data.GroupChatsPagination
import com.belribex.cti.util.TAG
import com.belribex.cti.util.launchSilent
import com.belribex.data.ConferenceConfigRepository
import com.belribex.data.models.ConferenceConfig
import com.belribex.data.models.Jid
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class ChatListViewModel(
    private val conferenceConfigRepository: ConferenceConfigRepository,
    private val chatsRepository: ChatsRepository = ChatsRepository(),
    private val gcRepository: GroupChatRepository = GroupChatRepository()
) : ViewModel(), DefaultConnectionListener {

    companion object {
        const val MAX_GROUP_CHATS_NUMBER_REQUEST = 50
        const val DELAY_AFTER_MORE_GROUP_CHATS_REQUEST_MS = 500L
    }

    @Suppress("PropertyName")
    val groupChatCreatedData = MutableLiveData<GroupChat>()

    @Suppress("PropertyName")
    val errorData = MutableLiveData<Error>()

    @Suppress("PropertyName")
    val conferenceConfigData = MutableLiveData<ConferenceConfig>()

    @Suppress("PropertyName")
    val groupChatsData = MutableLiveData<List<GroupChat>>()

    private val disposables = CompositeDisposable()

    /**
     * Stays null until a page loads successfully; onXmppAuthenticated loads the first page only
     * while it is null, and canLoadMoreGroupChats requires it to be set.
     */
    private var pagination: GroupChatsPagination? = null
    private var loadingGroupChatsJob: Job? = null
    /**
     * Size of the last successful page. Only a full page counts as a sign that more may exist: 50
     * allows another request, while 37 stops further paging.
     */
    private var lastGroupChatsLoadedCount = 0

    init {
        gcRepository.observeGroupChatCreationResult()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onGroupCreationResult(it) },
                { Log.w(this.TAG, it) }
            )
            .also { disposables.add(it) }

        conferenceConfigRepository.conferenceConfigFlow()
            .onEach { onConferenceConfigChanged(it) }
            .launchIn(viewModelScope)
    }

    override fun onCleared() {
        // Only the Rx subscription needs disposing here; the config flow was launched in
        // viewModelScope and ends when that scope is cancelled.
        disposables.dispose()
    }

    override fun onXmppAuthenticated() {
        viewModelScope.launchSilent {
            // Re-authentication with a page already loaded does nothing, so the first page is not
            // appended twice.
            if (pagination == null) {
                loadGroupChats()
            }
        }
    }

    fun onNewUserLogsIn() {
        pagination = null
        lastGroupChatsLoadedCount = 0
        // Cancelling the job lets the isActive check in loadGroupChats skip appending a previous
        // user's page to the emptied list.
        loadingGroupChatsJob?.cancel()
        loadingGroupChatsJob = null
        groupChatsData.value = emptyList()
    }

    fun removeChatsByJidString(singleChatJids: Set<String>, groupChatJids: Set<String>) {
        val singleChatJidsWrappers: Set<Jid> = singleChatJids.map { Jid(it) }.toSet()
        val groupChatJidsWrappers: Set<Jid> = groupChatJids.map { Jid(it) }.toSet()

        removeChats(singleChatJidsWrappers, groupChatJidsWrappers)
    }

    private fun removeChats(singleChatJids: Set<Jid>, groupChatJids: Set<Jid>) {
        viewModelScope.launchSilent {
            chatsRepository.removeChats(singleChatJids, groupChatJids)
        }
    }

    @VisibleForTesting
    fun onGroupCreationResult(result: com.belribex.cti.data.source.Result<GroupChat>) {
        // Only Success and Error are handled; any other Result is ignored.
        if (result is Success) {
            groupChatCreatedData.value = result.data
        }
        if (result is Error) {
            errorData.value = result
        }
    }

    private fun onConferenceConfigChanged(config: ConferenceConfig) {
        conferenceConfigData.value = config
    }

    private fun loadGroupChats() {
        val config = conferenceConfigRepository.conferenceConfig
        // When group chats are unsupported nothing is requested and pagination stays null, so the
        // next authentication checks the config again.
        if (!config.isGroupChatsSupported) {
            return
        }

        loadGroupChats(
            GroupChatsRequestParam(
                config.groupChatRoomDomain,
                MAX_GROUP_CHATS_NUMBER_REQUEST
            )
        )
    }

    fun loadMoreGroupChats() {
        if (!canLoadMoreGroupChats()) {
            return
        }

        val param = GroupChatsRequestParam(
            conferenceConfigRepository.conferenceConfig.groupChatRoomDomain,
            MAX_GROUP_CHATS_NUMBER_REQUEST,
            pagination?.last
        )
        loadGroupChats(param)
    }

    private fun loadGroupChats(requestParam: GroupChatsRequestParam) {
        // The job is kept so canLoadMoreGroupChats can tell whether a request is still running,
        // and so onNewUserLogsIn can cancel it.
        loadingGroupChatsJob = viewModelScope.launch {
            val result = gcRepository.loadGroupChats(requestParam)
            if (result is Success) {
                pagination = result.data.pagination
                lastGroupChatsLoadedCount = result.data.groupChats.size
                if (isActive) {
                    onGroupChatsLoaded(result.data.groupChats)
                }
            }
            if (result is Error) {
                Log.d(
                    this.TAG,
                    "loadGroupChats error: $result pagination: $pagination lastGroupChatsLoadedCount: $lastGroupChatsLoadedCount"
                )
            }
            // Keeps the job incomplete for 500 ms after each result, including errors, so
            // canLoadMoreGroupChats returns false in that window and rapid paging requests are
            // throttled.
            delay(DELAY_AFTER_MORE_GROUP_CHATS_REQUEST_MS)
        }
    }

    private fun onGroupChatsLoaded(groupChats: List<GroupChat>) {
        // New pages are appended to the current list. After onNewUserLogsIn that list is empty, so
        // the first page replaces the previous user's chats.
        val list: MutableList<GroupChat> = groupChatsData.value?.toMutableList() ?: mutableListOf()
        list.addAll(groupChats)
        groupChatsData.value = list
    }

    fun canLoadMoreGroupChats(): Boolean {
        // All four conditions must hold. For example, the last page returned 50 chats, no request
        // is running or delayed, and a cursor exists.
        return conferenceConfigRepository.conferenceConfig.isGroupChatsSupported
            && (loadingGroupChatsJob?.isCompleted ?: true)
            && lastGroupChatsLoadedCount == MAX_GROUP_CHATS_NUMBER_REQUEST
            && pagination != null
    }
}
