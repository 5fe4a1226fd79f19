/*
 * Shows colleague search results as selectable rows with a name, an avatar, a presence status and
 * a selection mark. Full binds set placeholders and ask AvatarModel and PresenceViewModel to load
 * data. onAvatarChanged, onPresenceChanged and onMembershipChanged then locate the row by jid and
 * refresh only the affected part through a payload. Presence and selection are kept on the mutable
 * items themselves. Rows whose presence is animating hold transient state so they are not recycled
 * mid-animation.
 */
package com.belribex.cti.ui.editgroupchat

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.belribex.R
import com.belribex.cti.data.Colleague
import com.belribex.cti.data.repository.Avatar
import com.belribex.cti.service.presence.ColleaguePresence
import com.belribex.cti.ui.viewmodel.AvatarModel
import com.belribex.cti.ui.viewmodel.PresenceViewModel
import com.belribex.cti.util.updateStatus
import com.belribex.data.models.Jid
import com.belribex.databinding.ItemSearchColleagueBinding
import org.linphone.LinphoneActivity

internal class SearchColleagueAdapter(
    private val avatarViewModel: AvatarModel,
    private val presenceViewModel: PresenceViewModel,
    private val itemClickListener: (SearchColleagueItem) -> Unit,
    private val avatarClickListener: (SearchColleagueItem) -> Unit
) : ListAdapter<SearchColleagueItem, SearchColleagueAdapter.SearchColleagueViewHolder>(DIFF_CALLBACK) {

    init {
        // Stable ids use colleague.id, so each colleague may appear only once in a submitted list.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        return getItem(position).colleague.id
    }

    /**
     * Searches for the first row whose colleague jid equals the bare form of the given Jid, and
     * returns null when none matches.
     */
    private fun findItem(colleagueJid: Jid): IndexedValue<SearchColleagueItem>? {
        return currentList.withIndex().firstOrNull { it.value.colleague.jid == colleagueJid.bare }
    }

    override fun getItemViewType(position: Int): Int {
        return DEFAULT_ITEM_VIEW_TYPE
    }

    override fun submitList(list: List<SearchColleagueItem>?) {
        // As a result every submission is drawn as a fresh insert, with each row going through a
        // full bind instead of a payload update.
        super.submitList(null) // reset first so the new list is not diffed against the old one
        super.submitList(list)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchColleagueViewHolder {
        val binding = DataBindingUtil.inflate<ItemSearchColleagueBinding>(
                LayoutInflater.from(parent.context),
                R.layout.item_search_colleague,
                parent,
                false
        )
        return SearchColleagueViewHolder(binding)
    }

    override fun onBindViewHolder(holder: SearchColleagueViewHolder, position: Int, payloads: MutableList<Any>) {
        // Empty payloads mean a full bind via the two-argument overload. Otherwise each payload
        // updates one part, and unknown payloads are ignored. The selection payload re-reads
        // isSelected from the current item because the string carries no data.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            for (payload in payloads) {
                when (payload) {
                    is Avatar -> holder.bindAvatar(payload.drawable)
                    is ColleaguePresence -> holder.bindPresence(payload)
                    PAYLOAD_SELECTION_CHANGED -> {
                        val item = getItem(position)
                        holder.bindSelection(item)
                    }
                }
            }
        }
    }

    override fun onBindViewHolder(holder: SearchColleagueViewHolder, position: Int) {
        val item = getItem(position)
        // Clicks go through onItemSelected rather than straight to itemClickListener so the
        // selection mark is refreshed after each click.
        holder.bind(item, avatarViewModel, presenceViewModel, this::onItemSelected, avatarClickListener)
    }

    override fun onViewDetachedFromWindow(holder: SearchColleagueViewHolder) {
        // A holder whose item has been removed has no adapter position, so there is no item to
        // inspect.
        if (holder.adapterPosition == RecyclerView.NO_POSITION) {
            return
        }
        val item = getItem(holder.adapterPosition)
        // Transient state is dropped on detach only when SearchColleagueItem.isAnimating reports
        // false for the row's presence.
        if (!SearchColleagueItem.isAnimating(item.colleaguePresence)) {
            holder.setTransientState(false)
        }
    }

    override fun onViewAttachedToWindow(holder: SearchColleagueViewHolder) {
        if (holder.adapterPosition == RecyclerView.NO_POSITION) {
            return
        }
        val item = getItem(holder.adapterPosition)
        // A row whose presence is animating is marked transient on attach, which keeps
        // RecyclerView from recycling its view.
        if (SearchColleagueItem.isAnimating(item.colleaguePresence)) {
            holder.setTransientState(true)
        }
    }

    private fun onItemSelected(item: SearchColleagueItem){
        itemClickListener.invoke(item)
        // The listener runs first, so bindSelection reads isSelected after any change the listener
        // made.
        notifyItemChanged(currentList.indexOf(item), PAYLOAD_SELECTION_CHANGED)
    }

    fun onMembershipChanged(colleagueJid: Jid, isMember:Boolean){
        // Updates the item in place and refreshes only its selection mark; a jid that is not in
        // the list is ignored.
        findItem(colleagueJid)?.let { (position, request) ->
            request.isSelected = isMember
            notifyItemChanged(position, PAYLOAD_SELECTION_CHANGED)
        }
    }

    fun onAvatarChanged(colleague: Colleague, avatar: Avatar) {
        val (position, _) = findItem(Jid(colleague.jid)) ?: return
        notifyItemChanged(position, avatar)
    }

    fun onPresenceChanged(colleague: Colleague, presence: ColleaguePresence) {
        val (position, request) = findItem(Jid(colleague.jid)) ?: return
        // Storing the presence on the item lets a later full bind reuse it through setupPresence
        // instead of loading it again.
        request.colleaguePresence = presence
        notifyItemChanged(position, presence)
    }

    class SearchColleagueViewHolder(private val binding: ItemSearchColleagueBinding) : RecyclerView.ViewHolder(binding.root) {

        fun setTransientState(value: Boolean) {
            // A view's transient state is a nested count. The flag makes sure each true is matched
            // by exactly one false, and repeated calls with the same value do nothing.
            when {
                value && !isTransientState -> {
                    itemView.setHasTransientState(true)
                    isTransientState = true
                }
                !value && isTransientState -> {
                    itemView.setHasTransientState(false)
                    isTransientState = false
                }
            }
        }

        var isTransientState = false
            private set

        fun bind(item:SearchColleagueItem,
                 vm: AvatarModel,
                 presenceViewModel: PresenceViewModel,
                 selectListener: (SearchColleagueItem) -> Unit,
                 avatarClickListener: (SearchColleagueItem) -> Unit,
        ) {
            itemView.setOnClickListener { selectListener.invoke(item) }
            binding.avatar.avatarContainer.setOnClickListener { avatarClickListener.invoke(item) }
            binding.txtColleagueName.text = item.colleague.name

             setupAvatar(item, vm)
             setupPresence(item, presenceViewModel)
             bindSelection(item)
        }

        private fun setupAvatar(item: SearchColleagueItem, vm: AvatarModel) {
            binding.avatar.ivAvatar.setImageResource(R.drawable.avatar)
            vm.loadAvatar(item.colleague)
        }

        private fun setupPresence(item: SearchColleagueItem, vm: PresenceViewModel) {
            // Without a stored presence the row shows offline and requests a load; a result
            // arriving via onPresenceChanged is then stored and bound.
            if (item.colleaguePresence == null) {
                loadPresence(item, vm)
            } else {
                bindPresence(item.colleaguePresence!!)
            }
        }

        fun bindAvatar(avatarDrawable: Drawable) {
            binding.avatar.ivAvatar.setImageDrawable(avatarDrawable)
        }

        fun bindPresence(presence: ColleaguePresence) {
            updateStatus(binding.avatar.statusBackground, binding.avatar.statusLed2, presence, itemView.context)
        }

        fun bindSelection(item: SearchColleagueItem){
            binding.txtSelection.isVisible = item.isSelected
        }

        private fun loadPresence(item: SearchColleagueItem, vm: PresenceViewModel) {
            LinphoneActivity.presenceOffline(binding.avatar.statusLed2)
            vm.loadPresence(item.colleague)
        }

    }

    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<SearchColleagueItem>() {

            override fun areItemsTheSame(oldItem: SearchColleagueItem, newItem: SearchColleagueItem): Boolean {
                return oldItem.colleague.id == newItem.colleague.id
            }

            override fun areContentsTheSame(oldItem: SearchColleagueItem, newItem: SearchColleagueItem): Boolean {
                // Selection and presence count as content, so a list where either differs rebinds
                // the row.
                return oldItem.colleague.name == newItem.colleague.name
                        && oldItem.isSelected == newItem.isSelected
                        && oldItem.colleaguePresence == newItem.colleaguePresence
            }
        }

        /**
         * Matched by equality in onBindViewHolder's payload handling.
         */
        private const val PAYLOAD_SELECTION_CHANGED = "SelectionChanged"

        /**
         * getItemViewType returns this for every row, so one layout serves all items.
         */
        const val DEFAULT_ITEM_VIEW_TYPE = 0

    }
}
