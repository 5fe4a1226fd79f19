/*
 * Gives typed access to the views of the dialog_edit_text layout: the title, the input field
 * inside its container, the clear control, the separator, and the cancel and done texts. A binding
 * comes from inflating the layout, with or without a parent, or from binding an already-inflated
 * view. The short overloads add DataBindingUtil's default component and call the deprecated ones,
 * which pass the layout resource to ViewDataBinding. The root LinearLayout is not exposed here,
 * because only views with ids become fields.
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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belribex.R;

public abstract class DialogEditTextBinding extends ViewDataBinding {
  @NonNull
  public final EditText etValue;

  @NonNull
  public final FrameLayout flEditTextContainer;

  @NonNull
  public final View separator;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final AppCompatTextView tvClearValue;

  @NonNull
  public final TextView tvDialogTitle;

  @NonNull
  public final TextView tvDone;

  /**
   * Subclasses pass views already cast to these types. Each final field keeps its view for as long
   * as the binding lives.
   */
  protected DialogEditTextBinding(Object _bindingComponent, View _root, int _localFieldCount,
      EditText etValue, FrameLayout flEditTextContainer, View separator, TextView tvCancel,
      AppCompatTextView tvClearValue, TextView tvDialogTitle, TextView tvDone) {
    super(_bindingComponent, _root, _localFieldCount);
    this.etValue = etValue;
    this.flEditTextContainer = flEditTextContainer;
    this.separator = separator;
    this.tvCancel = tvCancel;
    this.tvClearValue = tvClearValue;
    this.tvDialogTitle = tvDialogTitle;
    this.tvDone = tvDone;
  }

  @NonNull
  public static DialogEditTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The default component is whatever the app set on DataBindingUtil, or null if the app set
    // none.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogEditTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // If attachToRoot is false, root only provides layout parameters. If it is true, the inflated
    // view is also added to root.
    return ViewDataBinding.<DialogEditTextBinding>inflateInternal(inflater, R.layout.dialog_edit_text, root, attachToRoot, component);
  }

  @NonNull
  public static DialogEditTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogEditTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false give a detached view. The caller, typically a dialog, adds it to a
    // window or container.
    return ViewDataBinding.<DialogEditTextBinding>inflateInternal(inflater, R.layout.dialog_edit_text, null, false, component);
  }

  public static DialogEditTextBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogEditTextBinding bind(@NonNull View view, @Nullable Object component) {
    // The superclass finds the binding registered for dialog_edit_text. The cast assumes the view
    // came from that layout.
    return (DialogEditTextBinding)bind(component, view, R.layout.dialog_edit_text);
  }
}
