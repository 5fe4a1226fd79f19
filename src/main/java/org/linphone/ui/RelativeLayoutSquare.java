/*
 * A relative layout that is always square: it measures both dimensions from the width spec, so its
 * height follows its width. The constructors only forward to the base class.
 */
package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutSquare extends RelativeLayout {

	public RelativeLayoutSquare(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public RelativeLayoutSquare(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public RelativeLayoutSquare(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeLayoutSquare(Context context) {
		super(context);
	}
	
	/**
	 * With an exact width spec of 300 pixels, the children are measured as if the height were
	 * exactly 300 too; the height spec from the parent is ignored.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Use the width spec for both dimensions to keep the layout square.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

}
