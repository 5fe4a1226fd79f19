package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Answer/decline slider: a swipe from the left edge triggers the left handle (answer), a swipe
 * from the right edge the right handle (decline). A swipe counts once it crosses half the width.
 */
public class LinphoneSliders extends View implements View.OnTouchListener {

	public interface LinphoneSliderTriggered {
		void onLeftHandleTriggered();

		void onRightHandleTriggered();
	}

	private LinphoneSliderTriggered listener;
	private float downX = -1;

	public LinphoneSliders(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}

	public void setOnTriggerListener(LinphoneSliderTriggered listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				return true;
			case MotionEvent.ACTION_UP:
				if (listener != null && downX >= 0) {
					float half = getWidth() / 2f;
					if (downX < half && event.getX() - downX > half) {
						listener.onLeftHandleTriggered();
					} else if (downX > half && downX - event.getX() > half) {
						listener.onRightHandleTriggered();
					}
				}
				downX = -1;
				return true;
		}
		return false;
	}
}
