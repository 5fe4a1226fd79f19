/*
 * Reads images and videos from the Android MediaStore through the context's ContentResolver and
 * turns cursor rows into Media items and MediaAlbum summaries. getAllMediaAlbums runs the image
 * album scan and then the video album scan over one shared map keyed by album name. getMedia joins
 * the image and video rows of one bucket id into one sorted list. Each item's path is its
 * collection's content URI with the row _ID appended, not a filesystem path. scanDownloadsFiles
 * reads the Downloads collection with the image column set and builds Image items from it.
 */
package com.belribex.cti.data.source.media

import android.content.Context
import android.provider.MediaStore
import com.belribex.cti.data.media.Media
import com.belribex.cti.data.media.MediaAlbum
import java.io.File
import org.linphone.oldmediastream.Log

class MediaDataSource(private val context: Context) {

    /**
     * Columns used by scanImageAlbums: _ID builds the cover URI, and BUCKET_ID and
     * BUCKET_DISPLAY_NAME give the album id and key.
     */
    private val IMAGE_ALBUMS_PROJECTION = arrayOf(
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media._ID
    )

    /**
     * Video counterpart of IMAGE_ALBUMS_PROJECTION, used by scanVideoAlbums.
     */
    private val VIDEO_ALBUMS_PROJECTION = arrayOf(
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Video.Media.DATE_MODIFIED,
        MediaStore.Video.Media.BUCKET_ID,
        MediaStore.Video.Media._ID
    )
    /**
     * Columns read per item by scanImages and scanDownloadsFiles; getColumnIndex looks them up by
     * name, so a column dropped here makes it return -1 and the read fail.
     */
    private val IMAGES_PROJECTION = arrayOf(
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.DATE_MODIFIED,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.SIZE,
        MediaStore.Images.Media._ID
    )

    /**
     * Columns queried per video by scanVideo.
     */
    private val VIDEOS_PROJECTION = arrayOf(
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Video.Media.DATE_MODIFIED,
        MediaStore.Video.Media.DISPLAY_NAME,
        MediaStore.Video.Media.SIZE,
        MediaStore.Video.Media.DURATION,
        MediaStore.Video.Media._ID
    )

    fun getAlbums(): List<MediaAlbum> = getAllMediaAlbums()

    fun getMedia(albumId: Long): List<Media> = getAllMedia(albumId)

    /**
     * Runs two queries with the same bucket id, so images and videos of one bucket end up in a
     * single list.
     */
    private fun getAllMedia(albumId: Long): List<Media> {
        val images = scanImages(albumId)
        val videos = scanVideo(albumId)
        // This mutates the list returned by scanImages, which is why both scan functions return
        // MutableList.
        images.addAll(videos)
        // Ordering comes from Media's own Comparable implementation; a bucket with no rows gives
        // an empty list.
        images.sort()
        return images
    }


    /**
     * Albums are keyed by display name, not BUCKET_ID, so two buckets that share a name merge into
     * one album. Images are scanned first, so a mixed album keeps the image bucket's id, an image
     * cover and isLastVideo = false, while fileCount counts both kinds.
     */
    fun getAllMediaAlbums(): List<MediaAlbum> {
        // Album entries are changed in place through fileCount++, never replaced, so both scans
        // count into the same object.
        val albumMap = hashMapOf<String, MediaAlbum>()
        scanImageAlbums(albumMap)
        scanVideoAlbums(albumMap)
        return albumMap.values.toList()
    }

    /**
     * Queries the Downloads collection newest first by DATE_MODIFIED using image column names, and
     * adds every row as a Media.Image whatever its actual type.
     */
    fun scanDownloadsFiles(): List<Media> {
        val cursor = context.contentResolver.query(
            MediaStore.Downloads.EXTERNAL_CONTENT_URI,
            IMAGES_PROJECTION,
            null,
            null,
            "${MediaStore.Images.Media.DATE_MODIFIED} desc"
        )
        val result = arrayListOf<Media>()
        // A null cursor from query yields an empty list.
        cursor?.let {
            while (it.moveToNext()) {
                // With _ID 42 this is the Downloads content URI followed by /42.
                val path =
                    "${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/${cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID))}"
                val albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME))
                val modifiedAt = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED))
                // If DISPLAY_NAME is null, the fallback takes the text after the last separator,
                // so a path ending /42 gives 42; substringBeforeLast leaves it unchanged when
                // there is no dot.
                val fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME))
                    ?: path.substringAfterLast(File.separatorChar).substringBeforeLast(".")
                val size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE))
                result.add(Media.Image(fileName, albumName, path, modifiedAt, size))
            }
            it.close()
        }
        return result
    }


    /**
     * BUCKET_ID is bound as a string selection argument; the null sort order leaves ordering to
     * the provider, and getAllMedia sorts afterwards.
     */
    private fun scanImages(albumId: Long): MutableList<Media> {
        val cursor = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            IMAGES_PROJECTION,
            "${MediaStore.Images.ImageColumns.BUCKET_ID}=?",
            arrayOf(albumId.toString()),
            null
        )

        val result = arrayListOf<Media>()
        cursor?.let {
            while (it.moveToNext()) {
                val path =
                    "${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/${cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID))}"
                val albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME))
                val modifiedAt = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED))
                val fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME))
                    ?: path.substringAfterLast(File.separatorChar).substringBeforeLast(".")
                val size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE))
                result.add(Media.Image(fileName, albumName, path, modifiedAt, size))
            }
            it.close()
        }
        return result
    }

    private fun scanVideo(albumId: Long): MutableList<Media> {
        val cursor = context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            VIDEOS_PROJECTION,
            "${MediaStore.Video.VideoColumns.BUCKET_ID}=?",
            arrayOf(albumId.toString()),
            null
        )
        val result = arrayListOf<Media>()
        // use closes the cursor when the block ends, including when a column read throws.
        cursor?.use {
            while (it.moveToNext()) {
                val path =
                    "${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/${cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID))}"
                val albumName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME))
                val modifiedAt = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED))
                val fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME))
                    ?: path.substringAfterLast(File.separatorChar).substringBeforeLast(".")
                val size = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE))
                // As with images, a null DISPLAY_NAME falls back to the last segment of the URI.
                result.add(Media.Video(fileName, albumName, path, modifiedAt, size))
            }
            it.close()
        }
        return result
    }

    /**
     * Scans every image, newest first, creating at most one album per bucket display name.
     */
    private fun scanImageAlbums(albumMap: MutableMap<String, MediaAlbum>) {
        val cursor = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            IMAGE_ALBUMS_PROJECTION,
            null,
            null,
            "${MediaStore.Images.Media.DATE_MODIFIED} desc"
        )
        cursor?.let {
            while (it.moveToNext()) {
                // Logs every column of every row at info level before the album is built.
                for (i in 0 until cursor.columnCount) {
                    Log.i("getFreeNameUri(${cursor.getColumnName(i)}): ${cursor.getString(i)}")
                }
                val path =
                    "${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/${cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media._ID))}"
                val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID))
                // A null bucket name falls back to the folder derived from the content URI by
                // getFolderFromPath.
                val name = checkNameOnNull(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)), path)
                // Rows arrive newest first, so the first row of a name sets the album id and cover
                // lastImagePath. Later rows only increment fileCount.
                var album = albumMap[name]
                if (album == null) {
                    album = MediaAlbum(id = id, name = name, lastImagePath = path, isLastVideo = false, fileCount = 0)
                    albumMap[name] = album
                }
                album.fileCount++
            }
            it.close()
        }
    }

    /**
     * Returns name when it is non-null, otherwise the folder part of path.
     */
    fun checkNameOnNull(name: String?, path: String): String = name ?: getFolderFromPath(path)

    fun getFolderFromPath(path: String): String {
        val pathParts = path.split("/")
        return if (pathParts.size >= 2) {
            pathParts[pathParts.size - 2]
        } else {
            "root"
        }
    }

    /**
     * Runs after scanImageAlbums, so it creates albums only for names the image scan did not add,
     * and those get isLastVideo = true and a video cover.
     */
    private fun scanVideoAlbums(albumMap: MutableMap<String, MediaAlbum>) {
        val cursor = context.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            VIDEO_ALBUMS_PROJECTION,
            null,
            null,
            "${MediaStore.Video.Media.DATE_MODIFIED} desc"
        )
        cursor?.let {
            while (it.moveToNext()) {
                val path =
                    "${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/${cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media._ID))}"
                val id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID))
                val name = checkNameOnNull(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME)), path)
                var album = albumMap[name]
                if (album == null) {
                    album = MediaAlbum(id = id, name = name, isLastVideo = true, lastImagePath = path, fileCount = 0)
                    albumMap[name] = album
                }
                // Runs for new albums and for albums the image scan created, so mixed albums count
                // both kinds.
                album.fileCount++
            }
            it.close()
        }
    }

}
