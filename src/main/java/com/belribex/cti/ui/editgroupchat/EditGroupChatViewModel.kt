/*
 * Holds the edit state for a group chat screen: the subject the user typed and the selected
 * members, compared against the subject and members loaded from the server. Loading fetches the
 * room's members, resolves each one to a colleague through a flow, and publishes them in debounced
 * batches. The toggle methods rewrite membersLiveData and emit one membership event per change,
 * and isDataValid gates saving. editGroupChat then either creates a new room when no chat JID is
 * given, or sends the member differences and any changed subject.
 */
package com.belribex.cti.ui.editgroupchat

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belribex.cti.data.Colleague
import com.belribex.cti.data.chat.Affiliation
import com.belribex.cti.data.chat.Member
import com.belribex.cti.data.repository.ColleagueRepository
import com.belribex.cti.data.repository.GroupChatRepository
import com.belribex.cti.data.source.onSuccess
import com.belribex.cti.data.source.params.chat.CreateGroupChatParam
import com.belribex.cti.data.source.params.chat.EditGroupChatParam
import com.belribex.cti.data.source.params.chat.generateGroupChatJid
import com.belribex.cti.service.xmpp.XMPPAuthenticationLiveData
import com.belribex.cti.util.SingleLiveEvent
import com.belribex.cti.util.launchSilent
import com.belribex.data.ConferenceConfigRepository
import com.belribex.data.models.Jid

import kotlin.Pair

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

class EditGroupChatViewModel(
    private val conferenceConfigRepository: ConferenceConfigRepository,
    private val groupChatRepository: GroupChatRepository = GroupChatRepository(),
    private val colleagueRepository: ColleagueRepository = ColleagueRepository()) : ViewModel() {

    /**
     * Kept so that loadGroupChatMembersIfNeed does not start a second load while this one is still
     * running.
     */
    private var loadGroupChatMembersJob: Job? = null
    /**
     * Holds the pending publish; each arriving colleague cancels it, so a burst of arrivals within
     * 100 ms publishes only once.
     */
    private var membersProcessJob: Job? = null

    companion object {
        const val MAX_GROUP_CHAT_SUBJECT_LENGTH = 1024
    }

    val xmppConnectivityData = XMPPAuthenticationLiveData()

    /**
     * A typed subject counts as changed only when it is non-empty and differs from this value.
     */
    var originalSubject: String = ""
    /**
     * Snapshot of the server's members; it is the baseline for isDataValid and for the add and
     * remove lists in editGroupChat.
     */
    private val originalMembers = mutableSetOf<Member>()

    val changedSubjectLiveData = SingleLiveEvent<String>()
    val membersLiveData = MutableLiveData<Set<MemberItem>>()

    val colleagueMembershipChangedData = SingleLiveEvent<Pair<MemberItem, Boolean>>()

    private val changedSubject: String
        get() = changedSubjectLiveData.value ?: ""

    /**
     * Clearing the field yields an empty string, which counts as unchanged rather than as a
     * removed subject.
     */
    private val isSubjectChanged: Boolean
        get() = changedSubject.isNotEmpty() && originalSubject != changedSubject

    val members: Set<MemberItem>
        get() = membersLiveData.value ?: setOf()

    val isXMPPConnected: Boolean get() = xmppConnectivityData.value ?: false


    /**
     * For example, original "A", typed "B", with two members selected, passes the first branch.
     */
    fun isDataValid(): Boolean = when {
        isSubjectChanged && changedSubject.length <= MAX_GROUP_CHAT_SUBJECT_LENGTH && members.isNotEmpty() -> true
        // Any difference from the loaded member set is enough, even with the subject untouched,
        // provided the subject stays within 1024 characters.
        changedSubject.length <= MAX_GROUP_CHAT_SUBJECT_LENGTH && originalMembers != members.map { it.member }.toSet() -> true
        else -> false
    }

    fun loadGroupChatMembers(jid: String) {
        loadGroupChatMembersJob = viewModelScope.launch {
            groupChatRepository.getAllMembers(jid).onSuccess {
                onOriginalMembersLoaded(it)
            }
        }
    }

    fun loadGroupChatMembersIfNeed(jid: String) {
        // An empty loaded set is treated as not loaded, so such a room is fetched again on each
        // call.
        if (originalMembers.isEmpty() && loadGroupChatMembersJob?.isActive != true) {
            loadGroupChatMembers(jid)
        }
    }

    private suspend fun onOriginalMembersLoaded(originalMembers: Set<Member>) {
        this@EditGroupChatViewModel.originalMembers.clear()
        this@EditGroupChatViewModel.originalMembers.addAll(originalMembers)
        val memberItems = mutableSetOf<MemberItem>()
        // Colleagues are matched to members by bare JID; mapNotNull drops any colleague with no
        // matching member.
        colleagueRepository.getColleaguesFlow(originalMembers.map { it.jid }).mapNotNull { colleague ->
                    originalMembers.find { it.jid.bare == colleague.jid }
                        ?.let { MemberItem(it, colleague) }
        }.collect {
            memberItems.add(it)
            // Restarting the job with the growing set means the last run sees every colleague
            // collected so far.
            membersProcessJob?.cancel()
            membersProcessJob = processMemberItems(memberItems)
        }
    }

    // Debounces incoming items, then merges them into the member list sorted by affiliation and name
    private fun processMemberItems(items: Set<MemberItem>) = viewModelScope.launch {
        delay(100)
        // The comparator also decides duplicates: two items with the same affiliation and name
        // collapse into one, and the one from items, added first, is kept.
        val allItems = sortedSetOf(compareBy<MemberItem>(
            { it.member.affiliation.ordinal },
            { it.colleague.name }
        ), *(items + members).toTypedArray())
        membersLiveData.value = allItems
        // Emits an event for every item in the accumulated set, including items already announced
        // by an earlier run.
        items.forEach {
            colleagueMembershipChangedData.value = Pair(it, true)
        }
    }

    fun editGroupChat(chatJid: String?) {
        viewModelScope.launchSilent {
            if (chatJid.isNullOrEmpty())
                createGroupChat()
            else {

                // An unchanged subject is passed as an empty string.
                val subject = if (isSubjectChanged) changedSubject else ""
                val membersToAdd = mutableSetOf<Jid>()
                val membersToRemove = mutableSetOf<Jid>()
                // Example: original {a, b} and current {b, c} give remove {a} and add {c},
                // compared by Member equality.
                originalMembers.forEach { originalMember ->
                    if (members.find { it.member == originalMember } == null)
                        membersToRemove.add(originalMember.jid)
                }
                members.forEach {
                    if (!originalMembers.contains(it.member))
                        membersToAdd.add(it.member.jid)
                }
                val param = EditGroupChatParam(
                    chatJid,
                    subject,
                    membersToAdd,
                    membersToRemove
                )
                groupChatRepository.editGroupChat(param)
            }
        }
    }

    private suspend fun createGroupChat() {
        val newRoomJID = generateGroupChatJid(conferenceConfigRepository.conferenceConfig)
        // Creation stops without any call when no room JID could be generated.
        if (newRoomJID.isEmpty()) return
        val membersJIDs = mutableSetOf<Jid>()
        members.forEach {
            membersJIDs.add(it.member.jid)
        }
        // Unlike editing, the subject is sent as typed, even if it is empty.
        val param = CreateGroupChatParam(newRoomJID, changedSubject, membersJIDs)
        groupChatRepository.createGroupChat(param)
    }

    fun changeSubject(newSubject: String) {
        changedSubjectLiveData.value = newSubject
    }

    fun toggleMembership(member: MemberItem) {
        // Works on a copy, so membersLiveData receives a new set instead of the same instance
        // mutated in place.
        val members = this.members.toMutableSet()
        colleagueMembershipChangedData.value = if (members.contains(member)) {
            members.remove(member)
            Pair(member, false)
        } else {
            members.add(member)
            Pair(member, true)
        }
        membersLiveData.value = members
    }

    fun toggleMembership(colleague: Colleague) {
        val member = getMemberItem(colleague)
            ?: MemberItem(Member(Jid(colleague.jid), Affiliation.ADMIN), colleague)
        toggleMembership(member)
    }

    fun isMember(colleague: Colleague): Boolean {
        return getMemberItem(colleague) != null
    }

    fun getMemberItem(colleague: Colleague): MemberItem? {
        // Matches by colleague equality, so the same JID with different colleague data is not
        // found.
        return members.firstOrNull { it.colleague == colleague }
    }

}
