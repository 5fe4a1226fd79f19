/*
 * Declares the typed binding for a colleague search result row: a nested avatar-with-status
 * binding, a divider, the colleague name and a selection icon. The inflate overloads create the
 * layout and this binding together. bind attaches to a view already inflated from
 * item_search_colleague. Overloads without a component pass DataBindingUtil's default component to
 * the overload that takes one. The class is abstract, so a concrete subclass supplies the actual
 * binding work.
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

public abstract class ItemSearchColleagueBinding extends ViewDataBinding {
  /**
   * The avatar is a separate AvatarWithStatusBinding object, so its views are reached through that
   * binding and not directly from this class.
   */
  @NonNull
  public final AvatarWithStatusBinding avatar;

  @NonNull
  public final View divider;

  @NonNull
  public final TextView txtColleagueName;

  @NonNull
  public final AppCompatTextView txtSelection;

  /**
   * All four references, including the nested avatar binding, are fixed at construction and never
   * reassigned.
   */
  protected ItemSearchColleagueBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AvatarWithStatusBinding avatar, View divider, TextView txtColleagueName,
      AppCompatTextView txtSelection) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatar = avatar;
    this.divider = divider;
    this.txtColleagueName = txtColleagueName;
    this.txtSelection = txtSelection;
  }

  @NonNull
  public static ItemSearchColleagueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemSearchColleagueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates item_search_colleague under the given parent; attachToRoot decides whether the
    // result is added to that parent.
    return ViewDataBinding.<ItemSearchColleagueBinding>inflateInternal(inflater, R.layout.item_search_colleague, root, attachToRoot, component);
  }

  @NonNull
  public static ItemSearchColleagueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemSearchColleagueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes no parent and no attach, so the root gets no layout params from a parent.
    return ViewDataBinding.<ItemSearchColleagueBinding>inflateInternal(inflater, R.layout.item_search_colleague, null, false, component);
  }

  @NonNull
  public static ItemSearchColleagueBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemSearchColleagueBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds the existing view against the item_search_colleague layout and casts the result to
    // this type.
    return (ItemSearchColleagueBinding)bind(component, view, R.layout.item_search_colleague);
  }
}
