/*
 * Shows, above a DisplayedView, a drop-down list of every colleague avatar that view holds, both
 * visible and hidden. Each row has an avatar, a name and a read time, under a header built from
 * the read_by_format string and the row count. init must be called with the anchor before show,
 * because the adapter, the sizes and the context all come from that view. Each show from a hidden
 * state runs popup(), which builds a fresh adapter from the anchor's getAll(), measures the rows
 * and header to fix the width and the upward offset, then opens the window. Avatars that load
 * later call notifyUpdated, which redraws rows only while the window is showing; tapping a row
 * opens a chat for that colleague's extension.
 */
package com.belribex.cti.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.ContextCompat
import com.belribex.R
import com.belribex.cti.ChatActivity
import kotlin.math.max

class DisplayedPopup : ListPopupWindow {

    /**
     * Set only by init; popup() and the Adapter constructor both read it, so init must run before
     * show.
     */
    private lateinit var displayedView: DisplayedView
    /**
     * Replaced on every popup(). notifyUpdated touches it only while showing, which can only
     * happen after popup() has assigned it.
     */
    private lateinit var adapter: Adapter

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
     * Skips the rebuild while the popup is already open, so a second click on the anchor does not
     * re-measure or reset the list.
     */
    override fun show() {
        if (!isShowing) {
            popup()
        }
    }

    fun init(anchor: DisplayedView) {
        anchorView = anchor
        displayedView = anchor
    }

    fun notifyUpdated() {
        if (isShowing) {
            adapter.notifyDataSetChanged()
        }
    }

    private fun setup(context: Context) {
        setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.balloon1_disp))

        setDropDownGravity(Gravity.END)
        setListSelector(ContextCompat.getDrawable(context, R.drawable.list_selector))

        setOnDismissListener { dismiss() }

        // Reads the item from the adapter of the list that was tapped; a null item opens no chat.
        setOnItemClickListener { parent, view, position, id ->
            val adapter = parent.adapter as Adapter
            val item = adapter.getItem(position)
            if (item != null) {
                ChatActivity.start(view.context, item.colleagueExtension)
            }
        }
    }

    @SuppressLint("InflateParams")
    private fun popup() {
        // A new adapter takes a fresh snapshot of getAll() each time, so avatars added since the
        // last show are included.
        adapter = Adapter()
        setAdapter(adapter)

        val listSize = measure(adapter)

        val listHeight = listSize.y
        val listWidth = listSize.x

        val titleView = getTitleView(adapter)
        val titleSize = measurePrompt(titleView)

        val anchorHeight = displayedView.height

        // Total content height is all rows plus the header. For example, three 120px rows and a
        // 60px header give 420.
        val whatsUpHeight = listHeight + titleSize.y

        val context = displayedView.context
        // The content-sized placeholder is wrapped in a frame that carries the popup's own
        // background, so the measured height also counts that drawable's padding. For example, 420
        // of content plus 20px of padding at top and bottom measures 460.
        val frameLayout = FrameLayout(context)
        frameLayout.background = background

        val offsetEndListView = View(displayedView.context)
        offsetEndListView.layoutParams = MarginLayoutParams(listWidth, whatsUpHeight)

        frameLayout.addView(offsetEndListView)
        frameLayout.measure(
            MeasureSpec.makeMeasureSpec(
                0,
                MeasureSpec.UNSPECIFIED
            ), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )

        val displayedHeight = frameLayout.measuredHeight

        val horizontalOffset = displayedView.context.resources.getDimensionPixelSize(R.dimen.displayed_margin_end)

        // The width is the widest row, already capped at the screen width in measure().
        setContentWidth(listWidth)
        setPromptView(titleView)

        // The negative offset lifts the popup by its own full height plus the anchor's height, so
        // it sits above the anchor instead of below it. With 460 and a 48px anchor the offset is
        // -508.
        verticalOffset = -displayedHeight - anchorHeight
        setHorizontalOffset(horizontalOffset)
        super.show()
    }

    /**
     * Measures with no constraints, so the header reports its natural size, including the bottom
     * padding set in getTitleView.
     */
    private fun measurePrompt(view: View): Point {
        view.measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
        return Point(view.measuredWidth, view.measuredHeight)
    }

    private fun getTitleView(itemAdapter: Adapter): View {
        val context = displayedView.context
        val view = TextView(context)
        val format = context.resources.getString(R.string.read_by_format)
        // The count passed to the format covers every row, so hidden colleagues are included.
        val title = String.format(format, itemAdapter.count)
        view.text = title

        view.setPadding(0, 0, 0, getPixelFromDimension(context, R.dimen.displayed_popup_header_bottom_padding))
        return view
    }

    private fun getPixelFromDimension(context: Context, dimens: Int): Int {
        return context.resources.getDimensionPixelSize(dimens)
    }

    @SuppressLint("InflateParams")
    private fun measure(itemAdapter: Adapter): Point {
        // Without an anchor there is no context to inflate with, so both sides fall back to
        // WRAP_CONTENT (-2).
        if (anchorView == null) {
            return Point(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val itemWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        val itemHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)

        var maxWidth = 0

        var height = 0

        // A single row view is inflated once and refilled for each item, so each measurement
        // reflects only that item's content.
        val view = LayoutInflater.from(anchorView!!.context)
            .inflate(R.layout.chat_displayed_details_item, null)

        for (i in 0 until itemAdapter.count) {
            // itemAvatar is 0, the default view type is 0 and getViewTypeCount is 1, so every
            // position passes this check.
            if (itemAdapter.getItemViewType(i) == itemAdapter.itemAvatar) {
                val item = itemAdapter.getItem(i)
                if (item != null) {
                    val avatar: ImageView = view.findViewById(R.id.avatar)
                    avatar.setImageDrawable(item.drawable)

                    val name: TextView = view.findViewById(R.id.name)
                    name.text = item.name

                    val time: TextView = view.findViewById(R.id.time)
                    time.text = item.timeRead

                    view.measure(itemWidthSpec, itemHeightSpec)
                    maxWidth = max(maxWidth, view.measuredWidth)
                    height += view.measuredHeight
                }
            }
        }
        // Height is the sum of the rows and width is the widest row, capped at screen width. For
        // example, widths 300, 340 and 280 with heights of 120 each give 340 by 360.
        return Point(Math.min(maxWidth, anchorView!!.resources.displayMetrics.widthPixels), height)
    }

    /**
     * Backed by the array getAll() returns at construction time; rows reuse convertView when one
     * is given.
     */
    private inner class Adapter : ArrayAdapter<DisplayedView.AvatarColleague>(
        displayedView.context, R.layout.chat_displayed_details_item,
        displayedView.getAll()
    ) {
        val itemAvatar = 0

        override fun getViewTypeCount(): Int {
            return 1
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val displayedContact = getItem(position)
            val root = convertView ?: LayoutInflater.from(context).inflate(R.layout.chat_displayed_details_item, null)

            val avatar: ImageView = root.findViewById(R.id.avatar)
            val name = root.findViewById(R.id.name) as TextView
            val time = root.findViewById(R.id.time) as TextView

            // A null item clears all three fields, so a recycled row shows no stale colleague.
            if (displayedContact == null) {
                avatar.setImageBitmap(null)
                name.text = null
                time.text = null
                return root
            }

            avatar.setImageDrawable(displayedContact.drawable)

            name.text = displayedContact.name

            time.text = displayedContact.timeRead

            return root
        }
    }
}
