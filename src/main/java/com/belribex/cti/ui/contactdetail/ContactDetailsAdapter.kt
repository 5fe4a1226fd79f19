/*
 * Adapter that lets each Binder item decide its own row: the item's type selects the layout and
 * view holder through Binder's static helpers, and binding is handed back to the item itself.
 */
package com.belribex.cti.ui.contactdetail

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.belribex.cti.ui.base.BaseRecyclerBindableAdapter
import com.belribex.cti.ui.contactdetail.binder.Binder

class ContactDetailsAdapter : BaseRecyclerBindableAdapter<Binder, RecyclerView.ViewHolder>() {
    override fun getItemType(position: Int): Int {
        return getItem(position).type
    }

    override fun layoutId(type: Int): Int {
        return Binder.layoutId(type)
    }

    override fun viewHolder(view: View, type: Int): RecyclerView.ViewHolder {
        return Binder.viewHolder(view, type)
    }

    override fun onBindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int, type: Int) {
        getItem(position).onBindItemViewHolder(viewHolder, position)
    }
}
