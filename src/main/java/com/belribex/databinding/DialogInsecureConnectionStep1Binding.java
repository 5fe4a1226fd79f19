/*
 * Gives typed access to the views of the dialog_insecure_connection_step_1 layout: a title, a
 * separator, and cancel and done texts. A binding is created by inflating that layout, with or
 * without a parent, or by binding a view that was already inflated from it. The non-deprecated
 * overloads fetch DataBindingUtil's default component and delegate to the deprecated overloads,
 * which pass the layout resource to ViewDataBinding. The protected constructor fills the four
 * final fields once, and only subclasses call it.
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

public abstract class DialogInsecureConnectionStep1Binding extends ViewDataBinding {
  @NonNull
  public final View separator;

  @NonNull
  public final TextView tvCancel;

  @NonNull
  public final TextView tvDialogTitle;

  @NonNull
  public final TextView tvDone;

  /**
   * The separator is typed as a plain View, while the three texts are TextViews. A subclass must
   * pass views matching these types in this order.
   */
  protected DialogInsecureConnectionStep1Binding(Object _bindingComponent, View _root,
      int _localFieldCount, View separator, TextView tvCancel, TextView tvDialogTitle, TextView tvDone) {
    super(_bindingComponent, _root, _localFieldCount);
    this.separator = separator;
    this.tvCancel = tvCancel;
    this.tvDialogTitle = tvDialogTitle;
    this.tvDone = tvDone;
  }

  @NonNull
  public static DialogInsecureConnectionStep1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The default component is null unless the app has registered one with DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogInsecureConnectionStep1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The parent's layout parameters apply to the inflated root. The view joins the parent only
    // when attachToRoot is true.
    return ViewDataBinding.<DialogInsecureConnectionStep1Binding>inflateInternal(inflater, R.layout.dialog_insecure_connection_step_1, root, attachToRoot, component);
  }

  @NonNull
  public static DialogInsecureConnectionStep1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogInsecureConnectionStep1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflated with a null parent and false, the view is returned detached, for the caller to
    // place inside a dialog or container.
    return ViewDataBinding.<DialogInsecureConnectionStep1Binding>inflateInternal(inflater, R.layout.dialog_insecure_connection_step_1, null, false, component);
  }

  public static DialogInsecureConnectionStep1Binding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogInsecureConnectionStep1Binding bind(@NonNull View view,
      @Nullable Object component) {
    // The superclass returns the binding for this layout id. The cast assumes the view was
    // inflated from dialog_insecure_connection_step_1.
    return (DialogInsecureConnectionStep1Binding)bind(component, view, R.layout.dialog_insecure_connection_step_1);
  }
}
