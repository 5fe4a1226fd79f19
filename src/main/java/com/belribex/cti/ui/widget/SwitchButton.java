package com.belribex.cti.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The on/off switch of the settings, presence and feedback screens (the sb_* attributes of
 * R.styleable.SwitchButton): the SwitchButton library's view, whose change listener is handed this
 * type.
 */
public class SwitchButton extends com.suke.widget.SwitchButton {

    public SwitchButton(Context context) {
        super(context);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private OnCheckedChangeListener listener;

    /** Changes the state without telling the listener. */
    public void setCheckedSilently(boolean checked) {
        OnCheckedChangeListener current = listener;
        setOnCheckedChangeListener((OnCheckedChangeListener) null);
        setChecked(checked);
        setOnCheckedChangeListener(current);
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener == null ? null
                : (com.suke.widget.SwitchButton.OnCheckedChangeListener) (view, isChecked) -> listener.onCheckedChanged(this, isChecked));
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }
}
