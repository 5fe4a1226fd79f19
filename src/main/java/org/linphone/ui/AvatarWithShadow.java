package org.linphone.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belribex.R;

/**
 * A contact picture in a shadowed frame (layout "avatar"). The picture comes from the "picture"
 * attribute, or is loaded later into {@link #getView()}.
 */
public class AvatarWithShadow extends FrameLayout {
	private ImageView contactPicture;

	public AvatarWithShadow(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.avatar, this);
		contactPicture = (ImageView) findViewById(R.id.contactPicture);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AvatarWithShadow);
		try {
			if (a.hasValue(R.styleable.AvatarWithShadow_picture)) {
				contactPicture.setImageDrawable(a.getDrawable(R.styleable.AvatarWithShadow_picture));
			}
		} finally {
			a.recycle();
		}
	}

	public ImageView getView() {
		return contactPicture;
	}
}
