package com.belribex.cti.ui.base

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * A list adapter whose subclasses give, per row type, the layout to inflate and the view holder to
 * make, and bind the items. Header views added with addHeader sit before the items. The positions
 * handed to getItemType, getItem and onBindItemViewHolder count the items only, headers left out.
 */
abstract class BaseRecyclerBindableAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    val items: MutableList<T> = ArrayList()
    private val headers: MutableList<View> = ArrayList()

    @LayoutRes
    abstract fun layoutId(type: Int): Int

    abstract fun viewHolder(view: View, type: Int): VH

    abstract fun onBindItemViewHolder(viewHolder: VH, position: Int, type: Int)

    open fun getItemType(position: Int): Int = 0

    open fun getItem(position: Int): T = items[position]

    open fun addAll(list: List<T>) {
        val start = headers.size + items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    open fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    open fun addHeader(header: View) {
        headers.add(header)
        notifyItemInserted(headers.size - 1)
    }

    override fun getItemCount(): Int = headers.size + items.size

    override fun getItemViewType(position: Int): Int =
        if (position < headers.size) TYPE_HEADER - position else getItemType(position - headers.size)

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val headerIndex = TYPE_HEADER - viewType
        if (headerIndex in headers.indices) {
            return HeaderViewHolder(headers[headerIndex]) as VH
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutId(viewType), parent, false)
        return viewHolder(view, viewType)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        if (position < headers.size) return
        onBindItemViewHolder(holder, position - headers.size, getItemViewType(position))
    }

    private class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private companion object {
        /** Header n has view type TYPE_HEADER - n, below any item type. */
        const val TYPE_HEADER = Int.MIN_VALUE + 1000
    }
}
