/*
 * Loads the album's media through asyncIO and hands the list to the attached view. loadMediaList
 * checks that a view is attached, runs loadMedia, then passes its pair to onMediaLoaded. When a
 * previous media name was given, the matching entry is flagged selected and returned as the pair's
 * second element.
 */
package com.belribex.cti.ui.media

import com.belribex.cti.data.media.Media
import com.belribex.cti.data.source.media.MediaDataSource
import com.belribex.cti.ui.base.BasePresenter
import com.belribex.cti.util.asyncIO

class MediaFilesPresenter(
    private val albumId: Long,
    private val prevSelectedMediaName: String?,
    private val dataSource: MediaDataSource
) : BasePresenter<MediaFilesView>() {

    fun loadMediaList() {
        checkViewAttached()
        asyncIO(::loadMedia, ::onMediaLoaded)
    }

    private fun loadMedia(): Pair<List<Media>, Media?> {
        val mediaList = dataSource.getMedia(albumId)
        var selectedMedia: Media? = null
        if (prevSelectedMediaName != null) {
            // Only the first entry with an equal name is flagged; with no match or no previous
            // name, the second element stays null.
            selectedMedia = mediaList.firstOrNull { it.name == prevSelectedMediaName }
            selectedMedia?.selected = true
        }
        return Pair(mediaList, selectedMedia)
    }

    private fun onMediaLoaded(media: Pair<List<Media>, Media?>) {
        view?.showMediaList(media.first, media.second)
    }
}
