package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The dialer's address field: the number or SIP address being dialled. The numpad digits, the
 * erase and the call items (each AddressAware) edit and read it.
 */
public class AddressText extends AppCompatEditText {

	public AddressText(Context context) {
		super(context);
	}

	public AddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AddressText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
