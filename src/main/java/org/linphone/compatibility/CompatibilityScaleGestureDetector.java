/*
 * Wraps a platform ScaleGestureDetector that reports to this object, which hands each scale step
 * to the listener with itself as the argument so the listener can read getScaleFactor.
 */
package org.linphone.compatibility;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pinch detection over the platform ScaleGestureDetector, reporting to a
 * CompatibilityScaleGestureListener.
 */
public class CompatibilityScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private ScaleGestureDetector detector;
    private CompatibilityScaleGestureListener listener;

    public CompatibilityScaleGestureDetector(Context context) {
        detector = new ScaleGestureDetector(context, this);
    }

    public void setOnScaleListener(CompatibilityScaleGestureListener newListener) {
        listener = newListener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // After destroy, touches are ignored and false is returned.
        return detector != null && detector.onTouchEvent(event);
    }

    @Override
    public boolean onScale(ScaleGestureDetector d) {
        // Returns false when no listener is set.
        return listener != null && listener.onScale(this);
    }

    public float getScaleFactor() {
        // Returns 1, meaning no scaling, once destroy has run.
        return detector != null ? detector.getScaleFactor() : 1f;
    }

    public void destroy() {
        listener = null;
        detector = null;
    }
}
