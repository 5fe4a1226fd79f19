/*
 * Shows media albums in a grid and forwards a tapped album to the host activity, which must
 * implement OnAlbumSelectedListener. onCreate builds the presenter over a data source, and
 * onViewCreated attaches it and requests albums. The presenter answers through showMediaAlbums,
 * which appends the albums to the adapter. onDestroy detaches the presenter and cancels the
 * adapter's thumbnail work.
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
import com.belribex.cti.data.media.MediaAlbum
import com.belribex.cti.data.source.media.MediaDataSource
import com.belribex.cti.util.isPortraitOrientation

class MediaAlbumsFragment : Fragment(), MediaAlbumsView {
    /**
     * Created with the fragment rather than its view, so the loaded items outlive view recreation.
     */
    private val albumsAdapter = MediaAlbumsAdapter { onAlbumSelected(it) }
    private lateinit var presenter: MediaAlbumsPresenter
    private lateinit var albumSelectedListener: MediaAlbumsFragment.OnAlbumSelectedListener

    interface OnAlbumSelectedListener {
        fun onAlbumSelected(album: MediaAlbum)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that lacks the interface fails at attach time, with a message that names the
            // offending context.
            albumSelectedListener = context as MediaAlbumsFragment.OnAlbumSelectedListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement OnAlbumSelectedListener")
        }
    }

    companion object {
        fun newInstance(): MediaAlbumsFragment {
            return MediaAlbumsFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mediaDataSource = MediaDataSource(context!!.applicationContext)
        presenter = MediaAlbumsPresenter(mediaDataSource)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returns the fragment's current view when it is non-null. Otherwise it inflates the
        // layout and sets up the grid, so initViews runs only on a freshly inflated layout.
        return view ?: inflater.inflate(R.layout.fragment_media_albums, container, false).apply {
            initViews(this)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loads only when the presenter is not yet attached or the adapter is empty. Because
        // showMediaAlbums appends, this stops a recreated view over a filled adapter from listing
        // the albums twice.
        if (!presenter.isViewAttached || albumsAdapter.itemCount == 0) {
            presenter.attachView(this)
            presenter.loadAlbums()
        }
    }

    override fun onDestroy() {
        presenter.detachView()
        albumsAdapter.onDestroy()
        super.onDestroy()
    }

    override fun showMediaAlbums(albums: List<MediaAlbum>) {
        albumsAdapter.addAll(albums)
    }


    private fun initViews(root: View? = view) {
        root ?: return

        root.findViewById<RecyclerView>(R.id.rvAlbums).apply {
            setHasFixedSize(true)

            // Two columns in portrait and three otherwise. The same count goes to the spacing
            // decoration, so the gaps line up with the columns.
            val spanCount = if (root.context.isPortraitOrientation()) 2 else 3
            layoutManager = GridLayoutManager(root.context, spanCount)
            addItemDecoration(
                SpacesItemDecoration(
                    spanCount,
                    resources.getDimensionPixelSize(R.dimen.dimen_high_above), true
                )
            )

            adapter = albumsAdapter
        }
    }

    internal fun onAlbumSelected(mediaAlbum: MediaAlbum) {
        albumSelectedListener.onAlbumSelected(mediaAlbum)
    }
}
