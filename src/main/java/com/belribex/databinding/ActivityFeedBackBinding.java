/*
 * Gives typed access to the views of the activity_feed_back layout, including the send button, the
 * feedback text field, a SwitchButton and several TextViews. A subclass fills the fields through
 * the protected constructor. Callers obtain an instance through inflate or bind. Overloads without
 * a component use DataBindingUtil.getDefaultComponent() and delegate to the deprecated variants,
 * which call ViewDataBinding with the activity_feed_back layout constant.
 */
package com.belribex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belribex.R;
import com.belribex.cti.ui.widget.SwitchButton;

/**
 * Fields are final and set only in the constructor, so they point at the same views for the
 * binding's whole life.
 */
public abstract class ActivityFeedBackBinding extends ViewDataBinding {
  @NonNull
  public final Button btnSend;

  @NonNull
  public final AppCompatTextView buttonBack;

  @NonNull
  public final EditText edFeedback;

  @NonNull
  public final TextView feedbackType;

  @NonNull
  public final ConstraintLayout feedbackTypeContainer;

  @NonNull
  public final View mainTopBar;

  @NonNull
  public final SwitchButton swAddLog;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textView5;

  @NonNull
  public final TextView textView6;

  /**
   * Five TextView parameters appear in a row, textView2 to textView6. Passing them in a different
   * order would compile and silently mix up the labels.
   */
  protected ActivityFeedBackBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnSend, AppCompatTextView buttonBack, EditText edFeedback, TextView feedbackType,
      ConstraintLayout feedbackTypeContainer, View mainTopBar, SwitchButton swAddLog,
      TextView textView2, TextView textView3, TextView textView4, TextView textView5,
      TextView textView6) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnSend = btnSend;
    this.buttonBack = buttonBack;
    this.edFeedback = edFeedback;
    this.feedbackType = feedbackType;
    this.feedbackTypeContainer = feedbackTypeContainer;
    this.mainTopBar = mainTopBar;
    this.swAddLog = swAddLog;
    this.textView2 = textView2;
    this.textView3 = textView3;
    this.textView4 = textView4;
    this.textView5 = textView5;
    this.textView6 = textView6;
  }

  /**
   * Inflates into root when attachToRoot is true; otherwise root only provides layout parameters.
   */
  @NonNull
  public static ActivityFeedBackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityFeedBackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The binding instance for activity_feed_back is created by ViewDataBinding during inflation.
    return ViewDataBinding.inflateInternal(inflater, R.layout.activity_feed_back, root, attachToRoot, component);
  }

  /**
   * Equivalent to inflating with a null root and no attachment.
   */
  @NonNull
  public static ActivityFeedBackBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityFeedBackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.activity_feed_back, null, false, component);
  }

  /**
   * Wraps an existing tree that must have been inflated from activity_feed_back.
   */
  public static ActivityFeedBackBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityFeedBackBinding bind(@NonNull View view, @Nullable Object component) {
    // Kept in step with the inflate methods by using the same layout constant.
    return (ActivityFeedBackBinding)bind(component, view, R.layout.activity_feed_back);
  }
}
