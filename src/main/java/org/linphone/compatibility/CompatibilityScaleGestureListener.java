package org.linphone.compatibility;

/**
 * Hears pinch gestures from a CompatibilityScaleGestureDetector.
 */
public interface CompatibilityScaleGestureListener {
    boolean onScale(CompatibilityScaleGestureDetector detector);
}
