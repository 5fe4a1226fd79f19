package com.belribex.cti.ui.feedback

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.belribex.R
import com.belribex.cti.data.source.feedback.TimingFeedbackDataSourceImpl
import com.belribex.databinding.DialogRateBinding

/**
 * Asks the user to rate the app. "Excellent" opens the app's store page, "Could improve" opens
 * the feedback screen with the stars given, "Remind later" asks again in a few months and
 * "Cancel" stops asking for this version. The remind button shows only when withRemind is set (the
 * prompt that comes by itself, not the one the user opened from the settings).
 */
class RateDialog : DialogFragment() {

    companion object {
        const val TAG = "RateDialog"
        private const val ARG_WITH_REMIND = "withRemind"

        @JvmStatic
        fun instance(withRemind: Boolean): RateDialog = RateDialog().apply {
            arguments = Bundle().apply { putBoolean(ARG_WITH_REMIND, withRemind) }
        }
    }

    private val timingFeedback = TimingFeedbackDataSourceImpl.instance

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogRateBinding.inflate(inflater, container, false)
        binding.btnRemind.visibility =
            if (arguments?.getBoolean(ARG_WITH_REMIND, false) == true) View.VISIBLE else View.GONE
        binding.btnExcellent.setOnClickListener {
            openStorePage()
            dismiss()
        }
        binding.btnImprove.setOnClickListener {
            startActivity(
                Intent(requireContext(), FeedBackActivity::class.java)
                    .putExtra(FeedBackActivity.RATING_VALUE, binding.ratingBar.rating.toInt())
            )
            dismiss()
        }
        binding.btnRemind.setOnClickListener {
            timingFeedback.remindMeLater = true
            dismiss()
        }
        binding.btnCancel.setOnClickListener {
            timingFeedback.cancelRateCurrentVersion()
            dismiss()
        }
        return binding.root
    }

    private fun openStorePage() {
        val context = requireContext()
        val uri = Uri.parse("market://details?id=" + context.packageName)
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.could_not_open_play_market, Toast.LENGTH_LONG).show()
        }
    }
}
