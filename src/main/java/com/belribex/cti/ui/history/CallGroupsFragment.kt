/*
 * Lists the call groups' voicemails and gives each row an action sheet to call back, mark as read
 * or delete. Both view models come from the activity, so their state is shared with other
 * fragments in that activity. onCreateView passes the PBX function keys to the voicemails view
 * model and connects an adapter whose row clicks open the action sheet. It then starts two
 * collectors that run only while the view is STARTED: one copies each emitted list into the
 * adapter, and the other reloads and scrolls to the top whenever the call groups' unread count
 * changes. Each sheet button calls the view model and logs its own analytics event.
 */
package com.belribex.cti.ui.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.belribex.PbxHelper
import com.belribex.R
import com.belribex.cti.core.ui.ActionSheetDialogBuilder
import com.belribex.cti.data.analytics.Analytics
import com.belribex.cti.data.analytics.AnalyticsEvent
import com.belribex.cti.util.call
import com.belribex.databinding.FragmentCallGroupsBinding
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.activityViewModel

class CallGroupsFragment : Fragment() {

    private val analytics: Analytics by inject()

    /**
     * Scoped to the activity, so every fragment in that activity that asks for it gets this same
     * instance.
     */
    internal val voicemailsVm: VoicemailsViewModel by activityViewModel()
    internal val voicemailsSubscriptionVm: VoicemailsSubscriptionViewModel by activityViewModel()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val binding = DataBindingUtil.inflate<FragmentCallGroupsBinding>(
            inflater, R.layout.fragment_call_groups, container, false
        ).apply {
            // Binds layout observation to the view's lifecycle rather than the fragment's, so
            // bindings stop when the view is destroyed.
            lifecycleOwner = viewLifecycleOwner
            vm = voicemailsVm
            // The call groups' voicemail boxes are the function keys of type VM.
            voicemailsVm.setFunctionKeys(PbxHelper.getFunctionKey())
            val adapter = VoicemailsAdapter(voicemailsVm, object : VoicemailsAdapter.OnClickItemListener {
                override fun onClickItem(item: VoicemailUiModel) {
                    showContextDialog(item)
                }
            })
            recyclerViewEventList.adapter = adapter
            recyclerViewEventList.layoutManager = LinearLayoutManager(recyclerViewEventList.context)
            // With no item animator, replacing the adapter data redraws rows without change or
            // move animations.
            recyclerViewEventList.itemAnimator = null

            viewLifecycleOwner.lifecycleScope.launch {
                // The collection is cancelled on STOP and starts again from scratch on each later
                // START.
                viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    voicemailsVm.events.collectLatest {
                        adapter.data = it
                    }
                }
            }
            viewLifecycleOwner.lifecycleScope.launch {
                viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    // Reload the list whenever the unread count changes
                    voicemailsSubscriptionVm.callGroupsUnreadCount.collectLatest {
                        // Each count emission requests a reload and then jumps to the first row.
                        voicemailsVm.fetchVoicemails()
                        recyclerViewEventList.scrollToPosition(0)
                    }
                }
            }
        }
        return binding.root
    }

    private fun showContextDialog(item: VoicemailUiModel) {
        try {
            ActionSheetDialogBuilder(this)
                .title(item.name)
                .cancelButton()
                .defaultButton(getString(R.string.call)) {
                    // requireContext throws if the fragment is no longer attached when the button
                    // is tapped.
                    call(requireContext(), item.phone)
                    analytics.logEvent(AnalyticsEvent("History_CG_ContMenuCall"))
                }
                .defaultButton(getString(R.string.mark_as_read)) {
                    // A message is identified by both its voicemail extension and its message id.
                    voicemailsVm.markVoicemailAsRead(item.voicemailExtension, item.messageId)
                    analytics.logEvent(AnalyticsEvent("History_CG_ContMenuRead"))
                }
                .defaultButton(getString(R.string.delete)) {
                    voicemailsVm.deleteVoicemail(item.voicemailExtension, item.messageId)
                    analytics.logEvent(AnalyticsEvent("History_CG_ContMenuDeleted"))
                }
                .build()
                .show()
        } catch (e: Exception) {
            // Any exception while building or showing the sheet is only printed, so the sheet
            // simply does not appear.
            e.printStackTrace()
        }
    }
}
