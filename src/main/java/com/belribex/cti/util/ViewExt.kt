/*
 * Extension helpers for hiding views, enabling or disabling a view tree, and scrolling a ListView.
 * The scroll helpers combine a smooth scroll with delayed posts that snap the list to its final
 * place.
 */
package com.belribex.cti.util

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import kotlin.math.abs

fun View.makeGone() {
    visibility = View.GONE
}

fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

/**
 * Recurses into nested ViewGroups, so every descendant gets the same enabled state, not only
 * direct children.
 */
fun ViewGroup.enableChildren(enable: Boolean) {
    for (i in 0 until this.childCount) {
        val child = this.getChildAt(i)
        child.isEnabled = enable
        if (child is ViewGroup) {
            child.enableChildren(enable)
        }
    }
}


fun ListView.scrollToBeginningOfPosition(position: Int) {

    // A target next to the last visible row is selected at once with no smooth scroll.
    if (abs(position - lastVisiblePosition) == 1) {
        return setSelection(position)
    }

    smoothScrollToPosition(position)

    // After 50 ms, and again on the following message-queue pass, the row is selected to end up
    // exactly on it.
    postDelayed({
        setSelection(position)
        post { setSelection(position) }
    }, 50)
}

fun ListView.scrollToEnd() {

    val visibleCount = (lastVisiblePosition - firstVisiblePosition) + 1
    val atEnd = lastVisiblePosition == count - 1
    if (visibleCount == 1 && atEnd) {
        infiniteSmoothScrollMessageListDelayed()
        return
    }

    smoothScrollToPosition(count)

    postDelayed({
        setSelection(count)
        infiniteSmoothScrollMessageListDelayed()
    }, 50)
}


fun ListView.infiniteSmoothScrollMessageListDelayed() {
    // After 25 ms, scrolls down by the largest possible distance over 150 ms, which moves the list
    // as far down as it can go.
    postDelayed({ smoothScrollBy(Int.MAX_VALUE, 150) }, 25)
}
