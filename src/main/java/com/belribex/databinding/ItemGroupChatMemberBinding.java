/*
 * Declares the typed binding for a group chat member row, exposing the round avatar image, the
 * member name, and the remove-member icon inside its FrameLayout container. The inflate overloads
 * create the layout and this binding together. bind attaches to a view already inflated from
 * item_group_chat_member. Overloads without a component pass DataBindingUtil's default component
 * to the overload that takes one. The class is abstract, so a concrete subclass supplies the
 * actual binding work.
 */
package com.belribex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belribex.R;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class ItemGroupChatMemberBinding extends ViewDataBinding {
  /**
   * The container wraps tvIconRemoveMember, so the container and the icon are separate views that
   * callers can configure separately.
   */
  @NonNull
  public final FrameLayout flIconRemoveMemberContainer;

  @NonNull
  public final CircleImageView ivAvatar;

  @NonNull
  public final AppCompatTextView tvIconRemoveMember;

  @NonNull
  public final TextView txtColleagueName;

  /**
   * All four view references are fixed at construction and never reassigned.
   */
  protected ItemGroupChatMemberBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout flIconRemoveMemberContainer, CircleImageView ivAvatar,
      AppCompatTextView tvIconRemoveMember, TextView txtColleagueName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.flIconRemoveMemberContainer = flIconRemoveMemberContainer;
    this.ivAvatar = ivAvatar;
    this.tvIconRemoveMember = tvIconRemoveMember;
    this.txtColleagueName = txtColleagueName;
  }

  @NonNull
  public static ItemGroupChatMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemGroupChatMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates item_group_chat_member under the given parent; attachToRoot decides whether the
    // result is added to that parent.
    return ViewDataBinding.<ItemGroupChatMemberBinding>inflateInternal(inflater, R.layout.item_group_chat_member, root, attachToRoot, component);
  }

  @NonNull
  public static ItemGroupChatMemberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemGroupChatMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes no parent and no attach, so the root gets no layout params from a parent.
    return ViewDataBinding.<ItemGroupChatMemberBinding>inflateInternal(inflater, R.layout.item_group_chat_member, null, false, component);
  }

  @NonNull
  public static ItemGroupChatMemberBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemGroupChatMemberBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds the existing view against the item_group_chat_member layout and casts the result to
    // this type.
    return (ItemGroupChatMemberBinding)bind(component, view, R.layout.item_group_chat_member);
  }
}
