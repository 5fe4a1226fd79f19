/*
 * Hosts a grid of one album's media files and forwards the user's choice to the hosting context,
 * which must implement OnMediaSelectedListener. The album id comes from the fragment arguments. On
 * the first view creation, a MediaFilesPresenter is built with that id and any media name saved
 * earlier, attached to this view and asked to load the list. showMediaList takes the list and the
 * restored selection, fills the adapter, reports the selection to the host and scrolls to the
 * saved position. The selected media name and the first fully visible position are saved across
 * recreation. onDestroy detaches the presenter and cancels thumbnail loads.
 */
package com.belribex.cti.ui.media

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belribex.R
import com.belribex.cti.data.media.Media
import com.belribex.cti.data.source.media.MediaDataSource
import com.belribex.cti.util.isPortraitOrientation

class MediaFilesFragment : Fragment(), MediaFilesView {
    /**
     * Created with the fragment itself, so the adapter and its items persist when only the view is
     * recreated.
     */
    private val mediaAdapter = MediaFilesAdapter(::onMediaFileSelected)
    private lateinit var rvMediaFiles: RecyclerView
    private lateinit var presenter: MediaFilesPresenter
    private lateinit var mediaSelectedListener: OnMediaSelectedListener
    /**
     * The value -1 means no saved position; it equals RecyclerView.NO_POSITION, which
     * findFirstCompletelyVisibleItemPosition returns when no item is fully visible.
     */
    private var lastVisiblePosition = -1

    companion object {
        private const val KEY_ALBUM_NAME = "key_album_name"
        private const val KEY_LAST_RECYCLER_POSITION = "key_last_position"
        private const val KEY_PREV_SELECTED_MEDIA_NAME = "key_prev_selected_media_name"

        /**
         * onViewCreated reads the id back, falling back to -1 only when the fragment has no
         * arguments at all.
         */
        fun newInstance(albumId: Long): MediaFilesFragment =
            MediaFilesFragment().apply {
                arguments = Bundle().apply { putLong(KEY_ALBUM_NAME, albumId) }
            }
    }

    interface OnMediaSelectedListener {
        fun onMediaSelected(media: Media?)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time with a message naming the host if the context does not implement
        // the listener.
        mediaSelectedListener = try {
            context as OnMediaSelectedListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement OnMediaSelectedListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without saved state the value stays -1, so showMediaList does not scroll.
        lastVisiblePosition = savedInstanceState?.getInt(KEY_LAST_RECYCLER_POSITION) ?: -1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_media_files, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on every view creation, so a recreated view gets a new RecyclerView wired to the
        // same adapter.
        initViews(view)

        // The presenter and the adapter items outlive a recreated view, so load only once.
        if (::presenter.isInitialized) return
        val prevSelectedMediaName = savedInstanceState?.getString(KEY_PREV_SELECTED_MEDIA_NAME)
        val albumId = arguments?.getLong(KEY_ALBUM_NAME) ?: -1L
        // The fragment is attached while its view exists, so context is non-null here.
        val mediaDataSource = MediaDataSource(context!!.applicationContext)
        presenter = MediaFilesPresenter(albumId, prevSelectedMediaName, mediaDataSource)
        presenter.attachView(this)
        presenter.loadMediaList()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written only when something is selected; a null read in onViewCreated means there is no
        // selection to restore.
        mediaAdapter.selectedMedia?.let {
            outState.putString(KEY_PREV_SELECTED_MEDIA_NAME, it.name)
        }
        val layoutManager = rvMediaFiles.layoutManager as GridLayoutManager
        outState.putInt(KEY_LAST_RECYCLER_POSITION, layoutManager.findFirstCompletelyVisibleItemPosition())
    }

    override fun onDestroy() {
        presenter.detachView()
        // Cancels all pending thumbnail coroutines in the adapter's scope.
        mediaAdapter.onDestroy()
        super.onDestroy()
    }

    override fun showMediaList(mediaList: List<Media>, selectedMedia: Media?) {
        mediaAdapter.addAll(mediaList)
        // Assigning selectedMedia refreshes no rows, and the host learns of a restored selection
        // here because no tap runs the adapter's listener.
        mediaAdapter.selectedMedia = selectedMedia
        selectedMedia?.let(mediaSelectedListener::onMediaSelected)

        if (lastVisiblePosition != -1) {
            rvMediaFiles.layoutManager?.scrollToPosition(lastVisiblePosition)
        }
    }

    private fun initViews(root: View? = view) {
        root ?: return

        rvMediaFiles = root.findViewById<RecyclerView>(R.id.rvMediaFiles).apply {
            setHasFixedSize(true)

            // Two columns in portrait and three in landscape, and the same count goes to the
            // spacing decoration.
            val spanCount = if (root.context.isPortraitOrientation()) 2 else 3
            layoutManager = GridLayoutManager(root.context, spanCount)
            addItemDecoration(SpacesItemDecoration(
                spanCount,
                resources.getDimensionPixelSize(R.dimen.dimen_high_above),
                true
            ))
            adapter = mediaAdapter
        }
    }

    /**
     * Relays adapter taps to the host, including null when the current selection is cleared.
     */
    private fun onMediaFileSelected(media: Media?) {
        mediaSelectedListener.onMediaSelected(media)
    }
}
