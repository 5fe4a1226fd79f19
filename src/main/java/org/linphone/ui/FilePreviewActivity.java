/*
 * Shows a preview of the file whose path comes in the start intent and lets the user send or
 * cancel it. getStartIntent puts the path under FILE_PREVIEW_PATH, onCreate reads it back and has
 * Glide load it into the preview view, using a drawable from ChatActivity's cache as the
 * placeholder. Pressing send returns RESULT_OK with the same path, and every click closes the
 * activity.
 */
package org.linphone.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.belribex.R;
import com.belribex.cti.ChatActivity;

import org.linphone.oldmediastream.Log;

public class FilePreviewActivity extends Activity implements OnClickListener {
    public static final String FILE_PREVIEW_PATH = "FilePreviewActivity.FILE_PREVIEW_PATH";
    public static final int FILE_PREVIEW_REQWEST = 401;
    
    
    private ImageView previewView;
    private String filePath;

    private static final String TAG = "FilePreviewActivity";
    public static Intent getStartIntent(Activity activity, String path){
        Intent intent = new Intent(activity, FilePreviewActivity.class);
        intent.putExtra(FILE_PREVIEW_PATH, path);
        return intent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_preview);
        previewView    = (ImageView)findViewById(R.id.previewView);
        Bundle extras = getIntent().getExtras();
        // Reading the extras assumes the activity was started with a bundle, as getStartIntent
        // builds it.
        filePath = extras.getString(FILE_PREVIEW_PATH);
        Log.i(TAG + "(): " + filePath);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.send).setOnClickListener(this);
        
        Drawable cachePreview = null;
        // The cached drawable is taken and then cleared, so it serves as placeholder for this
        // preview only; any exception here leaves the placeholder null.
        try{
            cachePreview = ChatActivity.getInstance().getCachePreview();
            ChatActivity.getInstance().clearCachePreview();
        }catch(Exception ex){
        }
        Glide.with(previewView).load(filePath).placeholder(cachePreview).into(previewView);
    }

    @Override
    public void onClick(View v) {
        try{
            if(v.getId() == R.id.send){
                Intent intent = new Intent();
                intent.putExtra(FILE_PREVIEW_PATH, filePath);
                setResult(RESULT_OK, intent);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        // This runs for both buttons; cancel sets no result, so the caller gets the default
        // RESULT_CANCELED.
        finish();
    }
}
