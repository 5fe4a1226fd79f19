/*
 * Holds the three bindable inputs of the item_call_groups_event layout: a VoicemailUiModel item, a
 * VoicemailsViewModel and a VoicemailsAdapter.OnClickItemListener. It exposes no view fields, so
 * callers reach the views only through these variables. Each input has an abstract setter for
 * subclasses and a getter returning the stored field. Instances come from inflating that layout or
 * binding an existing view through the ViewDataBinding helpers, with DataBindingUtil's default
 * component when none is passed.
 */
package com.belribex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.belribex.R;
import com.belribex.cti.ui.history.VoicemailUiModel;
import com.belribex.cti.ui.history.VoicemailsAdapter;
import com.belribex.cti.ui.history.VoicemailsViewModel;

public abstract class ItemCallGroupsEventBinding extends ViewDataBinding {
  @Bindable
  protected VoicemailUiModel mItem;

  @Bindable
  protected VoicemailsViewModel mCallGroupsVm;

  @Bindable
  protected VoicemailsAdapter.OnClickItemListener mOnClickItemListener;

  /**
   * Only the base arguments are taken because the class keeps no view references of its own.
   */
  protected ItemCallGroupsEventBinding(Object _bindingComponent, View _root,
      int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  /**
   * The setters are abstract, so how storing each value leads to a rebind is decided by the
   * subclass.
   */
  public abstract void setItem(@Nullable VoicemailUiModel item);

  @Nullable
  public VoicemailUiModel getItem() {
    return mItem;
  }

  public abstract void setCallGroupsVm(@Nullable VoicemailsViewModel callGroupsVm);

  @Nullable
  public VoicemailsViewModel getCallGroupsVm() {
    return mCallGroupsVm;
  }

  public abstract void setOnClickItemListener(@Nullable VoicemailsAdapter.OnClickItemListener onClickItemListener);

  @Nullable
  public VoicemailsAdapter.OnClickItemListener getOnClickItemListener() {
    return mOnClickItemListener;
  }

  @NonNull
  public static ItemCallGroupsEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot true adds the inflated row to root; false only borrows root's layout
    // parameters, as LayoutInflater defines.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_call_groups_event, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static ItemCallGroupsEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemCallGroupsEventBinding>inflateInternal(inflater, R.layout.item_call_groups_event, root, attachToRoot, component);
  }

  @NonNull
  public static ItemCallGroupsEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.item_call_groups_event, null, false, component)
   */
  @NonNull
  @Deprecated
  public static ItemCallGroupsEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null root and attachToRoot false, so the caller must attach the returned
    // root view itself.
    return ViewDataBinding.<ItemCallGroupsEventBinding>inflateInternal(inflater, R.layout.item_call_groups_event, null, false, component);
  }

  public static ItemCallGroupsEventBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ItemCallGroupsEventBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast requires that view was inflated from item_call_groups_event.
    return (ItemCallGroupsEventBinding)bind(component, view, R.layout.item_call_groups_event);
  }
}
