/*
 * Holds non-null references to the views of the activity_colleague_details layout, so callers
 * reach them without findViewById lookups. A subclass passes every view through the protected
 * constructor. The static inflate and bind methods produce an instance either by inflating the
 * layout or by wrapping a view tree that already exists. Overloads without a component argument
 * pass DataBindingUtil.getDefaultComponent() to the deprecated overloads, which hand the work to
 * ViewDataBinding.
 */
package com.belribex.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.belribex.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Abstract because a subclass decides which inflated view fills each field and passes those views
 * to the constructor below.
 */
public abstract class ActivityColleagueDetailsBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatTextView buttonBack;

  @NonNull
  public final CircleImageView imageAvatar;

  @NonNull
  public final ConstraintLayout layoutAppBar;

  @NonNull
  public final ConstraintLayout layoutHeader;

  @NonNull
  public final FrameLayout layoutMap;

  @NonNull
  public final FrameLayout layoutStatusContainer;

  @NonNull
  public final RecyclerView recyclerViewDetails;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final AppCompatTextView statusBackground;

  @NonNull
  public final ImageView statusLed;

  @NonNull
  public final AppCompatTextView statusLed2;

  @NonNull
  public final TextView textViewContactName;

  @NonNull
  public final TextView textViewTitle;

  @NonNull
  public final ImageView transparentImage;

  @NonNull
  public final AppCompatTextView viewWhiteBackgroundCircle;

  /**
   * Each view parameter is stored in the field of the same name. Callers must keep this order:
   * swapping two arguments of the same type, such as buttonBack and statusBackground, still
   * compiles but points the fields at the wrong views. _localFieldCount goes unchanged to
   * ViewDataBinding.
   */
  protected ActivityColleagueDetailsBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatTextView buttonBack, CircleImageView imageAvatar,
      ConstraintLayout layoutAppBar, ConstraintLayout layoutHeader, FrameLayout layoutMap,
      FrameLayout layoutStatusContainer, RecyclerView recyclerViewDetails, ScrollView scrollView,
      AppCompatTextView statusBackground, ImageView statusLed, AppCompatTextView statusLed2,
      TextView textViewContactName, TextView textViewTitle, ImageView transparentImage,
      AppCompatTextView viewWhiteBackgroundCircle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.buttonBack = buttonBack;
    this.imageAvatar = imageAvatar;
    this.layoutAppBar = layoutAppBar;
    this.layoutHeader = layoutHeader;
    this.layoutMap = layoutMap;
    this.layoutStatusContainer = layoutStatusContainer;
    this.recyclerViewDetails = recyclerViewDetails;
    this.scrollView = scrollView;
    this.statusBackground = statusBackground;
    this.statusLed = statusLed;
    this.statusLed2 = statusLed2;
    this.textViewContactName = textViewContactName;
    this.textViewTitle = textViewTitle;
    this.transparentImage = transparentImage;
    this.viewWhiteBackgroundCircle = viewWhiteBackgroundCircle;
  }

  /**
   * With attachToRoot true the inflated tree is added to root. With false, root only supplies
   * layout parameters.
   */
  @NonNull
  public static ActivityColleagueDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityColleagueDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // ViewDataBinding inflates and binds in one step. Its generic return lets the result come back
    // as this type.
    return ViewDataBinding.inflateInternal(inflater, R.layout.activity_colleague_details, root, attachToRoot, component);
  }

  /**
   * Same as passing a null parent and false, so the returned root gets no layout parameters from a
   * parent.
   */
  @NonNull
  public static ActivityColleagueDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityColleagueDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.inflateInternal(inflater, R.layout.activity_colleague_details, null, false, component);
  }

  /**
   * Expects a view that was inflated from the activity_colleague_details layout.
   */
  public static ActivityColleagueDetailsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityColleagueDetailsBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Must use the same layout constant as the inflate methods, so both paths produce a binding
    // for the same tree.
    return (ActivityColleagueDetailsBinding)bind(component, view, R.layout.activity_colleague_details);
  }
}
