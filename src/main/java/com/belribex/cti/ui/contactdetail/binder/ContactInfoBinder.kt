/*
 * Shows one labelled address row, such as an extension, mobile or email. Tapping it passes the
 * address string to the callback held in ContactInfo.
 */
package com.belribex.cti.ui.contactdetail.binder

import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.belribex.R

class ContactInfoBinder(private val info: ContactInfo) : Binder() {
    override fun onBindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContactInfoViewHolder).bind(info)
    }

    override val type: Int = TYPE_CONTACT_INFO

    class ContactInfoViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        private val txtAddressType: TextView = root.findViewById(R.id.txtAddressType)
        private val txtContactAddress: TextView = root.findViewById(R.id.txtContactAddress)

        fun bind(info: ContactInfo) {
            // The listener is reset on every bind, so a recycled row reports its own address.
            itemView.setOnClickListener { info.listener.invoke(info.address) }
            txtAddressType.setText(info.addressTypeStringId)
            // Set on every bind, because TextView marquee scrolling only runs while the view is
            // selected.
            txtContactAddress.isSelected = true
            txtContactAddress.text = info.address
        }
    }

    /**
     * Holds a label resource, the address that is both shown and passed on tap, and the tap
     * callback.
     */
    class ContactInfo(
        @StringRes val addressTypeStringId: Int,
        val address: String,
        val listener: (String) -> Unit
    )
}
