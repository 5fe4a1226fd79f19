// Stand-in for RxPaparazzo (com.miguelbcr.ui.rx_paparazzo2), a media picker (camera or gallery, then crop) that no
// registry here serves. Called members only. usingGallery asks the system for an image (ACTION_GET_CONTENT),
// usingCamera for a camera picture (ACTION_IMAGE_CAPTURE, preview bitmap), both through the activity's
// ActivityResultRegistry; the picture is cropped in the middle to the Options' aspect ratio and saved as PNG under
// the cache folder named by register(..).withFileProviderPath. Nothing picked: a Response with RESULT_CANCELED.
package com.miguelbcr.ui.rx_paparazzo2;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;

import com.miguelbcr.ui.rx_paparazzo2.entities.FileData;
import com.miguelbcr.ui.rx_paparazzo2.entities.Options;
import com.miguelbcr.ui.rx_paparazzo2.entities.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public final class RxPaparazzo {
    private static final AtomicInteger requests = new AtomicInteger();
    private static String fileProviderPath = "RxPaparazzo";

    private RxPaparazzo() {
    }

    /**
     * The application is ignored here, whereas the library hooks into it at this call; this stub
     * launches its pickers through the calling activity's result registry instead.
     */
    public static RegisterBuilder register(Application application) {
        return new RegisterBuilder();
    }

    public static <T extends Activity> SingleSelectionBuilder<T> single(T activity) {
        return new SingleSelectionBuilder<>(activity);
    }

    public static final class RegisterBuilder {
        public RegisterBuilder withFileProviderPath(String path) {
            fileProviderPath = path;
            return this;
        }
    }

    public static final class SingleSelectionBuilder<T extends Activity> {
        private final T activity;
        private Options options = new Options();

        SingleSelectionBuilder(T activity) {
            this.activity = activity;
        }

        public SingleSelectionBuilder<T> crop(Options options) {
            this.options = options;
            return this;
        }

        public Observable<Response<T, FileData>> usingGallery() {
            return pick(new ActivityResultContracts.GetContent(), "image/*");
        }

        /**
         * TakePicturePreview gives only a small preview bitmap, not the full-size photo the
         * library has the camera write to a file.
         */
        public Observable<Response<T, FileData>> usingCamera() {
            return pick(new ActivityResultContracts.TakePicturePreview(), null);
        }

        private <I, O> Observable<Response<T, FileData>> pick(ActivityResultContract<I, O> contract, I input) {
            return Observable.create(emitter -> new Handler(Looper.getMainLooper()).post(() -> {
                if (!(activity instanceof ComponentActivity)) {
                    emitter.onError(new IllegalStateException("The picker needs a ComponentActivity"));
                    return;
                }
                ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
                ActivityResultCallback<O> callback = result -> {
                    launcher[0].unregister();
                    new Thread(() -> deliver(emitter, result)).start();
                };
                ActivityResultLauncher<I> registered = ((ComponentActivity) activity).getActivityResultRegistry()
                        .register("rx_paparazzo_" + requests.incrementAndGet(), contract, callback);
                launcher[0] = registered;
                registered.launch(input);
            }));
        }

        private void deliver(ObservableEmitter<Response<T, FileData>> emitter, Object result) {
            try {
                Bitmap bitmap = null;
                if (result instanceof Bitmap) {
                    bitmap = (Bitmap) result;
                } else if (result instanceof Uri) {
                    try (InputStream in = activity.getContentResolver().openInputStream((Uri) result)) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                }
                if (bitmap == null) {
                    emitter.onNext(new Response<>(activity, null, Activity.RESULT_CANCELED));
                } else {
                    emitter.onNext(new Response<>(activity, new FileData(save(crop(bitmap))), Activity.RESULT_OK));
                }
                emitter.onComplete();
            } catch (Exception e) {
                emitter.onError(e);
            }
        }

        /**
         * The library lets the user choose the crop area on a crop screen; this stub cuts the
         * centre with no screen, e.g. 4000x3000 at 1:1 gives cropWidth min(4000, 3000) = 3000,
         * cropHeight 3000, offset (500, 0).
         */
        private Bitmap crop(Bitmap bitmap) {
            float x = options.getAspectRatioX();
            float y = options.getAspectRatioY();
            if (x <= 0 || y <= 0) {
                return bitmap;
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int cropWidth = Math.min(width, Math.round(height * x / y));
            int cropHeight = Math.min(height, Math.round(cropWidth * y / x));
            return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        }

        private File save(Bitmap bitmap) throws Exception {
            File dir = new File(activity.getCacheDir(), fileProviderPath);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IllegalStateException("Cannot create " + dir);
            }
            File file = new File(dir, "picked_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return file;
        }
    }
}
