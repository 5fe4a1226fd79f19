/*
 * Lists a group chat's members, each row showing the colleague's name, an avatar and a remove icon
 * that is visible only when MemberItem allows removal. A full bind shows a placeholder and asks
 * AvatarModel to load the picture. onAvatarChanged later finds the row by member and swaps just
 * the image through an Avatar payload. Clicks on the row and on the remove container go to the
 * callbacks given to the constructor.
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
import com.belribex.cti.data.chat.Member
import com.belribex.cti.data.repository.Avatar
import com.belribex.cti.ui.viewmodel.AvatarModel
import com.belribex.databinding.ItemGroupChatMemberBinding

internal class MemberListAdapter(
    private val avatarViewModel: AvatarModel,
    private val itemClickListener: (MemberItem) -> Unit,
    private val removeItemClickListener: (MemberItem) -> Unit
) : ListAdapter<MemberItem, MemberListAdapter.MemberViewHolder>(DIFF_CALLBACK) {


    init {
        // Stable ids come from getItemId, so each colleague id must appear at most once in the
        // list; a duplicate would give two rows the same id.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        return getItem(position).colleague.id
    }

    /**
     * Searches the current list from the start using the member's equals, and returns the index
     * with the item, or null when the member is not shown.
     */
    fun findItem(member: Member): IndexedValue<MemberItem>? {
        return currentList.withIndex().firstOrNull { it.value.member == member }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        val binding = DataBindingUtil.inflate<ItemGroupChatMemberBinding>(
            LayoutInflater.from(parent.context),
            R.layout.item_group_chat_member,
            parent,
            false
        )
        return MemberViewHolder(binding)
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full rebind, which the base class routes to the
        // two-argument onBindViewHolder. Otherwise only the avatar is updated, and payloads of any
        // type other than Avatar are ignored.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            for (payload in payloads) {
                when (payload) {
                    is Avatar -> holder.bindAvatar(payload.drawable)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, avatarViewModel, itemClickListener, removeItemClickListener)
    }

    class MemberViewHolder(private val binding:ItemGroupChatMemberBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: MemberItem ,
                 vm: AvatarModel,
                 itemClickListener: (MemberItem) -> Unit,
                 removeItemClickListener: (MemberItem) -> Unit){
            setupAvatar(item, vm)
            itemView.setOnClickListener { itemClickListener.invoke(item) }
            binding.flIconRemoveMemberContainer.setOnClickListener {removeItemClickListener.invoke(item)}
            binding.txtColleagueName.text = item.colleague.name
            binding.tvIconRemoveMember.isVisible = item.canBeRemovedFromGroupChat
        }

        private fun setupAvatar(item: MemberItem, vm: AvatarModel) {
            // The placeholder is set first so a recycled row never shows another colleague's
            // picture before bindAvatar delivers the new one.
            binding.ivAvatar.setImageResource(R.drawable.avatar)
            vm.loadAvatar(item.colleague)
        }

        fun bindAvatar(avatarDrawable: Drawable) {
            binding.ivAvatar.setImageDrawable(avatarDrawable)
        }


    }


    companion object {
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<MemberItem>() {
            override fun areItemsTheSame(
                oldItem: MemberItem,
                newItem: MemberItem
            ): Boolean {
                return oldItem.colleague.id == newItem.colleague.id
            }

            override fun areContentsTheSame(
                oldItem: MemberItem,
                newItem: MemberItem
            ): Boolean {
                // Only name and affiliation count as content. Affiliation drives the remove icon,
                // so a change to it rebinds the row, while changes to other fields do not.
                return oldItem.colleague.name == newItem.colleague.name
                        && oldItem.member.affiliation == newItem.member.affiliation
        }
    }

    }

    fun onAvatarChanged(member: Member, avatar: Avatar) {
        // Returns quietly when the member is no longer in the list.
        val (position, _) = findItem(member) ?: return
        notifyItemChanged(position, avatar)
    }
}
