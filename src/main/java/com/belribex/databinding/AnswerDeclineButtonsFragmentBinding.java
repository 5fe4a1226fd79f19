/*
 * Gives typed access to the answer and decline text views of the answer_decline_buttons_fragment
 * layout. A binding comes from one of three routes: inflating with a parent, inflating without
 * one, or attaching to a view that is already inflated. The short overloads fill in the default
 * binding component and then delegate to the deprecated overloads, which pass the layout resource
 * to ViewDataBinding.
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

public abstract class AnswerDeclineButtonsFragmentBinding extends ViewDataBinding {
  @NonNull
  public final TextView tvAnswerButton;

  @NonNull
  public final TextView tvDeclineButton;

  /**
   * Only subclasses call this, passing views already located in the inflated tree. The fields are
   * final, so each keeps pointing at the same view for the life of the binding.
   */
  protected AnswerDeclineButtonsFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView tvAnswerButton, TextView tvDeclineButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tvAnswerButton = tvAnswerButton;
    this.tvDeclineButton = tvDeclineButton;
  }

  @NonNull
  public static AnswerDeclineButtonsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default component, which stays null unless the app has set one through
    // DataBindingUtil.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AnswerDeclineButtonsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<AnswerDeclineButtonsFragmentBinding>inflateInternal(inflater, R.layout.answer_decline_buttons_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static AnswerDeclineButtonsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static AnswerDeclineButtonsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The view is inflated with a null parent and attachToRoot false, so it is not added to any
    // container. The caller must add it.
    return ViewDataBinding.<AnswerDeclineButtonsFragmentBinding>inflateInternal(inflater, R.layout.answer_decline_buttons_fragment, null, false, component);
  }

  public static AnswerDeclineButtonsFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static AnswerDeclineButtonsFragmentBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The superclass resolves the binding for this layout id. The cast assumes the view really was
    // inflated from answer_decline_buttons_fragment.
    return (AnswerDeclineButtonsFragmentBinding)bind(component, view, R.layout.answer_decline_buttons_fragment);
  }
}
