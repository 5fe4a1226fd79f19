/*
 * Screen for creating a group chat or, when a GroupChat extra arrives in the intent, editing that
 * chat's subject and members. EditGroupChatViewModel holds the subject, the member set and the
 * XMPP connectivity state, and its LiveData drives a horizontal member strip and a colleague
 * search list. Tapping a search result or a member's remove control toggles membership in that
 * view model, which then refreshes both adapters. Avatar and presence updates are forwarded to the
 * adapters through posted calls. Done is enabled only while the data is valid and XMPP is
 * connected; pressing it submits the change and closes the screen.
 */
package com.belribex.cti.ui.editgroupchat

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.core.widget.addTextChangedListener
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belribex.R
import com.belribex.cti.data.Colleague
import com.belribex.cti.data.chat.GroupChat
import com.belribex.cti.data.chat.IChat
import com.belribex.cti.ui.colleaguedetails.ColleagueDetailsActivity
import com.belribex.cti.ui.viewmodel.AvatarModel
import com.belribex.cti.ui.viewmodel.PresenceViewModel
import com.belribex.cti.util.hideKeyboard
import com.belribex.cti.util.saveAppVisibilityFlag
import com.belribex.cti.util.showEditTextDialog
import com.belribex.databinding.ActivityEditGroupChatBinding
import org.koin.androidx.viewmodel.ext.android.viewModel

class EditGroupChatActivity : AppCompatActivity() {
    /**
     * Comes from Koin, unlike the three view models below, which come from ViewModelProvider in
     * initViewModels.
     */
    private val editGCViewModel: EditGroupChatViewModel by viewModel()
    private lateinit var searchColleagueViewModel: SearchColleagueViewModel
    private lateinit var avatarViewModel: AvatarModel
    private lateinit var presenceViewModel: PresenceViewModel

    private lateinit var binding: ActivityEditGroupChatBinding
    /**
     * Null means a new chat is being created. It is set once in onCreate, and isEditMode is
     * derived from it.
     */
    private var groupChat: GroupChat? = null

    private val isEditMode
        get() = groupChat != null

    private lateinit var memberAdapter: MemberListAdapter
    private lateinit var colleagueAdapter: SearchColleagueAdapter
    private var changeSubjectDialog: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_edit_group_chat)
        // A missing extra, or one of another type, gives null through the safe cast, so the screen
        // opens in create mode.
        groupChat = intent.extras?.get(EXTRA_GROUP_CHAT) as? GroupChat
        // Order matters: the adapters need the avatar and presence view models, and the later
        // observers touch the lateinit adapters. So view models come first, then the lists, then
        // the observers.
        initViewModels()
        observeSubject()
        initViews()
        initMemberList()
        initSearchColleagueList()
        observeRecentColleagueList()
        observeAvatarData()
        observePresenceData()
        observeXMPPConnectivity()
        if (isEditMode) {
            initEditMode()
        }
    }

    override fun onResume() {
        super.onResume()
        saveAppVisibilityFlag(true)
        updateDoneButton()
        // A new chat has no subject, so the name prompt opens as soon as the screen shows. onStop
        // dismisses the prompt, so it reopens on return while the subject is still empty.
        if (binding.txtGroupChatSubject.text.isEmpty()) {
            showChangeSubjectDialog()
        }
    }

    override fun onPause() {
        saveAppVisibilityFlag(false)
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        changeSubjectDialog?.dismiss()
        hideKeyboard(binding.etSearchColleague)
    }

    override fun finish() {
        hideKeyboard(binding.etSearchColleague)
        super.finish()
    }

    private fun initViewModels() {
        val viewModelProvider = ViewModelProvider(this)
        searchColleagueViewModel = viewModelProvider.get(SearchColleagueViewModel::class.java)
        avatarViewModel = viewModelProvider.get(AvatarModel::class.java)
        presenceViewModel = viewModelProvider.get(PresenceViewModel::class.java)
    }

    private fun initEditMode() {
        val groupChat = groupChat!!
        editGCViewModel.originalSubject = groupChat.name
        binding.txtGroupChatSubject.text = groupChat.name
        editGCViewModel.loadGroupChatMembers(groupChat.jid)
    }

    private fun observeSubject() {
        editGCViewModel.changedSubjectLiveData.observe(this) {
            binding.txtGroupChatSubject.text = it
            updateDoneButton()
        }
    }

    private fun initSearchColleagueList() {
        colleagueAdapter = SearchColleagueAdapter(
            avatarViewModel = avatarViewModel,
            presenceViewModel = presenceViewModel,
            itemClickListener = this::onSearchItemClicked,
            avatarClickListener = this::onSearchItemAvatarClicked
        )
        binding.rvSearchResult.adapter = colleagueAdapter
        // Raises the pool size for view type 0 so more search rows can be reused when the list
        // scrolls.
        binding.rvSearchResult.recycledViewPool.setMaxRecycledViews(
            0,
            MAX_SEARCH_COLLEAGUE_RECYCLED_VIEWS
        )
        searchColleagueViewModel.searchColleagueResult.observe(this) {
            submitSearchResultList(it.orEmpty())
            binding.txtEmptySearchResult.isVisible = it.isNullOrEmpty()
        }
        editGCViewModel.colleagueMembershipChangedData.observe(this) {
            // Posted so the adapter update runs after the current layout pass rather than during
            // it.
            binding.rvSearchResult.post {
                colleagueAdapter.onMembershipChanged(it.first.member.jid, it.second)
            }
        }
    }

    private fun initMemberList() {
        memberAdapter = MemberListAdapter(
            avatarViewModel = avatarViewModel,
            itemClickListener = this::onMemberItemClicked,
            removeItemClickListener = this::onRemoveMemberClicked
        )
        binding.rvMemberList.adapter = memberAdapter
        binding.rvMemberList.addItemDecoration(MemberItemDecoration())
        binding.rvMemberList.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

        editGCViewModel.membersLiveData.observe(this) {
            // Passing a fresh copy makes the ListAdapter diff against a new instance. The strip
            // scrolls back to its start once the diff has been applied.
            memberAdapter.submitList(it.toList()) {
                binding.rvMemberList.scrollToPosition(0)
            }
            updateDoneButton()
        }
    }

    internal fun onSearchItemClicked(item: SearchColleagueItem) {
        val memberItem = editGCViewModel.getMemberItem(item.colleague)
        val memberListItem = memberItem?.member?.let(memberAdapter::findItem)
        // Members that cannot be removed from the group chat stay selected
        if (memberListItem?.value?.canBeRemovedFromGroupChat != false) {
            item.isSelected = !item.isSelected
            editGCViewModel.toggleMembership(item.colleague)
            // Clearing the query fires onSearchQueryTextChanged with empty text, so the list falls
            // back to recent colleagues.
            binding.etSearchColleague.text.clear()
        }
    }

    internal fun onSearchItemAvatarClicked(item: SearchColleagueItem) {
        ColleagueDetailsActivity.start(this, item.colleague as IChat)
    }

    internal fun onMemberItemClicked(item: MemberItem) {
        ColleagueDetailsActivity.start(this, item.colleague as IChat)
    }

    /**
     * Removal is toggled only for members that allow it. Other members ignore the tap.
     */
    internal fun onRemoveMemberClicked(item: MemberItem) {
        if (item.canBeRemovedFromGroupChat) {
            editGCViewModel.toggleMembership(item)
        }
    }

    private fun initViews() {
        binding.btnCancel.setOnClickListener { finish() }
        binding.btnDone.setOnClickListener {
            // The jid is null in create mode, so the view model receives no existing chat to edit.
            editGCViewModel.editGroupChat(groupChat?.jid)
            finish()
        }
        binding.txtGroupChatSubject.setOnClickListener { showChangeSubjectDialog() }
        binding.txtCancelSearch.setOnClickListener { binding.etSearchColleague.setText("") }
        binding.etSearchColleague.addTextChangedListener {
            // The text watcher can hand over a null Editable; in that case it is skipped.
            it?.let(this::onSearchQueryTextChanged)
        }
    }

    private fun updateDoneButton() {
        // Both conditions must hold. This is re-evaluated on resume and whenever the subject, the
        // members or the connectivity change.
        binding.btnDone.isEnabled = editGCViewModel.isDataValid() && editGCViewModel.isXMPPConnected
    }

    private fun onSearchQueryTextChanged(text: CharSequence) {
        // The search runs even for empty text. For empty text, the recent list is then submitted
        // directly and the empty-result label is hidden.
        searchColleagueViewModel.search(text.toString())
        if (text.isEmpty()) {
            binding.txtCancelSearch.isVisible = false
            binding.txtEmptySearchResult.isVisible = false
            submitSearchResultList(searchColleagueViewModel.getRecentColleagueList())
        } else {
            binding.txtCancelSearch.isVisible = true
        }
    }

    private fun showChangeSubjectDialog() {
        // onResume and a tap on the subject can both call this method, so this check keeps a
        // second dialog from stacking on top of the first.
        if (changeSubjectDialog?.isShowing == true) {
            return
        }
        val oldSubject = binding.txtGroupChatSubject.text.toString()
        // The entered text goes to changeSubject. observeSubject then shows it in the label and
        // rechecks the Done button.
        changeSubjectDialog = showEditTextDialog(
            ctx = this,
            title = R.string.group_name,
            editTextDefaultValue = oldSubject,
            maxTextLength = 1024,
            onDone = editGCViewModel::changeSubject,
            onCancel = {
                if (oldSubject.isEmpty()) {
                    // Cancelling the prompt when no subject was set yet abandons the screen, since
                    // a chat without a name cannot be saved.
                    finish()
                }
            }
        )
    }


    private fun observeRecentColleagueList() {
        searchColleagueViewModel.apply {
            recentColleagues.observe(this@EditGroupChatActivity) {
                // Recent colleagues fill the list only when it is empty and there is no query, so
                // they never replace search results that have already arrived.
                if (colleagueAdapter.itemCount == 0 && binding.etSearchColleague.text.isEmpty()) {
                    submitSearchResultList(it.orEmpty())
                }
            }
            loadRecentColleagueList()
        }
    }

    private fun submitSearchResultList(colleagues: List<Colleague>) {
        colleagueAdapter.submitList(colleagues.map {
            // isSelected starts from the current membership, so existing members appear already
            // selected.
            SearchColleagueItem(it, editGCViewModel.isMember(it))
        })
    }

    private fun observeAvatarData() {
        avatarViewModel.apply {
            colleagueAvatarData.observe(this@EditGroupChatActivity) {
                binding.rvSearchResult.post {
                    colleagueAdapter.onAvatarChanged(it.first, it.second)
                }
                // The member strip is updated only when the colleague whose avatar changed is
                // currently a member.
                editGCViewModel.getMemberItem(it.first)?.let { memberItem ->
                    binding.rvMemberList.post {
                        memberAdapter.onAvatarChanged(memberItem.member, it.second)
                    }
                }
            }
        }
    }

    private fun observePresenceData() {
        presenceViewModel.apply {
            colleaguePresenceData.observe(this@EditGroupChatActivity) {
                binding.rvSearchResult.post {
                    colleagueAdapter.onPresenceChanged(it.first, it.second)
                }
            }
        }
    }

    private fun observeXMPPConnectivity() {
        editGCViewModel.xmppConnectivityData.observe(this) { connected ->
            updateDoneButton()
            // On each reconnect, the members are reloaded if the view model needs them, and
            // avatars are requested again for every item now shown in both lists.
            if (connected) {
                if (isEditMode) {
                    editGCViewModel.loadGroupChatMembersIfNeed(groupChat!!.jid)
                }
                colleagueAdapter.currentList.forEach {
                    avatarViewModel.loadAvatar(it.colleague)
                }
                memberAdapter.currentList.forEach {
                    avatarViewModel.loadAvatar(it.colleague)
                }
            }
        }
    }

    companion object {
        private const val EXTRA_GROUP_CHAT = "extra_group_chat"
        const val MAX_SEARCH_COLLEAGUE_RECYCLED_VIEWS = 10

        /**
         * Opens the screen with no extra, so it starts in create mode with an empty subject.
         */
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, EditGroupChatActivity::class.java))
        }

        /**
         * Puts the chat into the intent under EXTRA_GROUP_CHAT, which onCreate reads back to enter
         * edit mode.
         */
        @JvmStatic
        fun start(context: Context, groupChat: GroupChat) {
            val intent = Intent(context, EditGroupChatActivity::class.java).apply {
                putExtra(EXTRA_GROUP_CHAT, groupChat)
            }
            context.startActivity(intent)
        }
    }
}
