/*
 * Declares the typed binding for the colleague details info row, with its icon, text and title
 * views exposed as public final fields. The inflate overloads create the layout and this binding
 * in one step. bind attaches a binding to a view that was already inflated from the same layout.
 * Overloads without a component pass DataBindingUtil's default component to the overload that
 * takes one. The class is abstract, so a concrete subclass supplies the actual binding work.
 */
package com.belribex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belribex.R;

public abstract class ItemColleagueDetailsInfoBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatTextView textViewIcon;

  @NonNull
  public final TextView textViewText;

  @NonNull
  public final TextView textViewTitle;

  /**
   * The view references are fixed at construction and never reassigned.
   */
  protected ItemColleagueDetailsInfoBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatTextView textViewIcon, TextView textViewText,
      TextView textViewTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.textViewIcon = textViewIcon;
    this.textViewText = textViewText;
    this.textViewTitle = textViewTitle;
  }

  @NonNull
  public static ItemColleagueDetailsInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemColleagueDetailsInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates item_colleague_details_info under the given parent; attachToRoot decides whether
    // the result is added to that parent.
    return ViewDataBinding.<ItemColleagueDetailsInfoBinding>inflateInternal(inflater, R.layout.item_colleague_details_info, root, attachToRoot, component);
  }

  @NonNull
  public static ItemColleagueDetailsInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemColleagueDetailsInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes no parent and no attach, so the root gets no layout params from a parent.
    return ViewDataBinding.<ItemColleagueDetailsInfoBinding>inflateInternal(inflater, R.layout.item_colleague_details_info, null, false, component);
  }

  @NonNull
  public static ItemColleagueDetailsInfoBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemColleagueDetailsInfoBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Binds the existing view against the item_colleague_details_info layout and casts the result
    // to this type.
    return (ItemColleagueDetailsInfoBinding)bind(component, view, R.layout.item_colleague_details_info);
  }
}
