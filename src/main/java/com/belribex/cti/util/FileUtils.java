/*
 * Static helpers for media and files: listing image and video paths from the MediaStore,
 * classifying names by extension, building and caching thumbnails, formatting sizes, appending one
 * file to another, and reading a URI's name, size and MIME type. The listing methods keep only
 * paths that exist on disk and prefix each one with "image;" or "video;". Thumbnail generation
 * tries the MediaStore first for content URIs, then a cache keyed by the destination path's
 * hashCode, then decodes the file, and stores any new bitmap in that cache through PbxHelper.
 */
package com.belribex.cti.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.belribex.PbxHelper;

import java.util.Objects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * Queries external images newest first by date_modified and keeps only rows whose DATA path
     * exists on disk. Any exception is printed and the list built so far is returned. The cursor
     * is closed in every case.
     */
    public static ArrayList<String> getAllShownImagesPath(Context context) {
        Uri uri;
        Cursor cursor = null;
        int column_index_data, column_index_folder_name;
        ArrayList<String> listOfAllImages = new ArrayList<>();
        String absolutePathOfImage = null;
        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = { MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

        try {
            cursor = context.getContentResolver().query(uri, projection, null,
                    null, "date_modified DESC");

            if (cursor != null) {
                column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                column_index_folder_name = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

                while (cursor.moveToNext()) {
                    absolutePathOfImage = cursor.getString(column_index_data);
                    if (new File(absolutePathOfImage).exists()) {
                        listOfAllImages.add("image;" + absolutePathOfImage);
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return listOfAllImages;
    }

    /**
     * Works like getAllShownImagesPath but over external videos. No sort order is given, so the
     * provider decides the row order.
     */
    public static List<String> getAllShownVideosPath(Context activity) {
        Uri uri;
        Cursor cursor = null;
        int column_index_data, column_index_folder_name;
        List<String> listOfAllImages = new ArrayList<>();
        String absolutePathOfImage;
        uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        String[] projection = { MediaStore.MediaColumns.DATA,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME };

        try {
            cursor = activity.getContentResolver().query(uri, projection, null,
                    null, null);
            if (cursor != null) {
                column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                column_index_folder_name = cursor
                        .getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);

                while (cursor.moveToNext()) {
                    absolutePathOfImage = cursor.getString(column_index_data);
                    if (new File(absolutePathOfImage).exists()) {
                        listOfAllImages.add("video;" + absolutePathOfImage);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return listOfAllImages;
    }

    /**
     * The extension is lowercased before the ConstantsKt.FILE_EXTENSIONS_IMAGE lookup, so
     * "PHOTO.JPG" matches whenever "jpg" is listed. A name without an extension is looked up as
     * the empty string.
     */
    public static boolean isImage(String url) {
        String ext = fileExtension(url);
        return ConstantsKt.FILE_EXTENSIONS_IMAGE.contains(ext.toLowerCase());
    }

    /**
     * Returns the text after the last dot. It returns "" for null or empty input, for a name with
     * no dot and for a trailing dot: "a.tar.gz" gives "gz" and "file." gives "". A dot inside a
     * directory name also counts, so "dir.v2/file" gives "v2/file".
     */
    public static String fileExtension(String url) {
        if (TextUtils.isEmpty(url)){
            return "";
        }
        int dotPos = url.lastIndexOf(".");
        return dotPos == -1 || dotPos == url.length() - 1 ? "" : url.substring(dotPos + 1);
    }

    public static boolean isLocalPathExists(String localPath) {
        return !TextUtils.isEmpty(localPath) && new File(localPath).exists();
    }

    /**
     * Single-path form: the source is also the cache key, and a cached thumbnail is reused.
     */
    public static Bitmap generateAndCacheThumbnail(Context ctx, boolean isVideo, String destFile) {
        return generateAndCacheThumbnail(ctx, isVideo, destFile, destFile, false);
    }

    /**
     * For a content URI, the last path segment must be a numeric MediaStore id, or parseLong
     * throws NumberFormatException. For a video, the video thumbnail is tried first, and both
     * kinds then fall back to the image thumbnail. A hit is cached under destFile's hashCode and
     * returned. Otherwise the cache is read unless newFile is true. On a miss, the file at the URI
     * path is decoded: images through PbxHelper.decodeFile with 400, 400, and videos through
     * ThumbnailUtils. The new bitmap is then cached. Returns null when nothing can be produced.
     */
    public static Bitmap generateAndCacheThumbnail(Context ctx, boolean isVideo, String srcFile, String destFile, boolean newFile) {
        if (srcFile == null) {
            return null;
        }
        Uri uri = Uri.parse(srcFile);
        if (uri == null) {
            return null;
        }

        Bitmap thumbnail = null;

        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            String srcPaths[] = srcFile.split("/");
            long itemId = Long.parseLong(srcPaths[srcPaths.length - 1]);
            if (isVideo) {
                thumbnail = MediaStore.Video.Thumbnails.getThumbnail(ctx.getContentResolver(),
                        itemId,
                        MediaStore.Video.Thumbnails.MINI_KIND,
                        null);
            }else{
                thumbnail = null;
            }
            if (thumbnail == null) {
                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(ctx.getContentResolver(),
                        itemId,
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        null);
            }
            if (thumbnail != null) {
                try {
                    // Cache errors are only printed, so the bitmap is still returned.
                    PbxHelper.setChatThumbnailCache(ctx, thumbnail, String.valueOf(destFile.hashCode()));
                }catch (Exception e){
                    e.printStackTrace();
                }
                return thumbnail;
            }
        }

        // Setting newFile to true skips the cache read and forces a fresh decode, whose result is
        // then stored under the same key.
        if (!newFile) {
            thumbnail = PbxHelper.getChatThumbnailCache(ctx, String.valueOf(destFile.hashCode()));
        }
        if (thumbnail == null) {
            thumbnail = !isVideo ? PbxHelper.decodeFile(new File(uri.getPath()), 400, 400)
                    : ThumbnailUtils.createVideoThumbnail(Objects.requireNonNull(uri.getPath()), MediaStore.Video.Thumbnails.MINI_KIND);
            if (thumbnail != null) {
                try {
                    PbxHelper.setChatThumbnailCache(ctx, thumbnail, String.valueOf(destFile.hashCode()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return thumbnail;
    }

    /**
     * Sizes under 1024 are shown in whole bytes. Larger sizes are divided as floats by 1024 or
     * 1048576, and the decimal string is cut one digit after the point, without rounding. So 1536
     * gives "1.5 KB" and 1048575 gives "1023.9 KB".
     */
    public static String toStringSize(long size) {
        if (size < 1024) {
            return size + " B";
        }else if (size < 1024 * 1024) {
            String t = String.valueOf(((float)size / 1024));
            return t.substring(0, t.indexOf(".")+2) + " KB";
        } else {
            String t = String.valueOf(((float)size / (1024 * 1024)));
            return t.substring(0, t.indexOf(".")+2) + " MB";
        }
    }

    /**
     * Append the contents of the source file to the destination file
     */
    public static void copy(File src, File dst) {
        // A missing src does nothing. Any I/O error is printed, not thrown. Both streams are
        // closed in finally blocks, the output before the input.
        try {
            if (!src.exists()) return;
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst, true);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (Exception fnfe1) {
            fnfe1.printStackTrace();
        }
    }

    /**
     * Extract file information
     * @return FileInfo{ string - mime type, name, long - size }
     */
    public static FileInfo getUriFileInfo(final ContentResolver contentResolver, final Uri uri) {
        // When uri is null or its string is shorter than 4 characters, the FileInfo keeps size -1
        // and a null name and MIME type. For content URIs, DISPLAY_NAME and SIZE come from the
        // first row of a provider query, and the MIME type comes from the resolver. Other URIs are
        // read as file paths, using File.length and a MIME type looked up from the extension.
        FileInfo fileInfo = new FileInfo();
        if (uri != null && !uri.toString().isEmpty() && uri.toString().length() >= 4) {
            if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
                try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (cursor.moveToFirst()) {
                        fileInfo.name = cursor.getString(nameIndex);
                        fileInfo.size = cursor.getLong(sizeIndex);
                        fileInfo.mimeType = contentResolver.getType(uri);
                    }
                }
            } else {
                File file = new File(uri.getPath());
                String fileExtension = file.getName();
                // With no dot, lastIndexOf returns -1, so the whole name is used as the extension.
                fileExtension = fileExtension.substring(fileExtension.lastIndexOf(".") + 1);
                fileInfo.name = file.getName();
                fileInfo.size = file.length();
                fileInfo.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            }
        }
        return fileInfo;
    }

    /**
     * size stays -1 and both strings stay null when nothing could be read.
     */
    public static class FileInfo {
        public long size = -1;
        public String name, mimeType;
    }

    /**
     * Suffix matching is case-sensitive, so "photo.JPG" does not count as an image here, unlike in
     * isImage.
     */
    public static boolean isImageFile(String fileName) {
        return fileName.endsWith(".bmp") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") ||
                fileName.endsWith(".jpe") || fileName.endsWith(".jfif") ||
                fileName.endsWith(".gif") || fileName.endsWith(".png") || fileName.endsWith(".tif") ||
                fileName.endsWith(".tiff");
    }

    public static boolean isAudioFile(String fileName) {
        return fileName.endsWith(".mp3") || fileName.endsWith(".aac") || fileName.endsWith(".wav") ||
                fileName.endsWith(".ogg") || fileName.endsWith(".oga") || fileName.endsWith(".mogg") || fileName.endsWith(".flac");
    }

    /**
     * Searches the Downloads collection by default, Images for image names and Audio for audio
     * names; the audio check runs last. It matches on a DISPLAY_NAME exactly equal to url and
     * returns the collection URI with the first match's id appended, or null when there is no
     * match.
     */
    public static Uri getFileUri(ContentResolver contentResolver, String url) {
        Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        if (isImageFile(url)) {
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        if (isAudioFile(url)) {
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }

        // Find the item by its display name.
        String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + " = ?";
        String[] selectionArgs = new String[]{url};

        // Query the collection to find items that match the selection.
        try (Cursor cursor = contentResolver.query(
                collection,
                new String[]{MediaStore.Files.FileColumns._ID},
                selection,
                selectionArgs,
                null
        )) {
            if (cursor != null && cursor.moveToFirst()) {
                int idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                long id = cursor.getInt(idColumn);

                Uri itemUri = ContentUris.withAppendedId(collection, id);

                return itemUri;
            }
        }
        return null;
    }

    /**
     * Returns true only when getUriFileInfo finds a non-empty name; any exception gives false. For
     * non-content URIs the name comes from the path alone, without checking that the file exists.
     */
    public static boolean isFileExist(ContentResolver contentResolver, Uri uri) {
        try {
            FileInfo fileInfo = FileUtils.getUriFileInfo(contentResolver, uri);

            if (fileInfo.name == null || fileInfo.name.isEmpty()) {
                return false;
            } else {
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }
}
