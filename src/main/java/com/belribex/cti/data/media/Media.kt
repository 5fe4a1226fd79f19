/*
 * Represents a media file as an Image or Video subtype sharing name, optional bucket, path,
 * modification time and size. Items sort by dateModified via compareTo, and the mutable selected
 * flag is not in the constructor, so toString omits it.
 */
package com.belribex.cti.data.media

sealed class Media(val name: String,
                   val bucketName: String?,
                   val path: String,
                   val dateModified: Long,
                   val size: Long) : Comparable<Media>
{
    class Image(name: String,
                bucketName: String?,
                path: String,
                dateModified: Long,
                size: Long) : Media(name, bucketName, path, dateModified, size)

    class Video(name: String,
                bucketName: String?,
                path: String,
                dateModified: Long,
                size: Long) : Media(name, bucketName, path, dateModified, size)

    // Newest first; the difference is clamped to the Int range.
    override fun compareTo(other: Media): Int
    {
        // If other is at 200 and this at 100, the result is 100, so this sorts after other.
        val longResult = other.dateModified - dateModified
        return when
        {
            longResult > Int.MAX_VALUE -> Int.MAX_VALUE
            // The lower bound is -Int.MAX_VALUE, not Int.MIN_VALUE.
            longResult < -Int.MAX_VALUE -> -Int.MAX_VALUE
            else ->
            {
                longResult.toInt()
            }
        }
    }


    override fun toString(): String
    {
        return "Media(name='$name', bucketName='$bucketName', path='$path', dateModified=$dateModified, size=$size)"
    }


    var selected = false
}
