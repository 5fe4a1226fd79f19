/*
 * An overlay that shows a grid of thumbnails for a list of media paths, or an empty-state view
 * when the list has no entries. Each constructor inflates the layout into this view and sets the
 * heights of the grid and the empty view from the screen height. show() makes the overlay visible
 * and binds a FileThumbsImages adapter built from the ChatUIInterface set earlier. dismiss() hides
 * the overlay and drops the adapter. A touch on the container dismisses the overlay.
 * setChatUIInterface must be called before show() for thumbnails to appear.
 */
package com.belribex.cti.ui.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.belribex.R;
import com.belribex.cti.FileThumbsImages;

import java.util.List;

public class MediaChooserView extends RelativeLayout {

    private View images_thumbs_container, images_thumbs_empty;
    private GridView images_thumbs;

    private ChatUIInterface chatUIInterface;

    public MediaChooserView(Context context) {
        super(context);
        init();
    }

    public MediaChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MediaChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Both heights are the display height divided by 2.3 and truncated. On a 1920-pixel-tall
     * display, 1920 / 2.3 = 834.78, so each view gets 834 pixels. The casts require both views to
     * sit directly in a RelativeLayout, because LayoutParams here resolves to
     * RelativeLayout.LayoutParams.
     */
    private void setupSizes(){
        WindowManager wm = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        final Point screen = new Point();
        display.getSize(screen);
        LayoutParams params_images_thumbs = (LayoutParams) images_thumbs.getLayoutParams();
        LayoutParams params_images_empty = (LayoutParams) images_thumbs_empty.getLayoutParams();
        params_images_empty.height = params_images_thumbs.height = (int)(screen.y / 2.3);
        images_thumbs.setLayoutParams(params_images_thumbs);
        images_thumbs_empty.setLayoutParams(params_images_empty);
    }

    /**
     * The layout is inflated with attachToRoot set to true, so its views become children of this
     * view and findViewById can reach them. setupSizes must run last because it needs the views
     * that were just looked up.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.media_chooser_view, this, true);
        images_thumbs_container = findViewById(R.id.images_thumbs_container);
        images_thumbs_empty = findViewById(R.id.images_thumbs_empty);
        images_thumbs = findViewById(R.id.images_thumbs);
        images_thumbs_container.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                // Returning false leaves the touch unconsumed, so other handlers still receive it
                // after the overlay hides.
                return false;
            }
        });
        setupSizes();
    }

    /**
     * images must not be null. An empty list shows the empty view. Otherwise a new adapter is set
     * only when chatUIInterface is present; without it the grid keeps its current adapter, which
     * is null after dismiss.
     */
    public void show(List<String> images){
        setVisibility(VISIBLE);
        images_thumbs_container.setVisibility(VISIBLE);
        if (images.size() == 0) {
            images_thumbs_empty.setVisibility(VISIBLE);
        } else {
            images_thumbs_empty.setVisibility(GONE);
            if (chatUIInterface != null) {
                FileThumbsImages adapter = new FileThumbsImages(chatUIInterface, images);
                images_thumbs.setAdapter(adapter);
            }
        }
    }

    public void dismiss() {
        setVisibility(GONE);
        images_thumbs_container.setVisibility(GONE);
        // Clearing the adapter drops the reference to the previous list until the next show.
        images_thumbs.setAdapter(null);
    }

    public void setChatUIInterface(ChatUIInterface chatUIInterface) {
        this.chatUIInterface = chatUIInterface;
    }

    /**
     * Gives the adapter a selection callback and a Context for the chat screen.
     */
    public interface ChatUIInterface {
        void onSelected(String path);
        Context getChatUI();
    }
}
