/*
 * Shows a chat row with no bound text. Binding only hooks a tap that hands the colleague back to
 * the callback.
 */
package com.belribex.cti.ui.contactdetail.binder

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belribex.cti.data.Colleague

class ChatBinder(
    private val colleague: Colleague,
    private val listener: (Colleague) -> Unit
) : Binder() {

    override fun onBindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ChatViewHolder).bind(colleague, listener)
    }

    override val type: Int = TYPE_CHAT

    class ChatViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        fun bind(colleague: Colleague, listener: (Colleague) -> Unit) {
            // Each bind replaces the previous listener, so a recycled row calls back with its
            // current colleague.
            itemView.setOnClickListener { listener.invoke(colleague) }
        }
    }
}
