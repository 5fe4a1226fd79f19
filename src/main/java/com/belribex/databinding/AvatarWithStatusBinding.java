/*
 * Gives typed access to the views of the avatar_with_status layout: the avatar image, the status
 * container and its indicator views, and the outer container. The inflate overloads build the view
 * tree and its binding in one step, while the bind overloads attach a binding to a view inflated
 * elsewhere. Each short overload supplies DataBindingUtil's default component and then delegates
 * to a deprecated overload that names the layout resource. The fields are filled once, in the
 * protected constructor, which only subclasses call.
 */
package com.belribex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belribex.R;

import de.hdodenhof.circleimageview.CircleImageView;

public abstract class AvatarWithStatusBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout avatarContainer;

  @NonNull
  public final CircleImageView ivAvatar;

  @NonNull
  public final AppCompatTextView statusBackground;

  @NonNull
  public final RelativeLayout statusContainer;

  @NonNull
  public final ImageView statusLed;

  @NonNull
  public final AppCompatTextView statusLed2;

  @NonNull
  public final AppCompatTextView viewWhiteBackgroundCircle;

  /**
   * Views arrive already cast to their widget types, and each final field simply stores one of
   * them. The parameter order here does not follow the id order in the layout, so a subclass must
   * match each argument to the right view.
   */
  protected AvatarWithStatusBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout avatarContainer, CircleImageView ivAvatar, AppCompatTextView statusBackground,
      RelativeLayout statusContainer, ImageView statusLed, AppCompatTextView statusLed2,
      AppCompatTextView viewWhiteBackgroundCircle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.avatarContainer = avatarContainer;
    this.ivAvatar = ivAvatar;
    this.statusBackground = statusBackground;
    this.statusContainer = statusContainer;
    this.statusLed = statusLed;
    this.statusLed2 = statusLed2;
    this.viewWhiteBackgroundCircle = viewWhiteBackgroundCircle;
  }

  @NonNull
  public static AvatarWithStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // The default component may be null. In that case no custom binding adapters component is
    // used.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AvatarWithStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true the inflated view is added to root. Either way, root supplies the
    // layout parameters for the top element.
    return ViewDataBinding.<AvatarWithStatusBinding>inflateInternal(inflater, R.layout.avatar_with_status, root, attachToRoot, component);
  }

  @NonNull
  public static AvatarWithStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AvatarWithStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false mean the result is detached, and its root layout parameters are not
    // resolved against any container.
    return ViewDataBinding.<AvatarWithStatusBinding>inflateInternal(inflater, R.layout.avatar_with_status, null, false, component);
  }

  public static AvatarWithStatusBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AvatarWithStatusBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast only succeeds when the view belongs to avatar_with_status. The superclass looks the
    // binding up by this layout id.
    return (AvatarWithStatusBinding)bind(component, view, R.layout.avatar_with_status);
  }
}
