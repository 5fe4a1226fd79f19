/*
 * Tracks whether a view's show or hide animation is idle or running as bit flags in one integer,
 * and holds the current animator and a scale value. The set methods replace all flags, add turns
 * one more on, flipState clears one, and is tests one.
 */
package com.belribex.cti.ui.animation

import android.animation.Animator

class ViewAnimationState {

    enum class State(val flag: Int) {
        IDLE(0x1),
        IN_PROGRESS(0x2),
        IN_PROGRESS_SHOWING_VIEW(0x4),
        IN_PROGRESS_HIDING_VIEW(0x8),
    }

    /**
     * Starts at 0, so before any set call every is() check returns false.
     */
    private var flags: Int = 0

    var animator: Animator? = null
        get() = field
        set(value) {
            // Replacing the animator first cancels the old one and drops its listeners.
            cancelAnimator()
            field = value
        }

    var scale: Float = 0F

    fun setIdle() {
        flags = State.IDLE.flag
    }

    fun setInProgressShowingView() {
        // Example: 0x2 or 0x4 gives 0x6, so both IN_PROGRESS and IN_PROGRESS_SHOWING_VIEW test
        // true.
        flags = State.IN_PROGRESS.flag or State.IN_PROGRESS_SHOWING_VIEW.flag
    }

    fun setInProgressHidingView() {
        flags = State.IN_PROGRESS.flag or State.IN_PROGRESS_HIDING_VIEW.flag
    }

    fun add(state: State) {
        flags = flags or state.flag
    }

    fun `is`(state: State): Boolean {
        return flags and state.flag == state.flag
    }

    fun cancelAnimator() {
        animator?.cancel()
        animator?.removeAllListeners()
    }

    // Clears the given state's flag
    fun flipState(state: State) {
        flags = flags and state.flag.inv()
    }
}
