/*
 * Declares the binding for the activity_incoming_call_over_gsm layout, exposing its accept and
 * decline controls, two images, a progress bar and four TextViews as public final fields. A
 * subclass supplies the views through the protected constructor. The static factories either
 * inflate the layout or bind to an existing view. Calls without a component use
 * DataBindingUtil.getDefaultComponent() and pass through to the deprecated overloads, which call
 * ViewDataBinding.
 */
package com.belribex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belribex.R;

/**
 * Abstract, so instances only come from a concrete subclass created through the static factories.
 */
public abstract class ActivityIncomingCallOverGsmBinding extends ViewDataBinding {
  @NonNull
  public final Button btnAccept;

  @NonNull
  public final View btnAccept2;

  @NonNull
  public final Button btnDecline;

  @NonNull
  public final ImageView imgAvatar;

  @NonNull
  public final ImageView imgVideoAva;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final TextView textView8;

  @NonNull
  public final TextView txtName;

  @NonNull
  public final TextView txtNumber;

  /**
   * btnAccept is typed as Button but btnAccept2 only as View, so the caller must pass a Button
   * first and may pass any View second. The four TextViews must keep their order, because no type
   * check separates them.
   */
  protected ActivityIncomingCallOverGsmBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button btnAccept, View btnAccept2, Button btnDecline,
      ImageView imgAvatar, ImageView imgVideoAva, ProgressBar progress, TextView textView7,
      TextView textView8, TextView txtName, TextView txtNumber) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnAccept = btnAccept;
    this.btnAccept2 = btnAccept2;
    this.btnDecline = btnDecline;
    this.imgAvatar = imgAvatar;
    this.imgVideoAva = imgVideoAva;
    this.progress = progress;
    this.textView7 = textView7;
    this.textView8 = textView8;
    this.txtName = txtName;
    this.txtNumber = txtNumber;
  }

  /**
   * Attaches the inflated tree to root only when attachToRoot is true.
   */
  @NonNull
  public static ActivityIncomingCallOverGsmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityIncomingCallOverGsmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // ViewDataBinding inflates activity_incoming_call_over_gsm and returns its binding.
    return ViewDataBinding.inflateInternal(inflater, R.layout.activity_incoming_call_over_gsm, root, attachToRoot, component);
  }

  /**
   * Uses no parent and no attachment.
   */
  @NonNull
  public static ActivityIncomingCallOverGsmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityIncomingCallOverGsmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent the returned root has no parent layout parameters.
    return ViewDataBinding.inflateInternal(inflater, R.layout.activity_incoming_call_over_gsm, null, false, component);
  }

  /**
   * For a view tree already inflated from activity_incoming_call_over_gsm.
   */
  public static ActivityIncomingCallOverGsmBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityIncomingCallOverGsmBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The same layout constant as inflate, so a bound view and an inflated one yield the same
    // binding type.
    return (ActivityIncomingCallOverGsmBinding)bind(component, view, R.layout.activity_incoming_call_over_gsm);
  }
}
