/*
 * Gives typed access to the views of the dialog_common_chooser layout: the top container, the
 * title with its separator, the container for the choices, and the cancel text. A binding is made
 * either by inflating the layout, with or without a parent, or by binding a view that was already
 * inflated. The non-deprecated overloads pass DataBindingUtil's default component to the
 * deprecated ones, which hand the layout resource to ViewDataBinding. Views are stored once in
 * final fields by the protected constructor, which only a subclass calls.
 */
package com.belribex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belribex.R;

public abstract class DialogCommonChooserBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout containerTop;

  @NonNull
  public final LinearLayout itemContainer;

  @NonNull
  public final RelativeLayout mainTop;

  @NonNull
  public final TextView txtCancel;

  @NonNull
  public final TextView txtDialogTitle;

  @NonNull
  public final View viewTitleSeparator;

  /**
   * The subclass passes views already cast to these types. The fields stay fixed afterwards, so
   * code holding this binding can rely on them never changing.
   */
  protected DialogCommonChooserBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout containerTop, LinearLayout itemContainer,
      RelativeLayout mainTop, TextView txtCancel, TextView txtDialogTitle, View viewTitleSeparator) {
    super(_bindingComponent, _root, _localFieldCount);
    this.containerTop = containerTop;
    this.itemContainer = itemContainer;
    this.mainTop = mainTop;
    this.txtCancel = txtCancel;
    this.txtDialogTitle = txtDialogTitle;
    this.viewTitleSeparator = viewTitleSeparator;
  }

  @NonNull
  public static DialogCommonChooserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Without a component set on DataBindingUtil, this passes null, and the default binding
    // behaviour applies.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogCommonChooserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The parent supplies the layout parameters for the root element. The view is added to that
    // parent only when attachToRoot is true.
    return ViewDataBinding.<DialogCommonChooserBinding>inflateInternal(inflater, R.layout.dialog_common_chooser, root, attachToRoot, component);
  }

  @NonNull
  public static DialogCommonChooserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogCommonChooserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The view is inflated with a null parent and false, so it stays detached until the caller
    // adds it, for example as a dialog's content.
    return ViewDataBinding.<DialogCommonChooserBinding>inflateInternal(inflater, R.layout.dialog_common_chooser, null, false, component);
  }

  public static DialogCommonChooserBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogCommonChooserBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view came from dialog_common_chooser. The superclass matches the
    // binding by this layout id.
    return (DialogCommonChooserBinding)bind(component, view, R.layout.dialog_common_chooser);
  }
}
