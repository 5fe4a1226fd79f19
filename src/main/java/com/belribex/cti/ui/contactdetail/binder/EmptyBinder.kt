/*
 * A row that carries only a type and binds nothing, used by the factories for separators and
 * dividers.
 */
package com.belribex.cti.ui.contactdetail.binder

import androidx.recyclerview.widget.RecyclerView

class EmptyBinder(override val type: Int) : Binder() {
    override fun onBindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) { }
}
