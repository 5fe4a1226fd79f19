/*
 * Lays out a right-aligned row of round colleague avatars, at most the configured maximum,
 * followed by a "+N" text for the rest. The avatars that don't fit are kept off-screen in
 * exceedAvatars. update rebuilds both sets from a colleague list, then asks the supplied listener
 * to load images for the attached avatars that still have none. A click asks the same listener to
 * load the hidden ones and opens the DisplayedPopup, which lists every avatar returned by getAll.
 * Each avatar marks itself resolved when any image is set and tells the popup to redraw, so late
 * images appear in an open list; the view must be built with an Activity context.
 */
package com.belribex.cti.ui.widget

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.belribex.R
import com.belribex.cti.displayed.DisplayedColleague
import com.belribex.cti.util.formatTime
import de.hdodenhof.circleimageview.CircleImageView
import java.util.Date
import java.util.LinkedList

class DisplayedView : LinearLayout {

    /**
     * All four margins come from one dimension in setup and apply to every avatar and to the "+N"
     * text.
     */
    private var mChildMarginLeft = 0
    private var mChildMarginTop = 0
    private var mChildMarginRight = 0
    private var mChildMarginBottom = 0

    private var mChildWidth = 0
    private var mChildHeight = 0

    /**
     * Read in setup from an integer resource; avatars at or beyond this index go to exceedAvatars.
     */
    private var mMaxShowColleagues = 0

    /**
     * Stored only after the first update; until then a click opens the popup without asking for
     * any images.
     */
    private var listener: NotResolvedListener? = null

    /**
     * Holds the avatars past the maximum, which are never attached as children; each update
     * replaces it with a new list.
     */
    private var exceedAvatars: MutableList<AvatarColleague>? = null

    private var popup: DisplayedPopup? = null

    private var colleagues: List<DisplayedColleague>? = null

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        setup(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        setup(context)
    }

    /**
     * Clears the children, attaches the first maxShow avatars and stores the rest. For example, a
     * maximum of 3 with 5 colleagues gives three avatars plus "+2", with two avatars in
     * exceedAvatars.
     */
    fun update(colleagueList: List<DisplayedColleague>, listener: NotResolvedListener) {
        exceedAvatars = LinkedList()
        if (childCount > 0) {
            removeAllViews()
        }

        val maxShow = mMaxShowColleagues

        val list = colleagueList.toTypedArray()
        list.forEachIndexed { index, colleague ->
            if (index < maxShow) {
                addView(getViewForAvatar(colleague))
            } else {
                exceedAvatars?.add(getViewForAvatar(colleague))
            }
        }

        // The "+N" text is added only when some colleague didn't fit.
        if (list.size - maxShow > 0) {
            addView(getViewForExceed(list.size - maxShow))
        }

        this.colleagues = list.toList()

        // Runs before the field is assigned, so during this call the view still holds the previous
        // listener, or null.
        listener.resolveAvatars(this, getNotResolvedColleagues())
        this.listener = listener
    }

    /**
     * Returns only hidden avatars that still have no image; an absent or empty list yields an
     * empty result.
     */
    private fun getNotResolvedExceedColleagues(): List<AvatarColleague> {
        return if ((exceedAvatars?.size ?: 0) == 0) {
            emptyList()
        } else {
            exceedAvatars?.filter {
                it.isNotResolved()
            } ?: emptyList()
        }
    }

    private fun getNotResolvedColleagues(): List<AvatarColleague> {
        if (childCount == 0) {
            return emptyList()
        }

        val list: MutableList<AvatarColleague> = LinkedList()
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Skips the "+N" TextView, which is also a child.
            if (child !is AvatarColleague) {
                continue
            }

            if (child.isNotResolved()) {
                list.add(child)
            }
        }

        return list
    }

    interface NotResolvedListener {
        fun resolveAvatars(
            view: DisplayedView,
            colleagues: List<AvatarColleague>
        )
    }

    /**
     * Declared inner so that each avatar can reach this view's popup; the popup passes
     * colleagueExtension to ChatActivity on tap.
     */
    inner class AvatarColleague(context: Context, val colleagueExtension: String, date: Date) :
        CircleImageView(context) {

        var name: String = ""
        private var resolved = false
        var timeRead: String? = date.formatTime()

        fun isNotResolved(): Boolean {
            return !resolved
        }

        /**
         * Each of the three setters marks the avatar resolved and refreshes the popup if it is
         * showing; a null drawable still counts as resolved.
         */
        override fun setImageDrawable(drawable: Drawable?) {
            super.setImageDrawable(drawable)
            resolved = true
            popup?.notifyUpdated()
        }

        override fun setImageResource(resId: Int) {
            super.setImageResource(resId)
            resolved = true
            popup?.notifyUpdated()
        }

        override fun setImageBitmap(bm: Bitmap) {
            super.setImageBitmap(bm)
            resolved = true
            popup?.notifyUpdated()
        }

        fun notifyUpdated() {
            popup?.notifyUpdated()
        }
    }

    fun getAll(): Array<AvatarColleague> {
        // With more children than the maximum, the last child is the "+N" text and is left out.
        // For example, a maximum of 3 with 5 colleagues gives 4 children, showSize 3 and
        // exceedSize 2, so a 5-slot array holds the visible avatars first.
        val showSize = if (childCount > mMaxShowColleagues) childCount - 1 else childCount
        val exceedSize = exceedAvatars?.size ?: 0
        // After clear, or before any update, there are no children, so the result is empty.
        if (showSize == 0) {
            return emptyArray()
        }
        val list = arrayOfNulls<AvatarColleague>(showSize + exceedSize)
        for (i in 0 until showSize) {
            val child = getChildAt(i)
            if (child is AvatarColleague) {
                list[i] = child
            }
        }
        for (i in 0 until exceedSize) {
            list[showSize + i] = exceedAvatars?.get(i)
        }

        // Throws if any slot is still null, which happens only if a counted child is not an
        // avatar.
        return list.requireNoNulls()
    }

    /**
     * Removes only the attached views; exceedAvatars is kept, but getAll returns an empty result
     * while no children exist.
     */
    fun clear() {
        removeAllViews()
    }

    private fun setup(context: Context) {
        // Any non-Activity context fails here, before anything else is set up.
        if (context !is Activity) {
            throw IllegalArgumentException("context must be Activity context")
        }

        orientation = HORIZONTAL

        gravity = Gravity.END

        val resources = context.resources

        mChildWidth = resources.getDimensionPixelSize(R.dimen.avatar_displayed_width)
        mChildHeight = resources.getDimensionPixelSize(R.dimen.avatar_displayed_height)

        mMaxShowColleagues = resources.getInteger(R.integer.displayed_max_colleagues_show)

        mChildMarginLeft = resources.getDimensionPixelSize(R.dimen.avatar_displayed_margin_default)
        mChildMarginTop = resources.getDimensionPixelSize(R.dimen.avatar_displayed_margin_default)
        mChildMarginRight = resources.getDimensionPixelSize(R.dimen.avatar_displayed_margin_default)
        mChildMarginBottom = resources.getDimensionPixelSize(R.dimen.avatar_displayed_margin_default)

        // Each view owns one popup, anchored to itself through init.
        setPopup(DisplayedPopup(context))

        // Hidden avatars are requested only on click, then the popup opens; show does nothing if
        // the popup is already open.
        setOnClickListener {
            listener?.resolveAvatars(this, getNotResolvedExceedColleagues())
            popup?.show()
        }
    }

    private fun setPopup(popup: DisplayedPopup) {
        popup.init(this)
        this.popup = popup
    }

    private fun getViewForAvatar(colleague: DisplayedColleague): AvatarColleague {
        // Every avatar gets the same fixed size from resources, as does the "+N" text.
        val params = LayoutParams(mChildWidth, mChildHeight)
        params.setMargins(mChildMarginLeft, mChildMarginTop, mChildMarginRight, mChildMarginBottom)

        val extension = colleague.extension
        val timeRead = colleague.date
        val avatarColleague = AvatarColleague(context, extension, timeRead)
        avatarColleague.layoutParams = params
        return avatarColleague
    }

    private fun getViewForExceed(exceed: Int): TextView {
        val params = LayoutParams(mChildWidth, mChildHeight)
        params.setMargins(mChildMarginLeft, mChildMarginTop, mChildMarginRight, mChildMarginBottom)

        val exceedTextView = TextView(context)
        exceedTextView.layoutParams = params
        exceedTextView.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        exceedTextView.text = "+$exceed"

        return exceedTextView
    }
}
