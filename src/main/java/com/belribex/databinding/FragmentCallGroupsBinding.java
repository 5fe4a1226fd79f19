/*
 * Declares the typed view references and the bindable view-model slot for the fragment_call_groups
 * layout. The views are an empty-state TextView, a RelativeLayout container and the RecyclerView
 * of events, and mVm holds a VoicemailsViewModel. Factory methods inflate that layout or bind an
 * existing view through the ViewDataBinding helpers, with DataBindingUtil's default component when
 * none is given. Subclasses store the view model and react to it through setVm.
 */
package com.belribex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.belribex.R;
import com.belribex.cti.ui.history.VoicemailsViewModel;

public abstract class FragmentCallGroupsBinding extends ViewDataBinding {
  @NonNull
  public final TextView empty;

  @NonNull
  public final RelativeLayout gCheckContainer;

  @NonNull
  public final RecyclerView recyclerViewEventList;

  @Bindable
  protected VoicemailsViewModel mVm;

  protected FragmentCallGroupsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView empty, RelativeLayout gCheckContainer, RecyclerView recyclerViewEventList) {
    super(_bindingComponent, _root, _localFieldCount);
    this.empty = empty;
    this.gCheckContainer = gCheckContainer;
    this.recyclerViewEventList = recyclerViewEventList;
  }

  /**
   * FragmentCallGroupsBindingImpl stores the value in mVm and schedules a rebind; null is accepted
   * and clears the view model.
   */
  public abstract void setVm(@Nullable VoicemailsViewModel vm);

  @Nullable
  public VoicemailsViewModel getVm() {
    return mVm;
  }

  @NonNull
  public static FragmentCallGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.fragment_call_groups, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static FragmentCallGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated views join root; with false, root only provides layout
    // parameters.
    return ViewDataBinding.<FragmentCallGroupsBinding>inflateInternal(inflater, R.layout.fragment_call_groups, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentCallGroupsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.fragment_call_groups, null, false, component)
   */
  @NonNull
  @Deprecated
  public static FragmentCallGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates detached, with a null root and attachToRoot false, so the caller attaches the
    // returned root view.
    return ViewDataBinding.<FragmentCallGroupsBinding>inflateInternal(inflater, R.layout.fragment_call_groups, null, false, component);
  }

  public static FragmentCallGroupsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static FragmentCallGroupsBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast requires that view came from fragment_call_groups.
    return (FragmentCallGroupsBinding)bind(component, view, R.layout.fragment_call_groups);
  }
}
