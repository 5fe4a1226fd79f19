/*
 * Holds an album's id, name, newest item path and whether it is a video, plus a mutable file
 * count.
 */
package com.belribex.cti.data.media

class MediaAlbum(val id: Long, val name: String, val lastImagePath: String, val isLastVideo: Boolean, var fileCount: Int)
{

    override fun toString(): String
    {
        return "MediaAlbum(id=$id ,name='$name', lastImagePath=$lastImagePath, isLastVideo=$isLastVideo, fileCount=$fileCount, )"
    }
}
