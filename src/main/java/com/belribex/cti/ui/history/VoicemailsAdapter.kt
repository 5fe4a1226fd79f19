/*
 * Shows voicemails as RecyclerView rows: each row is inflated from the call-groups event layout,
 * and its binding receives the row's model, the shared view model and the click listener.
 * Assigning `data` diffs the old list against the new one and dispatches only the changed
 * positions.
 */
package com.belribex.cti.ui.history

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.belribex.databinding.ItemCallGroupsEventBinding

class VoicemailsAdapter(
    private val voicemailsVm: VoicemailsViewModel,
    private val onClickItemListener: OnClickItemListener,
) :
    RecyclerView.Adapter<VoicemailsAdapter.ViewHolder>() {

    var data: List<VoicemailUiModel> = emptyList()
        set(value) {
            // The diff is computed against the old list still held in `field`. It is dispatched
            // after the assignment, so `getItemCount` and `onBindViewHolder` already see the new
            // list when the updates arrive.
            val diff = DiffUtil.calculateDiff(DiffUtilCallback(field, value))
            field = value
            diff.dispatchUpdatesTo(this)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            ItemCallGroupsEventBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.binding.item = data[position]
        holder.binding.callGroupsVm = voicemailsVm
        holder.binding.onClickItemListener = onClickItemListener
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(val binding: ItemCallGroupsEventBinding) :
        RecyclerView.ViewHolder(binding.root)

    interface OnClickItemListener {
        fun onClickItem(item: VoicemailUiModel)
    }
}
