/*
 * Binds album entries to grid cells that show the name, file count and a thumbnail, and reports
 * taps through the listener passed in. Thumbnails are built off the main thread in coroutines
 * launched from a main-dispatcher scope tied to one job, so onDestroy cancels every pending load
 * at once. Each view holder also keeps its own thumbnail job and cancels it when the holder is
 * rebound.
 */
package com.belribex.cti.ui.media

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belribex.R
import com.belribex.cti.data.media.MediaAlbum
import com.belribex.cti.ui.base.BaseRecyclerBindableAdapter
import com.belribex.cti.util.FileUtils
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MediaAlbumsAdapter(private val listener: (MediaAlbum) -> Unit) :
    BaseRecyclerBindableAdapter<MediaAlbum, MediaAlbumsAdapter.MediaAlbumViewHolder>() {

    /**
     * Parent of every thumbnail coroutine. Once onDestroy cancels it, any later launch in scope is
     * cancelled at once and never sets an image.
     */
    private var job: CompletableJob = Job()
    private var scope = CoroutineScope(Dispatchers.Main + job)

    override fun layoutId(type: Int): Int {
        return R.layout.item_media_album
    }

    override fun viewHolder(view: View, type: Int): MediaAlbumViewHolder {
        return MediaAlbumViewHolder(view)
    }

    override fun onBindItemViewHolder(viewHolder: MediaAlbumViewHolder, position: Int, type: Int) {
        viewHolder.bind(getItem(position), listener)
    }

    fun onDestroy() {
        job.cancel()
    }

    inner class MediaAlbumViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        private var imgAlbumPicture: ImageView = root.findViewById(R.id.imgAlbumPicture)
        private var txtAlbumName: TextView = root.findViewById(R.id.txtMediaAlbumName)
        private var txtFileCount: TextView = root.findViewById(R.id.txtMediaFilesCount)
        private var thumbnailJob: Job? = null

        fun bind(album: MediaAlbum, listener: (MediaAlbum) -> Unit) {
            itemView.setOnClickListener { listener.invoke(album) }

            txtAlbumName.text = album.name
            txtFileCount.text = album.fileCount.toString()

            // A recycled holder may still be loading the previous album's picture. Cancelling that
            // load stops an old bitmap from landing on this cell after the new one.
            thumbnailJob?.cancel()
            thumbnailJob = scope.launch { imgAlbumPicture.setImageBitmap(getOrGenerateThumbnail(album)) }
        }

        internal suspend fun getOrGenerateThumbnail(album: MediaAlbum): Bitmap {
            // The file work runs on the IO dispatcher. The bitmap comes back to the main
            // dispatcher of scope before the ImageView is touched.
            return withContext(Dispatchers.IO) {
                FileUtils.generateAndCacheThumbnail(
                    itemView.context,
                    album.isLastVideo,
                    album.lastImagePath
                )
            }
        }
    }
}
