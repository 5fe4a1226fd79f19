/*
 * Supplies the thumbnail strip of a media picker from strings of the form "type;uri". Each row
 * shows the file's thumbnail, and an overlay icon appears when the type is "video". Thumbnails are
 * generated off the main thread by an AsyncTask. The uri stored as the ImageView's tag lets stale
 * results be dropped when a recycled row has moved on to another item. Tapping a thumbnail passes
 * the tag's uri to ChatUIInterface.onSelected.
 */
package com.belribex.cti;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.belribex.R;
import com.belribex.cti.ui.widget.MediaChooserView;
import com.belribex.cti.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class FileThumbsImages<T extends String> extends ArrayAdapter<T> {
    private MediaChooserView.ChatUIInterface chatUIInterface;
    private List<T> items;
    private LayoutInflater inflater;

    public FileThumbsImages(MediaChooserView.ChatUIInterface chatUIInterface, List<T> items) {
        super(chatUIInterface.getChatUI(), 0, items);
        this.chatUIInterface = chatUIInterface;
        this.items = items;

        inflater = (LayoutInflater) chatUIInterface.getChatUI().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    private void updateThumbnails(final String uri, final boolean video, final ImageView thumb) {
        // Clearing the bitmap first stops a recycled row from showing the previous item's image
        // while the new one loads.
        thumb.setImageBitmap(null);

        new AsyncTask<Object, String, List<Object>>() {

            @Override
            protected List<Object> doInBackground(Object... params) {
                try {
                    boolean video = (boolean) params[1];
                    ImageView thumb = (ImageView) params[2];

                    // The tag is checked before and after the slow thumbnail step, and again in
                    // onPostExecute, because the view may have been rebound to another uri in the
                    // meantime.
                    if (!thumb.getTag().equals(uri)) return null;

                    Bitmap thumbnail = FileUtils.generateAndCacheThumbnail(getContext(), video, uri);

                    if (!thumb.getTag().equals(uri)) return null;

                    List<Object> ti = new ArrayList<>();
                    ti.add(thumbnail);
                    ti.add(thumb);

                    return ti;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(List<Object> o) {
                if (o == null) return;

                try {
                    ImageView thumbView = (ImageView) o.get(1);
                    if (!thumbView.getTag().equals(uri)) return;

                    thumbView.setImageBitmap((Bitmap) o.get(0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute(uri, video, thumb);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v;

        if (convertView == null) {
            // Inflated with no parent, so only new rows are created here; recycled rows are reused
            // as they are.
            v = inflater.inflate(R.layout.thumb_file_item, null);
        } else {
            v = convertView;
        }

        T to = items.get(position);

        // Each item must contain ";", or indexing [1] throws. "video;clip.mp4" gives uri
        // "clip.mp4" with video true, while "image;a.jpg" or any first part other than exactly
        // "video" counts as not a video.
        String uri = to.split(";")[1];
        boolean video = to.split(";")[0].equals("video");

        ImageView thumb = (ImageView) v.findViewById(R.id.thumb);
        ImageView thumbVideo = (ImageView) v.findViewById(R.id.thumb_video);

        // The tag must be set before updateThumbnails, which compares against it to detect reuse.
        thumb.setTag(uri);
        thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the tag at click time, so the uri currently bound to the view is sent.
                String uri = (String) v.getTag();

                chatUIInterface.onSelected(uri);
            }
        });

        if (video) {
            if (thumbVideo.getVisibility() != View.VISIBLE)
                thumbVideo.setVisibility(View.VISIBLE);
        } else {
            if (thumbVideo.getVisibility() != View.INVISIBLE)
                thumbVideo.setVisibility(View.INVISIBLE);
        }

        updateThumbnails(uri, video, thumb);

        return v;
    }
}
