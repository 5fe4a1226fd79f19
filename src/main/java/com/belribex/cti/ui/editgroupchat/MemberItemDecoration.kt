package com.belribex.cti.ui.editgroupchat

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belribex.R

/**
 * Spaces the members of the horizontal member strip: a gap before every member but the first.
 */
class MemberItemDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = view.resources.getDimensionPixelSize(R.dimen.dimen_little)
        }
    }
}
