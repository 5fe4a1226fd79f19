/*
 * Keeps group chats for the messaging UI in step with an XMPP server through a GroupChatManager
 * taken from whichever connection is current. The singleton must get init() first: that creates
 * the main-side Handler and registers XmppListener, whose connect and disconnect callbacks set and
 * clear the connection that every manager call goes through. Loaded rooms, invitations and
 * room-name updates are applied on that Handler to chatsCached and the stored recent chats. Join,
 * leave and chat-state requests are posted to the XMPP connection thread. Creation results are
 * also pushed to a subject for observers.
 */
package com.belribex.cti.data.source.groupchat

import android.os.Handler
import android.util.Log

import com.belribex.R
import com.belribex.cti.ChatActivity
import com.belribex.cti.MessagingFragment
import com.belribex.cti.data.chat.Affiliation
import com.belribex.cti.data.chat.GroupChat
import com.belribex.cti.data.chat.IChat
import com.belribex.cti.data.chat.Member
import com.belribex.cti.data.chat.RecentChat
import com.belribex.cti.data.source.Error
import com.belribex.cti.data.source.Result
import com.belribex.cti.data.source.Success
import com.belribex.cti.data.source.chat.ChatsRemoteDataSource
import com.belribex.cti.data.source.params.chat.CreateGroupChatParam
import com.belribex.cti.data.source.params.chat.EditGroupChatParam
import com.belribex.cti.data.source.params.chat.GroupChatsRequestParam
import com.belribex.cti.data.source.response.GroupChatsResponse
import com.belribex.cti.service.ObserverService
import com.belribex.cti.service.xmpp.Connection
import com.belribex.cti.service.xmpp.DefaultConnectionListener
import com.belribex.cti.service.xmpp.XMPPService
import com.belribex.cti.service.xmpp.groupchat.GroupChatManager
import com.belribex.cti.service.xmpp.groupchat.data.GroupChatRoom
import com.belribex.cti.service.xmpp.groupchat.listeners.GroupChatEventsListener
import com.belribex.cti.service.xmpp.groupchat.listeners.GroupChatInviteListener
import com.belribex.cti.service.xmpp.groupchat.listeners.GroupChatJoinRoomErrorListener
import com.belribex.cti.service.xmpp.groupchat.listeners.GroupChatRoomsListener
import com.belribex.cti.service.xmpp.groupchat.listeners.GroupChatUserStateListener
import com.belribex.cti.util.TAG
import com.belribex.data.ConferenceConfigRepository
import com.belribex.data.models.Jid

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.supervisorScope

import org.jivesoftware.smackx.chatstates.ChatState
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.linphone.LinphonePreferences

/**
 * Registered as the invite listener on each connected manager, so invitations arrive in
 * onInvitationToGroupChatReceived.
 */
object GroupChatsRemoteDataSource : ChatsRemoteDataSource, GroupChatInviteListener, KoinComponent {

    /**
     * Read anew on every access, so it is null before the first connection and after any
     * disconnect; callers treat null as failure or skip the work.
     */
    internal val groupChatManager: GroupChatManager?
        get() = xmppListener.xmppConnection?.groupChatManager

    /**
     * Set only by init(); any method that posts to it throws if init() has not run.
     */
    private lateinit var handler: Handler
    /**
     * Its xmppConnection is the single source of the current connection for this object.
     */
    private val xmppListener: XmppListener = XmppListener()

    //can be accessed from different threads
    internal val chatsCached: MutableMap<String, GroupChat> = ConcurrentHashMap()

    /**
     * Rooms joined only to learn their name after an invitation; onGroupChatRoomNameReceived
     * removes the entry and leaves the room again.
     */
    private val invitationRoomJids: CopyOnWriteArraySet<String> = CopyOnWriteArraySet()
    private val conferenceConfigRepository: ConferenceConfigRepository by inject()
    /**
     * When each room invitation arrived, in epoch milliseconds, keyed by bare room jid; dropped
     * once the room appears in a loaded room list.
     */
    val invitationReceivedTime: MutableMap<String, Long> = ConcurrentHashMap()
    /**
     * A PublishSubject replays nothing, so a subscriber gets only creation results emitted after
     * it subscribed.
     */
    private val groupChatCreationResultPublishSubject = PublishSubject.create<Result<GroupChat>>()
    /**
     * A plain mutable set, so adds, removes and the iteration in onGroupChatRoomsReceived must
     * happen on one thread.
     */
    private var xmppGroupChatRoomsListeners = mutableSetOf<GroupChatRoomsListener>()

    /**
     * The room the user has open; leaveRoom keeps it joined unless asked to leave it explicitly.
     */
    private var activeRoomJid: String? = null

    /**
     * Handler() binds to the looper of the calling thread, so init must be called on a thread that
     * has one.
     */
    fun init(service: ObserverService) {
        handler = Handler()
        xmppListener.xmppService = service.xmppService
        service.xmppService.addSimpleConnectionListener(xmppListener)
    }

    /**
     * Suspends until the manager's result arrives, returning an Error with no side effects when
     * there is no manager. On success, it posts the cache update and maps each room to a GroupChat
     * while keeping the server's pagination. On failure, it clears every group chat and returns
     * the same Error.
     */
    suspend fun loadGroupChats(param: GroupChatsRequestParam): Result<GroupChatsResponse> {
        Log.d(TAG, "loadGroupChats param: $param")
        val result = groupChatManager?.loadGroupChatRooms(param)?.receive()
            ?: return Error(message = "GroupChatManager is null")
        if (result is Success) {
            Log.d(TAG, "loadGroupChats response pagination: ${result.data.pagination}")
            onGroupChatRoomsReceived(param.isFirstPage(), result.data.rooms)
        }
        // Any non-Success result is treated as an Error here.
        return (result as? Success)?.run {
            Success(
                GroupChatsResponse(
                    data.rooms.map {
                        GroupChat(it)
                    },
                    data.pagination
                )
            )
        } ?: (result as Error).also { onGroupChatRoomsReceivedError() }
    }

    /**
     * The returned Boolean says only whether the check was queued on the handler, not whether
     * group chats are supported; the check itself clears all group chats when the config disables
     * them.
     */
    fun checkGroupChatSupported(): Boolean {
        return handler.post {
            if (!conferenceConfigRepository.conferenceConfig.isGroupChatsSupported) {
                removeAllGroupChats()
            }
        }
    }

    /**
     * The cache work is posted, but listeners are called right away on the calling thread, so they
     * can see the rooms before chatsCached holds them.
     */
    private fun onGroupChatRoomsReceived(isFirstPage: Boolean, rooms: Collection<GroupChatRoom>) {
        Log.d(TAG, "onGroupChatRoomsReceived size: ${rooms.size}")
        handler.post {
            // A first page replaces everything, and later pages only add to it.
            if (isFirstPage) {
                removeAllGroupChats()
            }
            val recentGroupChats = mutableSetOf<RecentChat>()
            val removedRecentGroupChatJids = LinphonePreferences.instance().removedRecentGroupChatJids
            val conferenceConfig = conferenceConfigRepository.conferenceConfig
            // Example: rooms A with a jid the config rejects, B with affiliation NONE and C in the
            // removed list are all skipped. Only a room that passes all three checks reaches the
            // cache and the recent chats.
            for (room in rooms) {
                if (!conferenceConfig.isGroupChatJid(room.jid)) {
                    Log.w(TAG, "Wrong Group Chat jid: ${room.jid}")
                    continue
                }
                if (room.currentUserAffiliation == Affiliation.NONE) {
                    Log.i(TAG, "User leaved group chat, jid: ${room.jid}")
                    continue
                }
                if (room.jid in removedRecentGroupChatJids) {
                    Log.i(TAG, "User removed group chat, jid: ${room.jid}")
                    continue
                }
                invitationReceivedTime.remove(room.jid.bare)
                chatsCached[room.jid.bare] = GroupChat(room)
                recentGroupChats.add(RecentChat(room.jid.bare, true, room.subject))
            }
            LinphonePreferences.instance().addRecentChats(recentGroupChats)
        }
        for (listener in xmppGroupChatRoomsListeners) {
            listener.onGroupChatRoomsReceived(rooms)
        }
    }

    /**
     * Clears the cache and stored recents, then asks the messaging list to redraw.
     */
    private fun onGroupChatRoomsReceivedError() {
        Log.d(TAG, "onGroupChatRoomsReceivedError")
        removeAllGroupChats()
        MessagingFragment.instanceAlt?.onRosterUpdated()
    }

    /**
     * Each jid is dropped from chatsCached at once, whatever the server answers. Only jids whose
     * removeRoom returned true come back. For example, with {a, b}, where a succeeds and b fails,
     * the result is {a}, yet both are gone from the cache. With no manager, it returns an empty
     * set and leaves the cache alone.
     */
    override suspend fun removeChats(chatJids: Set<Jid>): Set<Jid> {
        return supervisorScope {
            // supervisorScope keeps one failed async from cancelling the others, but awaitAll
            // still rethrows that failure to the caller.
            val gc = groupChatManager ?: return@supervisorScope emptySet()
            chatJids
                .map {
                    chatsCached.remove(it.bare)
                    async<Jid?> {
                        if(gc.removeRoom(it)) it else null
                    }
                }
                .awaitAll()
                .filterNotNull()
                .toSet()
        }
    }

    /**
     * Same lookup as the two-argument form, with no fallback name.
     */
    fun getGroupChat(roomJid: String): GroupChat {
        return getGroupChat(roomJid, null)
    }

    /**
     * Falls back to a new GroupChat named from the recent entry when the room is not cached.
     */
    fun getGroupChat(recentChat: RecentChat): GroupChat {
        return chatsCached[recentChat.jid] ?: GroupChat(recentChat.jid, recentChat.name)
    }

    /**
     * Looks first in the cache, then in the stored recent chats, and last builds a new chat. For
     * example, with roomJid "r", no cache entry, no recent entry and roomName null, the result is
     * named "r".
     */
    fun getGroupChat(roomJid: String, roomName: String? = null): GroupChat {
        return chatsCached[roomJid] ?: LinphonePreferences.instance().recentChats
            .firstOrNull { it.jid == roomJid }
            ?.let {
                GroupChat(
                    jid = it.jid,
                    name = it.name
                )
            } ?: GroupChat(
            jid = roomJid,
            name = roomName ?: roomJid
        )
    }

    @Synchronized
    private fun joinRoom(
        jid: String,
        groupChatManager: GroupChatManager,
        markActive: Boolean = false,
        errorListener: GroupChatJoinRoomErrorListener? = null
    ) {
        Log.d(TAG, "joinRoom jid: $jid, markActive: $markActive, isJoined: ${isJoined(jid)}")
        if (markActive) {
            activeRoomJid = jid
        }
        if (!isJoined(jid)) {
            groupChatManager.joinRoom(jid, errorListener)
        }
    }

    /**
     * The active room is left only when leaveIfActive is true, and leaving it clears
     * activeRoomJid. Other rooms are passed to the manager without first checking isJoined.
     */
    @Synchronized
    private fun leaveRoom(
        jid: String,
        groupChatManager: GroupChatManager,
        leaveIfActive: Boolean = false
    ) {
        Log.d(TAG, "leaveRoom jid: $jid, leaveIfActive: $leaveIfActive, isActiveRoom: ${isActiveRoom(jid)}")
        if (leaveIfActive || !isActiveRoom(jid)) {
            if (isActiveRoom(jid)) {
                activeRoomJid = null
            }
            groupChatManager.leaveRoom(jid)
        }
    }

    /**
     * Dropped silently when there is no connection, no manager or a dead connection thread, so
     * errorListener is not called in that case.
     */
    @JvmOverloads
    fun joinRoomAsync(
        jid: String,
        markActive: Boolean = false,
        errorListener: GroupChatJoinRoomErrorListener? = null
    ) {
        makeRequestOnConnectionThread(JoinGroupChatOnConnectionThread {
            joinRoom(jid, it, markActive, errorListener)
        })
    }

    /**
     * Dropped silently under the same conditions as joinRoomAsync.
     */
    fun leaveRoomAsync(jid: String, leaveIfActive: Boolean = false) {
        makeRequestOnConnectionThread(LeaveGroupChatOnConnectionThread {
            leaveRoom(jid, it, leaveIfActive)
        })
    }

    /**
     * False whenever there is no manager.
     */
    fun isJoined(jid: String): Boolean {
        return groupChatManager?.isJoined(jid) ?: false
    }

    fun loadGroupChatName() {
    }

    /**
     * Posted to the connection thread and dropped silently when no connection is available.
     */
    fun sendGroupChatState(jid: String, newState: ChatState) {
        makeRequestOnConnectionThread(SendGroupChatStateOnConnectionThread {
            it.sendCurrentChatState(jid, newState)
        })
    }

    /**
     * Runs on the calling thread. The new chat is cached under param.jid only on success, and both
     * outcomes are emitted to the creation subject before being returned.
     */
    fun createGroupChat(param: CreateGroupChatParam): Result<GroupChat> {
        val res = if (groupChatManager?.createGroupChat(param) == true) {
            val newGroupChat = GroupChat(param.jid, param.subject, Date())
            chatsCached[param.jid] = newGroupChat
            Success(newGroupChat)
        } else {
            Error(messageResId = R.string.cant_create_group_chat)
        }
        groupChatCreationResultPublishSubject.onNext(res)
        return res
    }

    /**
     * Returns Error only when there is no manager. Otherwise it returns Success without checking
     * what the manager calls did, and it skips an empty subject or empty member lists.
     */
    fun editGroupChat(param: EditGroupChatParam): Result<Unit> {
        val gcManager = groupChatManager ?: return Error()
        if (param.newSubject.isNotEmpty()) {
            changeGroupChatSubject(gcManager, param)
        }
        if (param.memberJidsToAdd.isNotEmpty()) {
            gcManager.addMembersToChat(param.jid, *param.memberJidsToAdd.toTypedArray())
        }
        if (param.memberJidsToRemove.isNotEmpty()) {
            gcManager.removeMembersFromChat(param.jid, *param.memberJidsToRemove.toTypedArray())
        }
        return Success(Unit)
    }

    /**
     * Changing the subject needs the room joined. leaveRoom without leaveIfActive keeps the active
     * room joined afterwards. This runs on the caller's thread, not the connection thread.
     */
    private fun changeGroupChatSubject(gcManager: GroupChatManager, param: EditGroupChatParam) {
        joinRoom(param.jid, gcManager)
        gcManager.changeGroupChatSubject(param.jid, param.newSubject)
        leaveRoom(param.jid, gcManager)
    }

    /**
     * Error when there is no manager; otherwise the manager's own result.
     */
    fun loadGroupChatMembers(
        chatJid: String
    ): Result<Set<Member>> {
        return groupChatManager?.loadGroupChatMembers(chatJid) ?: Error()
    }

    fun loadGroupChatAdmins(
        chatJid: String
    ): Result<Set<Member>> {
        return groupChatManager?.loadGroupChatAdmins(chatJid) ?: Error()
    }

    fun loadGroupChatOwners(
        chatJid: String
    ): Result<Set<Member>> {
        return groupChatManager?.loadGroupChatOwners(chatJid) ?: Error()
    }

    /**
     * Exposes the subject as an Observable, so callers can only subscribe.
     */
    fun observeGroupChatCreationResult(): Observable<Result<GroupChat>> {
        return groupChatCreationResultPublishSubject
    }

    /**
     * A null roomJid is ignored. An invited room is taken off the removed list even if it is
     * already known. Only a room missing from both the recents and the cache is recorded as an
     * invitation and joined, which is how its name is learned.
     */
    override fun onInvitationToGroupChatReceived(roomJid: String?) {
        roomJid ?: return
        handler.post {
            val isAlreadyInRecents = LinphonePreferences.instance().recentChats
                .find { it.isGroupChat && it.jid == roomJid } != null
            Log.d(TAG, "onInvitationToGroupChatReceived roomJid: $roomJid, isAlreadyInRecents: $isAlreadyInRecents")
            LinphonePreferences.instance().removeRemovedRecentChatJid(roomJid)
            if (!isAlreadyInRecents && !chatsCached.containsKey(roomJid)) {
                invitationRoomJids.add(roomJid)
                invitationReceivedTime[roomJid] = System.currentTimeMillis()
                joinRoomAsync(roomJid)
            }
        }
    }

    /**
     * For an invited room, this leaves it unless it is active and adds it to the recents only if
     * no load has cached it meanwhile. For any other room, it renames the chat in the cache, the
     * preferences and the open screens.
     */
    fun onGroupChatRoomNameReceived(roomJid: String, roomName: String) {
        handler.post {
            Log.d(TAG, "onGroupChatRoomNameReceived roomJid: $roomJid, roomName: $roomName")
            if (invitationRoomJids.contains(roomJid)) {
                invitationRoomJids.remove(roomJid)
                if (!isActiveRoom(roomJid)) {
                    leaveRoomAsync(roomJid)
                }
                if (!chatsCached.containsKey(roomJid)) {
                    LinphonePreferences.instance().addRecentChat(RecentChat(roomJid, true, roomName))
                    MessagingFragment.instanceAlt?.onRosterUpdated()
                }
            } else {
                if (chatsCached.containsKey(roomJid)) {
                    chatsCached[roomJid]?.name = roomName
                }
                LinphonePreferences.instance().updateRecentGroupChatName(roomJid, roomName)
                MessagingFragment.instanceAlt?.onRosterUpdated()
                ChatActivity.getInstance()?.setGroupChatName(roomJid, roomName)
            }
        }
    }

    /**
     * No-op when disconnected, because the listener goes straight to the current manager.
     */
    fun addGroupChatUserStateListener(listener: GroupChatUserStateListener) {
        xmppListener.xmppConnection?.groupChatManager?.addGroupChatUserStateListener(listener)
    }

    fun removeGroupChatUserStateListener(listener: GroupChatUserStateListener) {
        xmppListener.xmppConnection?.groupChatManager?.removeGroupChatUserStateListener(listener)
    }

    /**
     * No-op when disconnected, like the user-state listener methods.
     */
    fun addGroupChatEventsListener(listener: GroupChatEventsListener) {
        xmppListener.xmppConnection?.groupChatManager?.addGroupChatEventsListener(listener)
    }

    fun removeGroupChatEventsListener(listener: GroupChatEventsListener) {
        xmppListener.xmppConnection?.groupChatManager?.removeGroupChatEventsListener(listener)
    }

    /**
     * Adds the listener only when the same instance is not registered yet.
     */
    fun addXmppGroupChatRoomsListener(listener: GroupChatRoomsListener) {
        var contains = false
        for (mListener in xmppGroupChatRoomsListeners) {
            if (mListener === listener) {
                contains = true
            }
        }
        if (!contains) {
            xmppGroupChatRoomsListeners.add(listener)
        }
    }

    fun removeXmppGroupChatRoomsListener(listener: GroupChatRoomsListener) {
        xmppGroupChatRoomsListeners.remove(listener)
    }

    /**
     * Picks up the manager when the request is made and hands it to the request before posting.
     * Nothing runs when the handler or manager is missing or the connection thread has ended.
     */
    private fun makeRequestOnConnectionThread(request: RunnableOnConnectionThread) {
        val groupChatManager: GroupChatManager? = xmppListener.xmppConnection?.groupChatManager
        val handler: Handler? = ObserverService.instance?.xmppService?.connectionThread?.handler
        if (handler != null && groupChatManager != null && handler.looper.thread.isAlive) {
            request.groupChatManager = groupChatManager
            handler.post(request)
        }
    }

    /**
     * Clears both the in-memory cache and the stored recent group chats.
     */
    private fun removeAllGroupChats() {
        Log.d(TAG, "removeAllGroupChats")
        chatsCached.clear()
        LinphonePreferences.instance().clearRecentGroupChats()
    }

    /**
     * Only updates chats already cached; an unknown jid is ignored.
     */
    fun updateMissedForChat(chat: IChat, count: Int) {
        chatsCached[chat.jid]?.missedMessagesCount = count
    }

    private fun isActiveRoom(roomJid: String): Boolean {
        return activeRoomJid == roomJid
    }

    /**
     * Tracks the live connection. On connect, it tells the manager and subscribes this object to
     * invitations. On disconnect, it undoes both and clears the connection, which makes
     * groupChatManager null.
     */
    private class XmppListener() : DefaultConnectionListener {

        var xmppConnection: Connection? = null
        lateinit var xmppService: XMPPService

        override fun onXmppConnected() {
            xmppConnection = xmppService.connection?.also { connection ->
                connection.groupChatManager?.also { gm ->
                    gm.onXmppConnected()
                    gm.addGroupChatInviteListener(GroupChatsRemoteDataSource)
                }
            }
        }

        override fun onDisconnected(message: String?) {
            xmppConnection?.groupChatManager?.also {
                it.onXmppDisconnected()
                it.removeGroupChatInviteListener(GroupChatsRemoteDataSource)
            }
            xmppConnection = null
        }
    }
}
