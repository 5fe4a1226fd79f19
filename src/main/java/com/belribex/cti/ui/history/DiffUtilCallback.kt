/*
 * Tells DiffUtil how two voicemail lists differ. Rows are the same item when their messageId
 * matches, and unchanged only when the whole data class compares equal, so a change in selection
 * or progress rebinds the row.
 */
package com.belribex.cti.ui.history

import androidx.recyclerview.widget.DiffUtil

class DiffUtilCallback(
    private val oldData: List<VoicemailUiModel>,
    private val newData: List<VoicemailUiModel>,
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldData.size

    override fun getNewListSize() = newData.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldData[oldItemPosition].messageId == newData[newItemPosition].messageId
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldData[oldItemPosition] == newData[newItemPosition]
    }
}
