/*
 * Builds the row lists for a contact detail RecyclerView and maps each row's integer type to a
 * layout and a view holder. Each factory returns Binder objects in display order. Most lists open
 * with a big separator row, and some put left-margin dividers between entries. A row's type
 * selects the layout in layoutId and the holder class in viewHolder. Each subclass's
 * onBindItemViewHolder then casts the holder to the class that viewHolder builds for that same
 * type, so these three places must stay in step.
 */
package com.belribex.cti.ui.contactdetail.binder

import android.view.View
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.belribex.R
import com.belribex.cti.data.CallLogInfo
import com.belribex.cti.data.Colleague
import com.belribex.cti.data.HistoryDownloadDetails

abstract class Binder {

    /**
     * Every subclass casts the holder to its own holder class, so a holder built for a different
     * type throws ClassCastException here.
     */
    abstract fun onBindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int)

    /**
     * This is the key passed to layoutId and viewHolder, so it must be one of the codes handled
     * below.
     */
    abstract val type: Int

    companion object {
        /**
         * The codes must stay distinct, because layoutId and viewHolder choose by equality alone.
         */
        const val TYPE_CALL_LOG = 224
        const val TYPE_CONTACT_INFO = 225
        const val TYPE_CHAT = 226
        const val TYPE_DOWNLOAD = 227
        /**
         * The two separator codes are private, so rows of these types are only made as EmptyBinder
         * instances by the factories here.
         */
        private const val TYPE_SEPARATOR_BIG = 228
        private const val TYPE_DIVIDER_WITH_LEFT_MARGIN = 229

        /**
         * Two call logs give three rows: separator, log, log. An empty array gives the separator
         * alone.
         */
        fun createCallLogBinders(callLogs: Array<CallLogInfo>): List<Binder> {
            return buildList {
                add(EmptyBinder(TYPE_SEPARATOR_BIG))
                callLogs.forEach { add(CallLogBinder(it)) }
            }
        }

        fun createContactInfoBinders(
            list: List<ContactInfoBinder.ContactInfo>,
        ): List<Binder> {
            return buildList {
                add(EmptyBinder(TYPE_SEPARATOR_BIG))
                // Dividers go only between entries: three infos give separator, info, divider,
                // info, divider, info. An empty list gives only the separator.
                list.forEachIndexed { index, contactInfo ->
                    if (index != 0) {
                        add(EmptyBinder(TYPE_DIVIDER_WITH_LEFT_MARGIN))
                    }
                    add(ContactInfoBinder(contactInfo))
                }
            }
        }

        fun createColleagueInfoBinders(
            colleague: Colleague,
            numberClicked: (String) -> Unit,
            emailClicked: (String) -> Unit
        ): List<Binder> {
            return buildList {
                add(EmptyBinder(TYPE_SEPARATOR_BIG))
                // The extension row has no divider before it. A colleague with only an email
                // therefore gets separator, divider, email, with the divider directly under the
                // separator.
                colleague.extension?.let {
                    add(
                        ContactInfoBinder(
                            ContactInfoBinder.ContactInfo(
                                R.string.extension,
                                it,
                                numberClicked
                            )
                        )
                    )
                }
                if(colleague.hasMobileNumber()) {
                    add(EmptyBinder(TYPE_DIVIDER_WITH_LEFT_MARGIN))
                    add(
                        ContactInfoBinder(
                            ContactInfoBinder.ContactInfo(
                                R.string.mobile,
                                colleague.mobileNumber,
                                numberClicked
                            )
                        )
                    )
                }
                if(colleague.hasEmail()) {
                    add(EmptyBinder(TYPE_DIVIDER_WITH_LEFT_MARGIN))
                    add(
                        ContactInfoBinder(
                            ContactInfoBinder.ContactInfo(
                                R.string.email,
                                colleague.email,
                                emailClicked
                            )
                        )
                    )
                }
            }
        }

        /**
         * Builds a one-entry list: separator, then a single address row labelled with the
         * extension string unless another label is passed.
         */
        fun createBinders(
            number: String, listener: (String) -> Unit, @StringRes addressTypeStringId: Int = R.string.extension
        ): List<Binder> {
            return buildList {
                add(EmptyBinder(TYPE_SEPARATOR_BIG))
                add(
                    ContactInfoBinder(
                        ContactInfoBinder.ContactInfo(
                            addressTypeStringId,
                            number,
                            listener,
                        )
                    )
                )
            }
        }

        fun createDownloadBinders(details: HistoryDownloadDetails, listener: ()-> Unit): List<Binder> {
            return buildList {
                add(EmptyBinder(TYPE_SEPARATOR_BIG))
                add(DownloadBinder(details, listener))
            }
        }

        /**
         * Gives a lone separator row for callers that build their own lists.
         */
        fun createBigSeparatorBinder(): Binder {
            return EmptyBinder(TYPE_SEPARATOR_BIG)
        }

        /**
         * Unlike the other factories, this list opens with a left-margin divider rather than a big
         * separator.
         */
        fun createChatBinders(colleague: Colleague, listener: (Colleague) -> Unit): List<Binder> {
            return buildList {
                add(EmptyBinder(TYPE_DIVIDER_WITH_LEFT_MARGIN))
                add(ChatBinder(colleague, listener))
            }
        }

        @LayoutRes
        fun layoutId(type: Int): Int {
            // TYPE_SEPARATOR_BIG has no branch of its own. It and any unknown code fall to else
            // and get the big separator layout.
            return when (type) {
                TYPE_CALL_LOG -> R.layout.item_contact_details_call_log
                TYPE_CONTACT_INFO -> R.layout.item_contact_details_contact_info
                TYPE_CHAT -> R.layout.item_contact_details_chat
                TYPE_DOWNLOAD -> R.layout.item_contact_details_download
                TYPE_DIVIDER_WITH_LEFT_MARGIN -> R.layout.item_contact_details_divider_with_left_margin
                else -> R.layout.item_contact_details_separator_big
            }
        }

        /**
         * Both separator types and any unknown code get DefaultViewHolder, which EmptyBinder's
         * empty bind never touches.
         */
        fun viewHolder(v: View, type: Int): RecyclerView.ViewHolder {
            return when (type) {
                TYPE_CALL_LOG -> CallLogBinder.CallLogViewHolder(v)
                TYPE_CONTACT_INFO -> ContactInfoBinder.ContactInfoViewHolder(v)
                TYPE_CHAT -> ChatBinder.ChatViewHolder(v)
                TYPE_DOWNLOAD -> DownloadBinder.DownloadViewHolder(v)
                else -> DefaultViewHolder(v)
            }
        }
    }

    /**
     * Only wraps the view. Nothing is bound to it.
     */
    private class DefaultViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
