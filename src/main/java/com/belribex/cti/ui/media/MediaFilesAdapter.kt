/*
 * Binds media items to a grid of cards and keeps one current choice in selectedMedia. A tap on a
 * card goes to onMediaSelected, which flips that item's flag and clears any earlier choice. It
 * then reports the new choice, or null, to the listener and refreshes the affected rows with a
 * selection-only payload. Thumbnails load in coroutines on a Main-dispatched scope, with
 * generation moved to the IO dispatcher. Each load's Job is kept in the image view's tag, so
 * rebinding a holder cancels the stale load. onDestroy cancels every pending load when the owner
 * goes away.
 */
package com.belribex.cti.ui.media

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.belribex.R
import com.belribex.cti.data.media.Media
import com.belribex.cti.ui.base.BaseRecyclerBindableAdapter
import com.belribex.cti.util.FileUtils

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaFilesAdapter(private val listener: (Media?) -> Unit):
    BaseRecyclerBindableAdapter<Media, MediaFilesAdapter.MediaFileViewHolder>() {

    /**
     * Also assigned from outside when a selection is restored; onMediaSelected clears its flag and
     * finds its row with indexOf on items.
     */
    var selectedMedia: Media? = null
    /**
     * Marks a change of the selection overlay only, so the partial bind skips rebinding the text
     * and restarting the thumbnail load.
     */
    private val PAYLOAD_SELECTION_CHANGED = "SelectionChanged"
    private var job: CompletableJob = Job()
    /**
     * The Main dispatcher lets the launched coroutines touch views directly, and cancelling job
     * cancels every coroutine launched in this scope.
     */
    private var scope = CoroutineScope(Dispatchers.Main + job)

    override fun layoutId(type: Int): Int = R.layout.item_media_file

    override fun viewHolder(view: View, type: Int): MediaFileViewHolder =
        MediaFileViewHolder(view)

    override fun onBindViewHolder(holder: MediaFileViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only the first payload is checked; any other payload, or none, goes to the base
        // adapter's binding.
        if (payloads.isNotEmpty() && payloads[0] == PAYLOAD_SELECTION_CHANGED) {
            holder.bindSelection(getItem(position))
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onBindItemViewHolder(viewHolder: MediaFileViewHolder, position: Int, type: Int) {
        viewHolder.bind(getItem(position), ::onMediaSelected)
    }

    /**
     * After this the job stays cancelled, so later launches in scope are cancelled at once.
     */
    fun onDestroy() = job.cancel()

    /**
     * Example: with A selected, tapping B clears A's flag, refreshes A's row, records B and passes
     * B to the listener; tapping B again clears it and passes null.
     */
    private fun onMediaSelected(media: Media) {
        media.selected = !media.selected
        if (media.selected) {
            selectedMedia?.run {
                this.selected = false
                notifyItemChanged(items.indexOf(this), PAYLOAD_SELECTION_CHANGED)
            }
            selectedMedia = media
            listener(media)
        } else {
            selectedMedia = null
            listener(null)
        }
        notifyItemChanged(items.indexOf(media), PAYLOAD_SELECTION_CHANGED)
    }

    inner class MediaFileViewHolder(root: View): RecyclerView.ViewHolder(root) {
        private val imgMediaPicture: ImageView = root.findViewById(R.id.imgMediaPicture)
        private val txtMediaName: TextView = root.findViewById(R.id.txtMediaName)
        private val txtMediaSize: TextView = root.findViewById(R.id.txtMediaSize)
        private val viewSelection: View = root.findViewById(R.id.viewSelection)
        private val thumbVideoLeft: View = root.findViewById(R.id.thumbVideoLeft)
        private val thumbVideoRight: View = root.findViewById(R.id.thumbVideoRight)

        fun bind(media: Media, selectListener: (Media) -> Unit) {
            itemView.setOnClickListener {
                selectListener(media)
            }

            txtMediaName.text = media.name
            txtMediaSize.text = FileUtils.toStringSize(media.size)

            when (media) {
                is Media.Image -> {
                    thumbVideoLeft.visibility = View.GONE
                    thumbVideoRight.visibility = View.GONE
                }
                is Media.Video -> {
                    thumbVideoLeft.visibility = View.VISIBLE
                    thumbVideoRight.visibility = View.VISIBLE
                }

            }

            // Cancel a thumbnail load still running for a recycled holder
            (imgMediaPicture.tag as? Job)?.let {
                it.cancel()
                imgMediaPicture.tag = null
            }
            imgMediaPicture.setImageBitmap(null)
            // The Job is stored in the tag so the next bind of this holder can cancel it before
            // starting a new load.
            imgMediaPicture.tag = scope.launch {
                val bitmap = getOrGenerateThumbnail(media)
                // Keeps a bitmap from a load that was cancelled after generation finished from
                // overwriting a newer thumbnail.
                if (isActive) {
                    imgMediaPicture.setImageBitmap(bitmap)
                }
            }

            bindSelection(media)
        }

        fun bindSelection(media: Media) {
            viewSelection.visibility = if (media.selected) View.VISIBLE else View.GONE
        }

        /**
         * Generation runs off the main thread, and the result resumes on the scope's Main
         * dispatcher for the view update.
         */
        private suspend fun getOrGenerateThumbnail(media: Media) = withContext(Dispatchers.IO) {
            FileUtils.generateAndCacheThumbnail(itemView.context, media is Media.Video, media.path)
        }
    }
}
