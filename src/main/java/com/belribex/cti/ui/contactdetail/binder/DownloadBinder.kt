/*
 * Shows a download row that has two states chosen by details.isDataError. In the error state the
 * error message is shown and the download action is hidden. Otherwise a clickable download entry
 * shows details.downloadTextId. A divider between the two sections is shown only when both are
 * visible.
 */
package com.belribex.cti.ui.contactdetail.binder

import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.belribex.R
import com.belribex.cti.data.HistoryDownloadDetails

class DownloadBinder(
    val details: HistoryDownloadDetails,
    private val listener: () -> Unit
) : Binder() {

    override fun onBindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as DownloadViewHolder).bind(details, listener)
    }

    override val type: Int = TYPE_DOWNLOAD

    class DownloadViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        private val layoutDownload: View = root.findViewById(R.id.layoutDownload)
        private val layoutMessage: View = root.findViewById(R.id.layoutMessage)
        private val txtDownload: TextView = root.findViewById(R.id.txtDownload)
        private val txtMessage: TextView = root.findViewById(R.id.txtMessage)
        private val downloadMessageDivider: View = root.findViewById(R.id.downloadMessageDivider)

        fun bind(details: HistoryDownloadDetails, listener: ()-> Unit) {
            if(details.isDataError) {
                // Clearing the listener stops a recycled row from firing an earlier download
                // callback while hidden.
                layoutDownload.setOnClickListener(null)
                layoutDownload.visibility = View.GONE

                layoutMessage.visibility = View.VISIBLE
                txtMessage.text = details.errorMessage
            } else {
                layoutDownload.setOnClickListener { listener.invoke() }
                layoutDownload.visibility = View.VISIBLE

                layoutMessage.visibility = View.GONE
                // downloadTextId is read as a string resource id.
                txtDownload.setText(details.downloadTextId)
            }
            // With an error, the message is visible and the download is gone, so the divider is
            // GONE. It becomes VISIBLE only when both sections are shown.
            downloadMessageDivider.visibility =
                if (layoutMessage.isVisible && layoutDownload.isVisible) View.VISIBLE else View.GONE
        }
    }

    class ContactInfo(
        @StringRes val addressTypeStringId: Int,
        val address: String
    )
}
