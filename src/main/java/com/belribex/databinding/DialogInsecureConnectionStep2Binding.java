/*
 * Gives typed access to the views of the dialog_insecure_connection_step_2 layout: a title, a
 * separator, and cancel and done texts. A binding comes from inflating that layout, with or
 * without a parent, or from binding a view already inflated from it. The non-deprecated overloads
 * supply DataBindingUtil's default component and delegate to the deprecated ones, which hand the
 * layout resource to ViewDataBinding. The four final fields are set once by the protected
 * constructor, which only subclasses call.
 */
package com.belribex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belribex.R;

public abstract class DialogInsecureConnectionStep2Binding extends ViewDataBinding {
  @NonNull
  public final View separator;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvDialogTitle;

  @NonNull
  public final TextView tvDone;

  /**
   * The separator arrives as a plain View and the others as TextViews. The argument order must
   * match the field order used by the subclass.
   */
  protected DialogInsecureConnectionStep2Binding(Object _bindingComponent, View _root,
      int _localFieldCount, View separator, TextView tvCancel, TextView tvDialogTitle, TextView tvDone) {
    super(_bindingComponent, _root, _localFieldCount);
    this.separator = separator;
    this.tvCancel = tvCancel;
    this.tvDialogTitle = tvDialogTitle;
    this.tvDone = tvDone;
  }

  @NonNull
  public static DialogInsecureConnectionStep2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Passes the default component registered with DataBindingUtil, which is null if none was
    // registered.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogInsecureConnectionStep2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The parent provides layout parameters for the root element, and attachToRoot decides whether
    // the view is also added to it.
    return ViewDataBinding.<DialogInsecureConnectionStep2Binding>inflateInternal(inflater, R.layout.dialog_insecure_connection_step_2, root, attachToRoot, component);
  }

  @NonNull
  public static DialogInsecureConnectionStep2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogInsecureConnectionStep2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false leave the view detached. The caller must add it somewhere to show
    // it.
    return ViewDataBinding.<DialogInsecureConnectionStep2Binding>inflateInternal(inflater, R.layout.dialog_insecure_connection_step_2, null, false, component);
  }

  public static DialogInsecureConnectionStep2Binding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogInsecureConnectionStep2Binding bind(@NonNull View view,
      @Nullable Object component) {
    // The superclass looks up the binding by this layout id. The cast assumes the view came from
    // dialog_insecure_connection_step_2.
    return (DialogInsecureConnectionStep2Binding)bind(component, view, R.layout.dialog_insecure_connection_step_2);
  }
}
