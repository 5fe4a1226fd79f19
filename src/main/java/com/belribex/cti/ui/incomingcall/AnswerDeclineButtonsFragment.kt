package com.belribex.cti.ui.incomingcall

import android.animation.ValueAnimator
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import com.belribex.R
import com.belribex.databinding.AnswerDeclineButtonsFragmentBinding

private const val ANIMATION_DURATION = 150L

private const val DEFAULT_BUTTON_SIZE: Int = 80
private const val ALPHA_MODIFIER: Float = 0.02f

/**
 * Two sliders: decline is dragged right from the left edge, answer left from the right edge;
 * releasing either one with its centre on the view centre fires the listener.
 */
class AnswerDeclineButtonsFragment : Fragment(), View.OnTouchListener {

    companion object {
        fun newInstance() = AnswerDeclineButtonsFragment()
    }

    private lateinit var binding: AnswerDeclineButtonsFragmentBinding
    private val tag = "AnswerDeclineButtons"
    private var viewWidth: Int = 0

    /**
     * Answer tracks its button's right edge (starts at viewWidth); decline tracks its button's
     * left margin (starts at 0).
     */
    private var answerSliderPosition: Int = 0
    private var declineSliderPosition: Int = 0

    private var slidingDecline: Boolean = false
    private var slidingAnswer: Boolean = false

    private var initialSlidingX: Float = 0f
    private var initialSliderPosition: Int = 0

    private var declineButtonWidth: Int = DEFAULT_BUTTON_SIZE
    private var answerButtonWidth: Int = DEFAULT_BUTTON_SIZE

    var onAnswerListener: OnAnswerListener? = null

    private var prevEventAction: Int = -1
    private var prevEventX: Int = -1

    /**
     * Kept in a field so a value set before onCreateView is applied when the view is created.
     */
    var answerText: String = "\uefee"
        set(value) {
            if (this::binding.isInitialized) {
                binding.tvAnswerButton.text = value
            }
            field = value
        }

    /**
     * Affects only the answer button: while false it does not move and the decline button does not
     * fade.
     */
    var enabled: Boolean = true
        set(value) {
            Log.d(tag, "enabled: $value")
            if (this::binding.isInitialized) {
                binding.tvAnswerButton.isEnabled = value
            }
            field = value
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate<AnswerDeclineButtonsFragmentBinding>(inflater, R.layout.answer_decline_buttons_fragment, container, false)
        binding.tvAnswerButton.text = answerText
        binding.tvAnswerButton.isEnabled = enabled
        setupView(binding.root)
        return binding.root
    }

    private fun setupView(view: View) {
        val observer = view.getViewTreeObserver()
        if (observer != null) {
            observer.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        viewWidth = view.getMeasuredWidth()
                        answerSliderPosition = viewWidth
                        answerButtonWidth = binding.tvAnswerButton.width
                        declineButtonWidth = binding.tvDeclineButton.width
                        resetDeclineButton()
                        resetAnswerButton()
                        val observerF = view.viewTreeObserver
                        // Removed after the first layout, because margin changes relayout the view
                        // and would otherwise reset the buttons mid-drag.
                        observerF?.removeOnGlobalLayoutListener(this)
                    }
                }
            )
        }
        view.setOnTouchListener(this)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Touch listeners are expected to call performClick so accessibility click handling still
        // happens.
        if (event.action == MotionEvent.ACTION_UP) {
            v.performClick()
        }
        val eventX = event.x.toInt()

        // repeated events with the same action and position are ignored
        if (prevEventAction != event.action || prevEventX != eventX) {
            prevEventAction = event.action
            prevEventX = eventX

            // Both handlers always return true, so the decline handler always runs; if the answer
            // handler returned false, the decline handler would be skipped.
            return handleMotionEventForAnswerButton(event) && handleMotionEventForDeclineButton(event)
        }
        return true
    }


    private fun handleMotionEventForDeclineButton(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (event.x > declineSliderPosition
                    && event.x < declineSliderPosition + declineButtonWidth
                ) { // user pressed left slider
                    slidingDecline = true
                    initialSlidingX = event.x
                    initialSliderPosition = declineSliderPosition
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!slidingDecline) return true

                // Example: viewWidth 400, button 80 gives a limit of 200 - 40 = 160, where the
                // button's centre sits on the view centre.
                declineSliderPosition = (initialSliderPosition + (event.x - initialSlidingX)).toInt()
                if (declineSliderPosition <= 0) {
                    declineSliderPosition = 0
                }
                if (declineSliderPosition >= viewWidth / 2 - declineButtonWidth / 2) {
                    declineSliderPosition = viewWidth / 2 - declineButtonWidth / 2
                } else {
                    // Integer percent of the way to the limit; alpha is 1 - percent * 0.02, so at
                    // 80 of 160 (50%) the answer button reaches 0, and past halfway the value goes
                    // below 0.
                    val newAlpha =
                        declineSliderPosition * 100 / (viewWidth / 2 - declineButtonWidth / 2)
                    binding.tvAnswerButton.alpha =
                        1f - (newAlpha * ALPHA_MODIFIER)
                }

                Log.d(tag, "Decline button offset: $declineSliderPosition")
                setMarginForDeclineButton(declineSliderPosition)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_OUTSIDE -> {
                if (!slidingDecline) return true

                // At the limit slidingDecline stays true and the position is not reset, so the
                // button stays at the centre after declining.
                if (declineSliderPosition >= viewWidth / 2 - declineButtonWidth / 2) {
                    onAnswerListener?.declineAction()
                } else {
                    slidingDecline = false
                    declineSliderPosition = 0
                    resetDeclineButton()
                }
            }
        }
        return true
    }

    private fun handleMotionEventForAnswerButton(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (event.x > answerSliderPosition - answerButtonWidth
                    && event.x < answerSliderPosition
                ) { // user pressed right slider
                    slidingAnswer = true
                    initialSlidingX = event.x
                    initialSliderPosition = answerSliderPosition
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!slidingAnswer) return true

                // The right edge moves by the leftward travel since ACTION_DOWN.
                answerSliderPosition =
                    (initialSliderPosition - (initialSlidingX - event.x)).toInt()
                if (answerSliderPosition >= viewWidth) {
                    answerSliderPosition = viewWidth
                }
                // Example: viewWidth 400, button 80 gives a stop at 240, and 400 - 240 = 160 is
                // the full travel used below.
                if (answerSliderPosition <= viewWidth / 2 + answerButtonWidth / 2) {
                    answerSliderPosition = viewWidth / 2 + answerButtonWidth / 2
                } else {
                    val newAlpha =
                        (viewWidth - answerSliderPosition) * 100 / (viewWidth - (viewWidth / 2 + answerButtonWidth / 2))
                    if (binding.tvAnswerButton.isEnabled) {
                        binding.tvDeclineButton.alpha =
                            1f - (newAlpha * ALPHA_MODIFIER)
                    }
                }

                Log.d(tag, "Answer button offset: ${viewWidth - answerSliderPosition}")
                // A right margin equals the distance from the right edge, e.g. 400 - 240 = 160.
                setMarginForAnswerButton(viewWidth - answerSliderPosition)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_OUTSIDE -> {
                if (!slidingAnswer) return true

                if (answerSliderPosition <= viewWidth / 2 + answerButtonWidth / 2
                    && slidingAnswer
                ) {
                    onAnswerListener?.answerAction()
                } else {
                    slidingAnswer = false
                    answerSliderPosition = viewWidth
                    resetAnswerButton()
                }
            }
        }
        return true
    }

    /**
     * Animates the margin back to 0 over ANIMATION_DURATION and restores the answer button's alpha
     * immediately.
     */
    private fun resetDeclineButton() {
        val leftMarginLayoutParams: RelativeLayout.LayoutParams =
            binding.tvDeclineButton.layoutParams as RelativeLayout.LayoutParams
        val animator =
            ValueAnimator.ofInt(leftMarginLayoutParams.leftMargin, 0)
        animator.addUpdateListener { valueAnimator ->
            leftMarginLayoutParams.leftMargin = valueAnimator.animatedValue as Int
            binding.tvDeclineButton.requestLayout()
        }
        animator.duration = ANIMATION_DURATION
        animator.start()
        binding.tvAnswerButton.alpha = 1f
    }

    private fun setMarginForDeclineButton(margin: Int) {
        val layoutParams: RelativeLayout.LayoutParams =
            binding.tvDeclineButton.layoutParams as RelativeLayout.LayoutParams
        layoutParams.setMargins(
            margin,
            layoutParams.topMargin,
            layoutParams.rightMargin,
            layoutParams.bottomMargin
        )
        // Reassigning the params makes the new margin take effect.
        binding.tvDeclineButton.layoutParams = layoutParams
    }

    private fun resetAnswerButton() {
        val rightMarginLayoutParams: RelativeLayout.LayoutParams =
            binding.tvAnswerButton.layoutParams as RelativeLayout.LayoutParams
        val animator =
            ValueAnimator.ofInt(rightMarginLayoutParams.rightMargin, 0)
        animator.addUpdateListener { valueAnimator ->
            rightMarginLayoutParams.rightMargin = valueAnimator.animatedValue as Int
            binding.tvAnswerButton.requestLayout()
        }
        animator.duration = ANIMATION_DURATION
        animator.start()
        binding.tvDeclineButton.alpha = 1f
    }

    private fun setMarginForAnswerButton(margin: Int) {
        // Only the margin is skipped; answerSliderPosition is still updated by the caller.
        if (!binding.tvAnswerButton.isEnabled) return
        val layoutParams: RelativeLayout.LayoutParams = binding.tvAnswerButton.layoutParams as RelativeLayout.LayoutParams
        layoutParams.setMargins(
            layoutParams.leftMargin,
            layoutParams.topMargin,
            margin,
            layoutParams.bottomMargin
        )
        binding.tvAnswerButton.layoutParams = layoutParams
    }
}
