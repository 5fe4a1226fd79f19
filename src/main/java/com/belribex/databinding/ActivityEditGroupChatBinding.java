/*
 * Exposes the views of the activity_edit_group_chat layout as public final fields: the cancel and
 * done buttons, the search box, two RecyclerViews and several labels and dividers. A subclass
 * supplies them through the protected constructor. Instances come from the static inflate methods,
 * which inflate the layout, or from bind, which wraps an existing tree. Each short overload adds
 * DataBindingUtil.getDefaultComponent() and forwards to the deprecated overload, which calls
 * ViewDataBinding.
 */
package com.belribex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.belribex.R;

/**
 * The concrete subclass provides the mapping from inflated views to these fields.
 */
public abstract class ActivityEditGroupChatBinding extends ViewDataBinding {
  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnDone;

  @NonNull
  public final EditText etSearchColleague;

  @NonNull
  public final RelativeLayout layoutAppBar;

  @NonNull
  public final LinearLayout layoutSearch;

  @NonNull
  public final RecyclerView rvMemberList;

  @NonNull
  public final RecyclerView rvSearchResult;

  @NonNull
  public final TextView txtCancelSearch;

  @NonNull
  public final TextView txtEmptySearchResult;

  @NonNull
  public final TextView txtGroupChatSubject;

  @NonNull
  public final View viewSearchDivider;

  @NonNull
  public final View viewTopShadow;

  /**
   * Argument order is fixed by this signature. rvMemberList and rvSearchResult share a type, as do
   * several TextViews and the two plain Views, so a swapped pair would compile and bind the wrong
   * view.
   */
  protected ActivityEditGroupChatBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView btnCancel, TextView btnDone, EditText etSearchColleague,
      RelativeLayout layoutAppBar, LinearLayout layoutSearch, RecyclerView rvMemberList,
      RecyclerView rvSearchResult, TextView txtCancelSearch, TextView txtEmptySearchResult,
      TextView txtGroupChatSubject, View viewSearchDivider, View viewTopShadow) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnCancel = btnCancel;
    this.btnDone = btnDone;
    this.etSearchColleague = etSearchColleague;
    this.layoutAppBar = layoutAppBar;
    this.layoutSearch = layoutSearch;
    this.rvMemberList = rvMemberList;
    this.rvSearchResult = rvSearchResult;
    this.txtCancelSearch = txtCancelSearch;
    this.txtEmptySearchResult = txtEmptySearchResult;
    this.txtGroupChatSubject = txtGroupChatSubject;
    this.viewSearchDivider = viewSearchDivider;
    this.viewTopShadow = viewTopShadow;
  }

  /**
   * attachToRoot true adds the tree to root. false only uses root for layout parameters.
   */
  @NonNull
  public static ActivityEditGroupChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityEditGroupChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates activity_edit_group_chat and returns the binding that ViewDataBinding creates for
    // it.
    return ViewDataBinding.inflateInternal(inflater, R.layout.activity_edit_group_chat, root, attachToRoot, component);
  }

  /**
   * Behaves as a call with a null parent and attachToRoot false.
   */
  @NonNull
  public static ActivityEditGroupChatBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityEditGroupChatBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The null parent means the root view is returned without layout parameters from a parent.
    return ViewDataBinding.inflateInternal(inflater, R.layout.activity_edit_group_chat, null, false, component);
  }

  /**
   * For a view already inflated from activity_edit_group_chat, for example one set as content
   * elsewhere.
   */
  public static ActivityEditGroupChatBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityEditGroupChatBinding bind(@NonNull View view, @Nullable Object component) {
    // Uses the same layout constant as inflate, so both creation paths describe the same tree.
    return (ActivityEditGroupChatBinding)bind(component, view, R.layout.activity_edit_group_chat);
  }
}
