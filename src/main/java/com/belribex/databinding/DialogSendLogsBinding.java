/*
 * Gives typed access to the views of the dialog_send_logs layout: an EditText, a FrameLayout, a
 * separator view and three TextViews (title, cancel, done). Instances are created by inflating
 * that layout or by binding an already inflated view. Each path ends in a ViewDataBinding helper
 * given R.layout.dialog_send_logs. The no-component overloads use DataBindingUtil's default
 * component, and the concrete subclass comes from the data binding library.
 */
package com.belribex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belribex.R;

public abstract class DialogSendLogsBinding extends ViewDataBinding {
  @NonNull
  public final EditText etValue;

  @NonNull
  public final FrameLayout flEditTextContainer;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvDialogTitle;

  @NonNull
  public final TextView tvDone;

  /**
   * A subclass locates the views and passes them here in this parameter order; the final fields
   * keep those references for the binding's life.
   */
  protected DialogSendLogsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText etValue, FrameLayout flEditTextContainer, View separator, TextView tvCancel,
      TextView tvDialogTitle, TextView tvDone) {
    super(_bindingComponent, _root, _localFieldCount);
    this.etValue = etValue;
    this.flEditTextContainer = flEditTextContainer;
    this.separator = separator;
    this.tvCancel = tvCancel;
    this.tvDialogTitle = tvDialogTitle;
    this.tvDone = tvDone;
  }

  @NonNull
  public static DialogSendLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot true adds the inflated views to root; false only uses root for layout
    // parameters, per LayoutInflater.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.dialog_send_logs, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static DialogSendLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<DialogSendLogsBinding>inflateInternal(inflater, R.layout.dialog_send_logs, root, attachToRoot, component);
  }

  @NonNull
  public static DialogSendLogsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.dialog_send_logs, null, false, component)
   */
  @NonNull
  @Deprecated
  public static DialogSendLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null root and attachToRoot false, so the caller must attach the returned
    // root view to a parent.
    return ViewDataBinding.<DialogSendLogsBinding>inflateInternal(inflater, R.layout.dialog_send_logs, null, false, component);
  }

  public static DialogSendLogsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static DialogSendLogsBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only when view was inflated from dialog_send_logs.
    return (DialogSendLogsBinding)bind(component, view, R.layout.dialog_send_logs);
  }
}
