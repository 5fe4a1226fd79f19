/*
 * Wraps Smack's multi-user chat support for one XMPP connection: joining, leaving, creating and
 * destroying rooms, changing affiliations and subjects, sending messages and chat states, and
 * fetching a room list through a custom IQ. Incoming groupchat messages pass through a sync
 * listener, which reports any chat-state extension to the user-state listeners and then hands the
 * message to the message listeners. Once onXmppConnected has registered the presence listener,
 * presences are checked for room creation, destruction and removal of the current user, and these
 * are reported to the events listeners. createGroupChat sets lastCreatedRoomJid before creating a
 * room, so the creation presence that follows can be told apart from creation presences for other
 * rooms, which lead to destroyRoom. Only one room-list query is pending at a time: its two stanza
 * listeners and its channel sit in fields and are cleared when a result, an error or a newer query
 * arrives.
 */
package com.belribex.cti.service.xmpp.groupchat

import android.util.Log
import com.belribex.UserDetails
import com.belribex.cti.App
import com.belribex.cti.data.chat.Affiliation
import com.belribex.cti.data.chat.Member
import com.belribex.cti.data.source.Error
import com.belribex.cti.data.source.Result
import com.belribex.cti.data.source.Success
import com.belribex.cti.data.source.params.chat.CreateGroupChatParam
import com.belribex.cti.data.source.params.chat.GroupChatsRequestParam
import com.belribex.cti.service.xmpp.groupchat.elements.RoomListIQ
import com.belribex.cti.service.xmpp.groupchat.elements.RoomListResultIQ
import com.belribex.cti.service.xmpp.groupchat.listeners.GroupChatEventsListener
import com.belribex.cti.service.xmpp.groupchat.listeners.GroupChatInviteListener
import com.belribex.cti.service.xmpp.groupchat.listeners.GroupChatJoinRoomErrorListener
import com.belribex.cti.service.xmpp.groupchat.listeners.GroupChatMessagePacketListener
import com.belribex.cti.service.xmpp.groupchat.listeners.GroupChatUserStateListener
import com.belribex.cti.service.xmpp.groupchat.providers.RoomListProvider
import com.belribex.data.models.Jid
import java.util.WeakHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import org.jivesoftware.smack.Manager
import org.jivesoftware.smack.MessageListener
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.filter.AndFilter
import org.jivesoftware.smack.filter.IQTypeFilter
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.filter.StanzaIdFilter
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.roster.RosterListener
import org.jivesoftware.smackx.address.packet.MultipleAddresses
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension
import org.jivesoftware.smackx.muc.Affiliate
import org.jivesoftware.smackx.muc.DiscussionHistory
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.muc.packet.MUCUser
import org.jivesoftware.smackx.xdata.Form
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.jxmpp.util.XmppStringUtils
import org.linphone.LinphoneManager
import org.linphone.LinphonePreferences
import org.linphone.LinphoneUtils

/**
 * connection() is checked for null in the presence, room-list and listener-removal paths, so those
 * paths end without effect, or with an Error, when there is no connection.
 */
class GroupChatManager(connection: XMPPConnection) : Manager(connection) {

    companion object {
        val TAG = "GroupChatManager"
        init {
            // Runs once, when the companion object is initialised, so query elements in the
            // p1:room:list namespace are handed to RoomListProvider for parsing before any
            // instance sends a room-list query.
            ProviderManager.addIQProvider("query", "p1:room:list", RoomListProvider())
        }
    }

    /**
     * A LinkedHashSet keeps registration order, so listeners are called in the order they were
     * added; only this set's add, remove and fire are wrapped in synchronized.
     */
    private val xmppGroupChatMessageListeners = LinkedHashSet<GroupChatMessagePacketListener>()
    private val xmppGroupChatUserStateListeners = LinkedHashSet<GroupChatUserStateListener>()
    private val xmppGroupChatInviteListeners = LinkedHashSet<GroupChatInviteListener>()
    private val xmppGroupChatEventsListeners = LinkedHashSet<GroupChatEventsListener>()

    private val mucManager: MultiUserChatManager
    /**
     * Holds the last chat state recorded per room JID. A room with no entry reads as null, so the
     * first state recorded for any room always counts as a change.
     */
    private val multiUserChatStates = WeakHashMap<String, ChatState>()

    /**
     * Set by createGroupChat just before the create call. processPresencePacket clears it when the
     * matching creation presence arrives, and treats creation presences for any other room as
     * rooms to destroy.
     */
    private var lastCreatedRoomJid: String? = null

    /**
     * These three fields describe the one pending room-list query; initRoomsStanzaListeners fills
     * them and clearRoomsListeners empties all three.
     */
    private var roomsStanzaListener: StanzaListener? = null
    private var roomsErrorStanzaListener: StanzaListener? = null
    private var roomsSendChannel: SendChannel<Result<RoomListResultIQ>>? = null

    /**
     * Every path in interceptMessagePacket returns false, so each groupchat message reaches the
     * message listeners, including after its chat state has been reported.
     */
    private val messageListener = MessageListener { message ->
        if (!interceptMessagePacket(message)) {
            fireXMPPGroupChatMessageListener(message)
        }
    }

    /**
     * Only presenceChanged does any work; the roster entry callbacks are left empty.
     */
    private val rosterListener = object : RosterListener {
        override fun entriesAdded(p0: MutableCollection<String>?) {
        }

        override fun entriesUpdated(p0: MutableCollection<String>?) {
        }

        override fun entriesDeleted(p0: MutableCollection<String>?) {
        }

        override fun presenceChanged(presence: Presence?) {
            if (presence != null) {
                processPresencePacket(presence)
            }
        }
    }

    /**
     * The cast relies on onXmppConnected registering this listener with StanzaTypeFilter.PRESENCE,
     * so only Presence stanzas arrive here.
     */
    private val presenceStanzaListener = StanzaListener { packet ->
        rosterListener.presenceChanged(packet as Presence)
    }

    /**
     * Prefers the name in LinphoneManager's details and falls back to the preferences username
     * when the manager, its details or the name is null. joinRoom and createGroupChat use the
     * result as the room nickname.
     */
    private fun getCurrentUserNickname(): String? {
        return LinphoneManager.getInstance()?.mDetails?.name ?: LinphonePreferences.instance().usernameString
    }

    /**
     * The filter passes only type="groupchat" messages, so the cast to Message cannot fail.
     */
    init {
        // слушатель сообщений
        connection.addSyncStanzaListener({ packet ->
            val message = packet as Message
            messageListener.processMessage(message)
        }, AndFilter(MessageTypeFilter.GROUPCHAT))

        // getInstanceFor gives the single MultiUserChatManager tied to this connection, shared
        // with any other code using that connection.
        mucManager = MultiUserChatManager.getInstanceFor(connection)
        // Only the bare room JID is forwarded to the invite listeners; the inviter, reason,
        // password and message are dropped.
        mucManager.addInvitationListener { conn, room, inviter, reason, password, message  ->
            fireGroupChatInviteListener(room.room)
        }
    }

    /**
     * The caller reads one result from the returned channel. A Success carries the parsed
     * RoomListResultIQ. An Error means there was no connection, sending failed, the server
     * answered with an IQ error, or a newer query replaced this one.
     */
    fun loadGroupChatRooms(param: GroupChatsRequestParam): ReceiveChannel<Result<RoomListResultIQ>> {
        Log.d(TAG, "loadGroupChatRooms param: $param")
        return sendRoomListQuery(param)
    }

    /**
     * Blocks the calling thread until the server answers or the connection's reply timeout runs
     * out. SmackException types, such as no response, are not caught here and reach the caller.
     */
    fun joinRoom(jid: String, errorListener: GroupChatJoinRoomErrorListener? = null) {
        Log.d(TAG, "joinRoom jid: $jid")

        try {
            // Only the registration-required error reaches the caller's listener. Other XMPP
            // errors are only logged. No history is asked for: the archive gives it, and the join's
            // history would come in as new messages, ahead of the archive's older ones of the same time.
            mucManager.getMultiUserChat(jid).join(getCurrentUserNickname(), null, DiscussionHistory().apply { maxStanzas = 0 }, connection().packetReplyTimeout)
        } catch (e: XMPPException) {
            e.printStackTrace()
            Log.w(TAG, "joinRoom error: $Unit")
            val errorMessage = e.message

            if (errorListener != null) {
                when {
                    // The match is made on the exception's message text, so the listener fires
                    // whenever that text names the registration-required condition.
                    errorMessage != null && errorMessage.contains("registration-required") -> errorListener.onRegistrationRequired()
                }
            }
        }
    }

    /**
     * Failures are only printed, so the caller cannot tell whether the leave reached the server.
     */
    fun leaveRoom(jid: String) {
        Log.d(TAG, "leaveRoom jid: $jid")
        val mucChat = mucManager.getMultiUserChat(jid)

        try {
            mucChat.leave()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Destroys the room with no reason and no alternate room. The events listeners are told only
     * after destroy returns without an exception. processPresencePacket also uses this method to
     * remove rooms this manager did not ask to create.
     */
    fun destroyRoom(jid: String) {
        Log.i(TAG, "destroyRoom jid: $jid")
        try {
            mucManager.getMultiUserChat(jid).destroy(null, null)
            fireGroupChatRoomNotAvailable(jid)
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves first and ignores any failure, for example when the room was never joined, so the
     * revoke is still attempted. Returns true only when revoking the current user's membership
     * succeeds; either kind of failure is logged and gives false.
     */
    fun removeRoom(jid: Jid): Boolean {
        Log.i(TAG, "removeRoom jid: $jid")
        val jidStr = jid.bare
        val roomChat = mucManager.getMultiUserChat(jidStr)

        try {
            roomChat.leave()
        } catch (e: Exception) {
        }

        try {
            roomChat.revokeMembership(UserDetails.getJid())

            return true
        } catch (e: XMPPException.XMPPErrorException) {
            Log.w(TAG, "removeRooms: revokeMembership error jid: $jidStr, condition: ${e.xmppError?.condition}")
        } catch (e: Exception) {
            Log.w(TAG, "removeRooms: revokeMembership error jid: $jidStr, e: $e")
        }
        return false
    }

    /**
     * Reads the joined flag of the local MultiUserChat object; no request is sent to the server.
     */
    fun isJoined(jid: String): Boolean {
        return mucManager.getMultiUserChat(jid).isJoined
    }

    /**
     * The active state is added only when the room's recorded state was something else. For
     * example, after sendCurrentChatState(room, composing) the next message carries active, and a
     * second message after it does not.
     */
    @Throws(SmackException.NotConnectedException::class)
    fun sendMessage(roomJid: String, text: String) {
        val mucChat = mucManager.getMultiUserChat(roomJid)
        val message = mucChat.createMessage()
        message.body = text

        updateChatStateToActive(roomJid, message)
        mucChat.sendMessage(message)
    }

    /**
     * Follows the same chat-state rule as the text overload, but sends a packet the caller has
     * already built.
     */
    @Throws(SmackException.NotConnectedException::class)
    fun sendMessage(roomJid: String, packet: Message) {
        updateChatStateToActive(roomJid, packet)
        mucManager.getMultiUserChat(roomJid).sendMessage(packet)
    }

    fun createMessagePacket(jid: String): Message {
        return mucManager.getMultiUserChat(jid).createMessage()
    }

    /**
     * Records the state first, so a following sendMessage adds active only if newState was not
     * active. The stanza has no body and is sent even when the state is unchanged.
     */
    fun sendCurrentChatState(roomJid: String, newState: ChatState) {
        updateChatState(roomJid, newState)

        val message = Message()
        message.addExtension(ChatStateExtension(newState))

        val mucChat = mucManager.getMultiUserChat(roomJid)
        mucChat.sendMessage(message)
    }

    /**
     * Creates the room, submits an empty configuration form so the server's defaults are kept,
     * then sets the subject and adds the members. Returns false only when the create or
     * configuration step throws; subject and member failures are logged, and the method still
     * returns true. lastCreatedRoomJid is set before create because the creation presence can
     * arrive while create is still waiting.
     */
    fun createGroupChat(param: CreateGroupChatParam): Boolean {
        val mucChat = mucManager.getMultiUserChat(param.jid)

        try {
            Log.i(TAG, "createGroupChat param: $param")
            lastCreatedRoomJid = param.jid
            mucChat.create(getCurrentUserNickname())
        } catch (e: Exception) {
            Log.w(TAG, "createGroupChat: create room error param: $param, currentUserNickname: ${getCurrentUserNickname()}")
            e.printStackTrace()
            // Cleared so that a later creation presence for this room JID is not taken as the one
            // asked for.
            lastCreatedRoomJid = null
            return false
        }

        try {
            val answerForm = Form(DataForm.Type.submit)
            mucChat.sendConfigurationForm(answerForm)
        } catch (e: Exception) {
            Log.w(TAG, "createGroupChat: sendConfigurationForm error param: $param, currentUserNickname: ${getCurrentUserNickname()}")
            e.printStackTrace()
            return false
        }

        changeGroupChatSubject(mucChat, param.subject)
        addMembersToChat(mucChat, *param.userJids.toTypedArray())

        return true
    }

    /**
     * Each of the three loaders below asks the server for one affiliation list and maps it to
     * Member objects.
     */
    fun loadGroupChatMembers(chatJid: String): Result<Set<Member>> {
        return loadGroupChatAffiliates(chatJid) { chat ->
            chat.members
        }
    }

    fun loadGroupChatAdmins(chatJid: String): Result<Set<Member>> {
        return loadGroupChatAffiliates(chatJid) { chat ->
            chat.admins
        }
    }

    fun loadGroupChatOwners(chatJid: String): Result<Set<Member>> {
        return loadGroupChatAffiliates(chatJid) { chat ->
            chat.owners
        }
    }

    /**
     * Each Affiliate becomes a Member built from its JID and its affiliation enum name passed
     * through Affiliation.fromString. Any exception, including a server error or a timeout, gives
     * Error.
     */
    private fun loadGroupChatAffiliates(chatJid: String, affiliates: (mucChat: MultiUserChat) -> List<Affiliate>): Result<Set<Member>> {
        val mucChat = mucManager.getMultiUserChat(chatJid)

        return try {
            Success(affiliates(mucChat).map {
                Member(Jid(it.jid), Affiliation.fromString(it.affiliation.name))
            }.toSet())
        } catch (e: Exception) {
            Log.w(TAG, "loadGroupChatAffiliates error chatJid: $chatJid")
            e.printStackTrace();
            return Error(e);
        }
    }

    fun changeGroupChatSubject(chatJid: String, newSubject: String): Result<String> {
        val mucChat = mucManager.getMultiUserChat(chatJid)
        return changeGroupChatSubject(mucChat, newSubject)
    }

    /**
     * The Success carries the subject that was asked for, not a value read back from the server.
     */
    private fun changeGroupChatSubject(mucChat: MultiUserChat, newSubject: String): Result<String> {
        return try {
            mucChat.changeSubject(newSubject)
            Success(newSubject)
        } catch (e: Exception) {
            Log.w(TAG, "changeGroupChatSubject error muc: $mucChat, newSubject: $newSubject")
            e.printStackTrace()
            Error(e)
        }
    }

    fun addMembersToChat(chatJid: String, vararg memberJids: Jid): Unit {
        val mucChat = mucManager.getMultiUserChat(chatJid)
        addMembersToChat(mucChat, *memberJids)
    }

    /**
     * Grants admin to every JID in one request, then invites each JID separately. A failed grant
     * does not stop the invites, and one failed invite does not stop the rest. For example, three
     * JIDs give one admin request and three invitations.
     */
    private fun addMembersToChat(mucChat: MultiUserChat, vararg memberJids: Jid): Unit {
        try {
            mucChat.grantAdmin(memberJids.map {
                it.bare
            })
        } catch (e: Exception) {
            Log.w(TAG, "addMembersToChat: grantAdmin error muc: $mucChat, memberJids: $memberJids")
            e.printStackTrace()
        }

        memberJids.forEach {
            try {
                mucChat.invite(it.bare, null)
            } catch (e: Exception) {
                Log.w(TAG, "addMembersToChat: invite error muc: $mucChat, userJid: $it")
                e.printStackTrace()
            }
        }
    }

    /**
     * Revokes membership for all JIDs in one request; a failure is logged and affects the whole
     * batch.
     */
    fun removeMembersFromChat(chatJid: String, vararg memberJids: Jid): Unit {
        val mucChat = mucManager.getMultiUserChat(chatJid)

        try {
            mucChat.revokeMembership(memberJids.map {
                it.bare
            })
        } catch (e: Exception) {
            Log.w(TAG, "removeMembersFromChat error muc: $mucChat, memberJids: $memberJids")
            e.printStackTrace()
        }
    }

    fun onXmppConnected() {
        connection()?.let {
            // Room presences reach processPresencePacket only while this listener is registered,
            // from connect until disconnect. Stock Smack's roster reports only roster entries, so
            // every presence stanza is handed to the roster listener here.
            it.addAsyncStanzaListener(presenceStanzaListener, StanzaTypeFilter.PRESENCE)
        }
    }

    /**
     * Removes the same listener instance that onXmppConnected registered.
     */
    fun onXmppDisconnected() {
        connection()?.let {
            it.removeAsyncStanzaListener(presenceStanzaListener)
        }
    }

    /**
     * Removes both listeners from the connection and drops the channel reference, so the next
     * query starts with nothing pending.
     */
    private fun clearRoomsListeners() {
        if (roomsStanzaListener != null) {
            connection()?.removeSyncStanzaListener(roomsStanzaListener)
            roomsStanzaListener = null
        }

        if (roomsErrorStanzaListener != null) {
            connection()?.removeSyncStanzaListener(roomsErrorStanzaListener)
            roomsErrorStanzaListener = null
        }
        roomsSendChannel = null
    }

    /**
     * The extension is added only when updateChatState reports that the room's state changed to
     * active.
     */
    private fun updateChatStateToActive(roomJid: String, packet: Message) {
        if (updateChatState(roomJid, ChatState.active)) {
            packet.addExtension(ChatStateExtension(ChatState.active))
        }
    }

    /**
     * Returns true and stores newState only when it differs from the stored one. For example, null
     * to composing gives true, composing again gives false, and composing to active gives true.
     */
    private fun updateChatState(roomJid: String, newState: ChatState): Boolean {
        if (newState != multiUserChatStates[roomJid]) {
            multiUserChatStates[roomJid] = newState
            return true
        }

        return false
    }

    /**
     * Builds the room-list request from the domain, the maximum count and the time window in the
     * parameter.
     */
    private fun sendRoomListQuery(param: GroupChatsRequestParam): ReceiveChannel<Result<RoomListResultIQ>> {
        Log.d(TAG, "sendRoomListQuery param: $param")
        return sendRoomsRequestStanza(RoomListIQ(param.groupChatRoomDomain, param.max, param.timeMillisAfter, param.timeMillisBefore))
    }

    /**
     * A conflated channel keeps only its latest value, so trySend never waits for a receiver. With
     * no connection, an Error is sent at once and no stanza is sent.
     */
    private fun sendRoomsRequestStanza(stanza: Stanza): ReceiveChannel<Result<RoomListResultIQ>> {
        val channel = Channel<Result<RoomListResultIQ>>(Channel.CONFLATED)

        val connection = connection()
        if (connection == null) {
            channel.trySend(Error())
            return channel;
        }

        // The result filter needs the IQ type, the parsed class and this stanza's id. The error
        // filter needs only the type and the id, so replies to other requests are ignored.
        val iqFilter = AndFilter(IQTypeFilter.RESULT, StanzaTypeFilter(RoomListResultIQ::class.java), StanzaIdFilter(stanza))
        val iqErrorFilter = AndFilter(IQTypeFilter.ERROR, StanzaIdFilter(stanza))

        // A query still waiting for its reply is ended with an Error before this one replaces it.
        roomsSendChannel?.let { onErrorRetrieveRooms(it) }
        initRoomsStanzaListeners(channel)

        // The listeners are registered before the stanza is sent, so a fast reply cannot arrive
        // unheard.
        connection.addSyncStanzaListener(roomsStanzaListener, iqFilter)
        connection.addSyncStanzaListener(roomsErrorStanzaListener, iqErrorFilter)

        try {
            connection.sendStanza(stanza)
        } catch (e: Exception) {
            e.printStackTrace();
            // On a send failure, both listeners are removed and the channel receives an Error.
            onErrorRetrieveRooms(channel);
        }

        return channel;
    }

    private fun initRoomsStanzaListeners(sendChannel: SendChannel<Result<RoomListResultIQ>>) {
        // Clears the pending-query fields before delivering, so the listeners are gone by the time
        // the receiver sees the Success. Each closure sends to the channel it was created with,
        // not to whatever roomsSendChannel holds later.
        roomsStanzaListener = StanzaListener { packet ->
            if (packet is RoomListResultIQ) {
                val iq: RoomListResultIQ = packet

                clearRoomsListeners()

                try {
                    sendChannel.trySend(Success(iq))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        roomsErrorStanzaListener = createErrorStanzaListener(sendChannel);
        roomsSendChannel = sendChannel
    }

    /**
     * Logs the error carried by the stanza and ends the query the same way as a send failure.
     */
    private fun createErrorStanzaListener(sendChannel: SendChannel<Result<RoomListResultIQ>>): StanzaListener {
        return StanzaListener { packet ->
            Log.e(TAG, "error retrieving room list: ${packet.error}")
            onErrorRetrieveRooms(sendChannel)
        }
    }

    /**
     * Clears the pending-query fields first, then delivers an Error to the given channel.
     */
    private fun onErrorRetrieveRooms(sendChannel: SendChannel<Result<RoomListResultIQ>>) {
        clearRoomsListeners()

        try {
            sendChannel.trySend(Error());
        } catch (e: Exception) {
            e.printStackTrace();
        }
    }

    /**
     * The chat state comes from the extension's element name, the room from the bare sender JID,
     * and the colleague from the first address of type ofrom in the multiple-addresses extension.
     * For example, composing from room@conf/nick with ofrom alice@host/res fires (room@conf,
     * alice@host, composing). A missing multiple-addresses extension makes the cast throw, which
     * is printed, and no event fires.
     */
    private fun interceptMessagePacket(packet: Message): Boolean {
        val stateEx = packet.getExtension(ChatStateExtension.NAMESPACE) ?: return false

        try {
            val state = ChatState.valueOf(stateEx.elementName)
            val roomJid = XmppStringUtils.parseBareJid(packet.from) ?: return false

            val multipleAddresses = packet.getExtension(MultipleAddresses.ELEMENT, MultipleAddresses.NAMESPACE) as MultipleAddresses
            val ofromList = multipleAddresses.getAddressesOfType(MultipleAddresses.Type.ofrom)

            if (ofromList.isEmpty()) {
                Log.w(TAG, "interceptMessagePacket, ofrom list is empty")
                return false
            }

            val colleagueJid = XmppStringUtils.parseBareJid(ofromList[0].jid) ?: return false

            fireGroupChatUserStateListener(roomJid, colleagueJid, state)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * The checks run in order and at most one branch acts. A presence matching none of them
     * changes nothing.
     */
    private fun processPresencePacket(presence: Presence) {
        val roomJid = XmppStringUtils.parseBareJid(presence.from)

        /**
         * Когда мы создаем групповой чат, то в MUCUser'e приходят поля:
         * item: {
         *      affiliation: "OWNER",
         *      jid: <наш джид>
         * }
         * status: нас интересует код <status code='201'/>
         *
         * Такие события нельзя отфильтровать по нашему чату, поэтому отфильтровываем по jid пользователя
         * и ожидаем создание мг чатов только после отправки запроса на их создание.
         *
         * lastCreatedRoomJid - ставится, когда отсылаем запрос на создание мг чата - метод GroupChatManager.createGroupChat
         */

        when {
            isGroupChatCreationEvent(presence) -> {

                // A creation presence for any other room, including when no creation is pending,
                // destroys that room.
                if (roomJid != lastCreatedRoomJid) {
                    destroyRoom(roomJid)
                } else {
                    // Cleared so only one creation presence is matched to the request.
                    lastCreatedRoomJid = null
                }
            }
            isGroupChatDestroyEvent(presence) -> {
                fireGroupChatRoomNotAvailable(roomJid)
            }
            isCurrentUserKickedFromGroupChatEvent(presence) -> {
                fireGroupChatRoomNotAvailable(roomJid)
            }
        }
    }

    /**
     * Any presence whose muc#user extension holds a destroy element counts, whoever sent it.
     */
    private fun isGroupChatDestroyEvent(presence: Presence): Boolean {
        val mucUser = presence.getExtension<MUCUser>("x", "http://jabber.org/protocol/muc#user") ?: return false

        return mucUser.destroy != null
    }

    /**
     * True only for an unavailable presence with status 321, an item whose username equals the
     * current extension, and affiliation none. Any exception, such as a missing item, gives false.
     */
    private fun isCurrentUserKickedFromGroupChatEvent(presence: Presence): Boolean {
        if (presence.type != Presence.Type.unavailable) {
            return false
        }

        val mucUser = presence.getExtension<MUCUser>("x", "http://jabber.org/protocol/muc#user") ?: return false

        try {
            val currentUserUsername = App.getInstance().currentExtension

            val username = LinphoneUtils.getUsernameFromAddress(mucUser.item.jid)
            val affiliation = mucUser.item.affiliation.name
            return mucUser.status.contains(MUCUser.Status.REMOVED_AFFIL_CHANGE_321) && currentUserUsername == username && "NONE".equals(affiliation, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * True only when status 201 is present, the item's username equals the current extension, and
     * the affiliation is owner, compared without case. Exceptions give false.
     */
    private fun isGroupChatCreationEvent(presence: Presence): Boolean {
        val mucUser = presence.getExtension<MUCUser>("x", "http://jabber.org/protocol/muc#user") ?: return false

        try {
            val currentUserUsername = App.getInstance().currentExtension

            val username = LinphoneUtils.getUsernameFromAddress(mucUser.item.jid)
            val affiliation = mucUser.item.affiliation.name
            return mucUser.status.contains(MUCUser.Status.ROOM_CREATED_201) && currentUserUsername == username && "OWNER".equals(affiliation, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Adds the listener only when no registered entry is the same instance; the set already drops
     * entries equal by equals.
     */
    fun addXmppGroupChatMessageListener(listener: GroupChatMessagePacketListener) {
        synchronized(xmppGroupChatMessageListeners) {
            var contains = false
            for (existsListener in xmppGroupChatMessageListeners) {
                if (existsListener === listener) {
                    contains = true
                }
            }
            if (!contains) {
                xmppGroupChatMessageListeners.add(listener)
            }
        }
    }

    fun removeXmppGroupChatMessageListener(listener: GroupChatMessagePacketListener) {
        synchronized(xmppGroupChatMessageListeners) {
            xmppGroupChatMessageListeners.remove(listener)
        }
    }

    fun addGroupChatUserStateListener(listener: GroupChatUserStateListener) {
        var contains = false
        for (existsListener in xmppGroupChatUserStateListeners) {
            if (existsListener === listener) {
                contains = true
            }
        }
        if (!contains) {
            xmppGroupChatUserStateListeners.add(listener)
        }
    }

    fun removeGroupChatUserStateListener(listener: GroupChatUserStateListener) {
        xmppGroupChatUserStateListeners.remove(listener)
    }

    fun addGroupChatInviteListener(listener: GroupChatInviteListener) {
        var contains = false
        for (existsListener in xmppGroupChatInviteListeners) {
            if (existsListener === listener) {
                contains = true
            }
        }
        if (!contains) {
            xmppGroupChatInviteListeners.add(listener)
        }
    }

    fun removeGroupChatInviteListener(listener: GroupChatInviteListener) {
        xmppGroupChatInviteListeners.remove(listener)
    }

    fun addGroupChatEventsListener(listener: GroupChatEventsListener) {
        var contains = false
        for (existsListener in xmppGroupChatEventsListeners) {
            if (existsListener === listener) {
                contains = true
            }
        }
        if (!contains) {
            xmppGroupChatEventsListeners.add(listener)
        }
    }

    fun removeGroupChatEventsListener(listener: GroupChatEventsListener) {
        xmppGroupChatEventsListeners.remove(listener)
    }

    private fun fireXMPPGroupChatMessageListener(message: Message) {
        // Copies the set under the lock and calls the listeners outside it, so a listener can add
        // or remove listeners during dispatch without holding up other threads.
        for (listener in synchronized(xmppGroupChatMessageListeners) { xmppGroupChatMessageListeners.toList() }) {
            listener.onGroupChatMessageReceived(message)
        }
    }

    /**
     * Iterates the live set directly, unlike the message listeners, which are dispatched from a
     * copy.
     */
    private fun fireGroupChatUserStateListener(roomJid: String, colleagueJid: String, state: ChatState) {
        for (listener in xmppGroupChatUserStateListeners) {
            listener.groupChatUserStateChanged(roomJid, colleagueJid, state)
        }
    }

    private fun fireGroupChatInviteListener(roomJid: String) {
        for (listener in xmppGroupChatInviteListeners) {
            listener.onInvitationToGroupChatReceived(roomJid)
        }
    }

    private fun fireGroupChatRoomNotAvailable(roomJid: String) {
        for (listener in xmppGroupChatEventsListeners) {
            listener.onGroupChatRoomNotAvailableForCurrentUser(roomJid)
        }
    }
}
