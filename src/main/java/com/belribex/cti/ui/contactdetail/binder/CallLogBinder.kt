/*
 * Shows one call log entry as a row. The entry's date is converted into a Calendar and formatted,
 * its status is mapped to a direction label, and its time text is shown unchanged.
 */
package com.belribex.cti.ui.contactdetail.binder

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belribex.R
import com.belribex.cti.data.CallLogInfo
import com.belribex.cti.util.formatCallLogDetailDate
import java.util.Calendar

class CallLogBinder(private val callLog: CallLogInfo) : Binder() {
    override fun onBindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as CallLogViewHolder).bind(callLog)
    }

    override val type: Int = TYPE_CALL_LOG

    class CallLogViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        private val txtDate: TextView = root.findViewById(R.id.date)
        private val txtCallDirection: TextView = root.findViewById(R.id.callDirection)
        private val txtTime: TextView = root.findViewById(R.id.time)

        fun bind(callLog: CallLogInfo) {
            // callDate is converted to Long and read as milliseconds since the epoch, in the
            // default time zone of Calendar.getInstance.
            val cal = Calendar.getInstance().apply { timeInMillis = callLog.callDate.toLong() }
            txtDate.text = cal.formatCallLogDetailDate(itemView.context)
            txtCallDirection.setText(
                when(callLog.callStatus) {
                CallLogInfo.CallStatus.INCOMING -> R.string.call_state_incoming
                CallLogInfo.CallStatus.OUTGOING -> R.string.call_state_outgoing
                CallLogInfo.CallStatus.MISSED -> R.string.call_state_missed
            })
            // callTime is shown exactly as given, with no formatting.
            txtTime.text = callLog.callTime
        }
    }
}
