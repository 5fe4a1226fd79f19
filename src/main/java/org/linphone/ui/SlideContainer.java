package org.linphone.ui;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import org.linphone.InCallFragment;

/**
 * Wraps a ViewPager, its first child. Pages are tilted in 3D as they scroll, and tapping a side
 * page selects it.
 */
public class SlideContainer extends FrameLayout implements ViewPager.OnPageChangeListener{

	private ViewPager 	mPager;
	boolean 			mNeedsRedraw = false;

	public SlideContainer (Context context) {
		super(context);
		init();
	}

	public SlideContainer (Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SlideContainer (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init () {	
		// Backs the 3D page transforms with a GPU layer.
		setClipChildren(false); // So that the pages dont get clipped as they animate outside our bounds

		// Enables the HW layer
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	@Override
	protected void onFinishInflate () {		
		super.onFinishInflate();		
		try {			
			// A missing or non-ViewPager first child fails here and is rethrown as
			// IllegalStateException.
			mPager = (ViewPager) getChildAt(0);			
			mPager.setOnPageChangeListener(this);

			mPager.setOnTouchListener(new View.OnTouchListener() {
				float initX = 0;
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						initX = event.getX();						
					} break;

					case MotionEvent.ACTION_UP: {
						// A tap counts only if x is exactly unchanged. The flags suppress the
						// pause when the container already handled this tap.
						if(initX == event.getX() && !isIgnoreSelect && !isIgnorePagerClick)
							try {InCallFragment.instance().onPauseCall();} catch(Exception e) {}
					} break;
					}

					// Returns false so the pager still scrolls normally.
					return false;
				}
			});
		} catch(Exception e) { throw new IllegalStateException("The root child of SlideContainer must be a ViewPager"); }
	}

	public ViewPager getViewPager () {
		return mPager;
	}

	boolean isStartMove	= false;
	boolean isIgnoreSelect = false;
	boolean isIgnorePagerClick = false;
	// Center of the allocated space for this view. Only valid after onSizeChanged has been called
	private PointF mCenter = new PointF();

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mCenter.x = w / 2.0f;
		mCenter.y = h / 2.0f;
	}

	// Keeps the initial touch location, used to detect taps
	private PointF mInitialTouch = new PointF();
	private boolean isTouchDown = false;

	@Override
	public boolean onTouchEvent (MotionEvent ev) {
		try {
			switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {	
				isTouchDown = true;
				mInitialTouch.x = ev.getX();
				mInitialTouch.y = ev.getY();
				isStartMove = true;
			} break;

			case MotionEvent.ACTION_UP: {
				// isIgnorePagerClick is set before the event reaches the pager below, so the
				// pager's listener skips onPauseCall for the same tap.
				if(mInitialTouch.x == ev.getX() && !isIgnoreSelect) {
					isIgnorePagerClick = true;
					
					// calculate the tab position
					float tabWidth	= mPager.getLayoutParams().width;
					// Offset is in whole pages from the centre, truncated toward zero. Width 1000,
					// tabWidth 400: x=900 gives 1.5 -> 1; x=600 gives 0.75 -> 0; x=100 gives -1.5
					// -> -1.
					int tabOffset	= (int) (getWidth() / 2 < ev.getX() ? (ev.getX() - getWidth() / 2 + tabWidth / 2.0f) / tabWidth : (ev.getX() - getWidth() / 2 - tabWidth / 2.0f) / tabWidth);
					int tabPos		= mPager.getCurrentItem() + tabOffset;
					// Bounded by the pager's current child views, not by the adapter's page count.
					if(tabPos >= 0 && tabPos < mPager.getChildCount()) {					
						isIgnoreSelect = true;
						mPager.setCurrentItem(tabPos);
						try {InCallFragment.instance().onPauseCallDelay();} catch(Exception e) {}						
						// Both flags clear after 1000 ms, ending the suppression of further taps.
						new Handler().postDelayed(new Runnable(){ public void run(){isIgnoreSelect = false;}}, 1000);
					}
					
					new Handler().postDelayed(new Runnable(){ public void run(){isIgnorePagerClick = false;}}, 1000);
				}
				isTouchDown = false;
				isStartMove = false;
			} break;

			default: {}break;
			}

			return mPager.dispatchTouchEvent(ev);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Reached only after an exception; the event is still reported as consumed.
		return true;
	}

	private View getChildToPos (int pos) {
		return mPager.getChildAt(pos);
	}

	@Override
	public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
		final int rightPos = position + 1;
		final View center = getChildToPos(position);

		if(center == null)
			return;

		if(positionOffset > 1.0f)
			positionOffset = 1.0f;

		final float w = center.getWidth() / 2.0f;
		final float h = center.getHeight() / 2.0f;

		// right side rotation degrees
		final float degree = 45.0f;
		float rightRot = degree * positionOffset;
		float x = 100 * positionOffset;

		// From and to angles are equal, so each animation holds a fixed pose and fillAfter keeps
		// it. At offset 0.5 the centre page turns 22.5 degrees at depth 50, and the right page
		// -22.5 degrees at depth 50.
		Rotate3dAnimation ra = new Rotate3dAnimation(rightRot, rightRot, w, h, x, false);
		ra.setFillAfter(true);
		center.setAnimation(ra);
		
		int count = mPager.getChildCount();

		// Right view scrolls with the center
		if(rightPos < count) {
			final View v = getChildToPos(rightPos);

			rightRot = degree * (1.0f - positionOffset);
			x = 100 - (100 * positionOffset);

			Rotate3dAnimation rightRa = new Rotate3dAnimation(-rightRot, -rightRot, w, h, x, false);
			rightRa.setFillAfter(true);
			v.setAnimation(rightRa);
		}
		
		// Reset the rotation of every other page
		for(int i = 0; i < count; i++) {
			if(i != position && i != rightPos) {
				final View v = getChildToPos(i);
				if(v == null)
					continue;
				
				Rotate3dAnimation pageRa = null;
				if(i < position) {
					// Pages away from the scroll sit fully turned: 45 degrees at depth 100, signed
					// by side. The pivot is the centre page's size.
					pageRa = new Rotate3dAnimation(degree, degree, w, h, 100, false);
				} else { // i > position + 1
					pageRa = new Rotate3dAnimation(-degree, -degree, w, h, 100, false);
				}
				pageRa.setFillAfter(true);
				v.setAnimation(pageRa);
			}
		}

		// Redraws only while the pager is not idle.
		if(mNeedsRedraw) {
			invalidate();
		}
	}

	@Override
	public void onPageSelected (int position) {
		if(InCallFragment.instance() != null)
			InCallFragment.instance().setTabNum(position);
	}

	@Override
	public void onPageScrollStateChanged (int state) {
		final boolean idle = (state == ViewPager.SCROLL_STATE_IDLE);

		mNeedsRedraw = !idle;
	}

	public class Rotate3dAnimation extends Animation {
		private final float mFromDegrees;
		private final float mToDegrees;
		private final float mCenterX;
		private final float mCenterY;
		private final float mDepthZ;
		private final boolean mReverse;
		private Camera mCamera;
		
		/**
		 * Creates a 3D rotation animation around the Y axis between two angles.
		 *
		 * @param fromDegrees The initial rotation in degrees of the Y axis.
		 * @param toDegrees The final rotational value in degrees of the Y axis.
		 * @param centerX The X center of the 3D object.
		 * @param centerY The Y center of the 3D object.
		 * @param depthZ The depth of the 3D object.
		 * @param reverse Reverse flag; the depth is applied the same way in both cases.
		 */
		public Rotate3dAnimation(float fromDegrees, float toDegrees,
				float centerX, float centerY, float depthZ,
				boolean reverse) {
			mFromDegrees = fromDegrees;
			mToDegrees = toDegrees;
			mCenterX = centerX;
			mCenterY = centerY;
			mDepthZ = depthZ;
			mReverse = reverse;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// applyTransformation uses the camera created here, so it relies on initialize having
			// run first.
			mCamera = new Camera();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			final float fromDegrees = mFromDegrees;
			float degrees = fromDegrees + ((mToDegrees - fromDegrees) * interpolatedTime);

			final float centerX = mCenterX;
			final float centerY = mCenterY;
			final Camera camera = mCamera;

			final Matrix matrix = t.getMatrix();

			camera.save();
			if (mReverse) {
				camera.translate(0.0f, 0.0f, mDepthZ);
			} else {
				camera.translate(0.0f, 0.0f, mDepthZ);
			}
			camera.rotateY(degrees);
			camera.getMatrix(matrix);
			camera.restore();

			// Moves the pivot to (centerX, centerY) so the rotation turns about the view centre
			// rather than its top-left corner.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}
}
