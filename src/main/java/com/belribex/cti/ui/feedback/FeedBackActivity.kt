/*
 * Collects a feedback message, with an optional log attachment, and sends it through
 * FeedBackViewModule. The rating comes from the launching intent and is passed unchanged to each
 * send. The feedback type is kept on the view model, so the chooser dialog and the send use the
 * same value. The view model's progress, error and mailSent streams drive a blocking progress
 * dialog, an error dialog and a success dialog that closes the screen.
 */
package com.belribex.cti.ui.feedback

import android.app.ProgressDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import com.belribex.R
import com.belribex.cti.util.saveAppVisibilityFlag
import com.belribex.cti.util.showFeedbackTypeChooserDialog
import com.belribex.cti.util.showMessageDialogWithOkButton
import com.belribex.cti.util.showMessageDialogWithOkButtonListener
import com.belribex.databinding.ActivityFeedBackBinding
import org.linphone.LinphoneManager

class FeedBackActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFeedBackBinding

    private lateinit var vm: FeedBackViewModule

    companion object {
        const val RATING_VALUE = "RATING_VALUE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_feed_back)
        // The dialog is not cancelable, so the user cannot dismiss it during a send; only a false
        // progress value closes it.
        val progress = ProgressDialog(this).also {
            it.setMessage(getString(R.string.wait))
            it.setCancelable(false)
            it.isIndeterminate = true
        }
        vm = ViewModelProvider(this).get(FeedBackViewModule::class.java)
        // A missing extra and a missing extras bundle both give 0.
        val rate = intent.extras?.getInt(RATING_VALUE, 0) ?: 0
        vm.progress.observe(this) {
            if (it) {
                progress.show()
            } else {
                progress.dismiss()
            }
        }
        // A throwable without a message shows an empty body under the Error title.
        vm.error.observe(this) {
            showMessageDialogWithOkButton(this, "Error", it.message ?: "")
        }
        if (LinphoneManager.font_awesome != null) binding.buttonBack.typeface = LinphoneManager.font_awesome
        window.statusBarColor = resources.getColor(R.color.chathams_blue)
        binding.buttonBack.setOnClickListener { finish() }
        // Every send from this screen uses the rate read once in onCreate.
        binding.btnSend.setOnClickListener {
            vm.sendFeedback(
                binding.edFeedback.text.toString(),
                binding.swAddLog.isChecked,
                rate
            )
        }
        binding.edFeedback.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                p0: CharSequence?, p1: Int, p2: Int, p3: Int
            ) {
            }

            override fun onTextChanged(
                text: CharSequence?, start: Int, beforeCount: Int, count: Int
            ) {
                // Keeps the send button disabled for whitespace-only text, matching the view
                // model's blank check.
                binding.btnSend.isEnabled = !text.isNullOrBlank()
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })
        vm.mailSent.observe(this) {
            showMessageDialogWithOkButtonListener(this, "", getString(R.string.feedback_sent_success)) {
                finish()
            }
        }
        // The log attachment switch is only usable when debug is enabled in the stored user info.
        vm.isDebugEnabledLiveData().observe(this) {
            binding.swAddLog.isEnabled = it
        }
        binding.feedbackType.text = vm.feedbackType.typeTitle
        // A null choice leaves both the label and the view model's type unchanged.
        binding.feedbackTypeContainer.setOnClickListener {
            showFeedbackTypeChooserDialog {
                if (it != null) {
                    binding.feedbackType.text = it.typeTitle
                    vm.feedbackType = it
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        saveAppVisibilityFlag(true)
    }

    override fun onPause() {
        // The flag is cleared before super.onPause, so it is true only between resume and pause.
        saveAppVisibilityFlag(false)

        super.onPause()
    }


}
