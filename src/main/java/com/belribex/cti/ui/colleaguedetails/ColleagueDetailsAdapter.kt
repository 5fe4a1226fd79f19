/*
 * Shows a colleague's details as a RecyclerView list with a divider between each pair of detail
 * rows. Setting colleagueDetails turns the model into rows with toList and redraws the list, but
 * those rows only set the item count. Even positions are detail rows and odd positions are
 * dividers. When a row is bound, its holder rebuilds the rows from the same model using its own
 * view's context, then picks its entry at position / 2.
 */
package com.belribex.cti.ui.colleaguedetails

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.belribex.R
import com.belribex.databinding.ItemColleagueDetailsInfoBinding

class ColleagueDetailsAdapter(private val context: ColleagueDetailsActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null gives an empty list. Each assignment rebuilds detailsList and redraws every row.
     */
    var colleagueDetails: ColleagueDetailsModel? = null
        set(value) {
            field = value
            detailsList = value?.toList(context) ?: emptyList()
            notifyDataSetChanged()
        }

    private var detailsList: List<ColleagueDetailsViewModel.DetailsListItem> = emptyList()

    /**
     * Position 0 is the first row, 1 a divider and 2 the second row, so the last position, 2n - 2,
     * is always a row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position % 2 == 0) {
            ViewType.Item.id // 0
        } else {
            ViewType.Divider.id // 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ViewType.Item.id -> {
                val binding: ItemColleagueDetailsInfoBinding = DataBindingUtil.inflate(
                    LayoutInflater.from(parent.context),
                    R.layout.item_colleague_details_info,
                    parent,
                    false
                )
                ItemViewHolder(binding)
            }
            else -> {
                DividerViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_contact_details_divider_with_left_margin, parent, false,
                    )
                )
            }
        }
    }

    /**
     * One divider sits between each pair of rows, so n rows take 2n - 1 positions; for example, 4
     * rows give 7, and no rows give 0.
     */
    override fun getItemCount(): Int = (detailsList.size * 2 - 1).coerceAtLeast(0)

    /**
     * Dividers get nothing bound. Rows stay unbound until a model is set, and the holder works out
     * which entry to show.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ItemViewHolder -> {
                colleagueDetails?.let { holder.bind(it, position) }
            }
            else -> return
        }
    }

    class ItemViewHolder(private val bindig: ItemColleagueDetailsInfoBinding) : RecyclerView.ViewHolder(bindig.root) {

        /**
         * Position 6 maps to entry 3 of a fresh toList. The entry's actions capture
         * itemView.context rather than the adapter's activity. Odd positions return at once
         * because they hold dividers.
         */
        fun bind(details: ColleagueDetailsModel, position: Int) {
            if (position % 2 != 0) return
            details
                .toList(itemView.context)[position / 2]
                .also { info ->
                    bindig.textViewTitle.text = itemView.context.getString(info.titleResId)
                    // Text and icon exclude each other: whichever the entry has is shown, and the
                    // other view is hidden.
                    info.text?.let { text ->
                        bindig.textViewText.text = text
                        bindig.textViewText.visibility = View.VISIBLE
                        bindig.textViewIcon.visibility = View.GONE
                    }
                    info.icon?.let { icon ->
                        bindig.textViewIcon.text = icon
                        bindig.textViewIcon.visibility = View.VISIBLE
                        bindig.textViewText.visibility = View.GONE
                    }
                    // When the entry has no action, null is passed, which clears any listener a
                    // recycled view kept from its earlier row. Returning true consumes the long
                    // press.
                    itemView.setOnLongClickListener(
                        info.onLongClick?.let { listener ->
                            View.OnLongClickListener {
                                listener()
                                true
                            }
                        }
                    )
                    itemView.setOnClickListener(
                        info.onClick?.let { listener ->
                            View.OnClickListener {
                                listener()
                            }
                        }
                    )
                    decorateItem(info)
                }
        }

        /**
         * Rows with a click action get chathams_blue text, except the extension row, which keeps
         * the default color even though it is clickable. The else branch resets the color that a
         * recycled view may still carry.
         */
        private fun decorateItem(item: ColleagueDetailsViewModel.DetailsListItem) {
            val resources = itemView.context.resources
            if (item.onClick != null && item.titleResId != R.string.extension) {
                bindig.textViewText.setTextColor(resources.getColor(R.color.chathams_blue))
            } else {
                bindig.textViewText.setTextColor(resources.getColor(R.color.text_default))
            }
        }
    }

    class DividerViewHolder(view: View) : RecyclerView.ViewHolder(view)

    enum class ViewType(val id: Int) {
        Item(0),
        Divider(1),
    }
}
