/*
 * Concrete binding for avatar_with_status. It finds every id-bearing view in one pass, stores them
 * in the superclass fields, and registers itself on the root view. The layout has no variables or
 * expressions, so the dirty-flag cycle only marks and clears state. invalidateAll sets the flag
 * and requests a rebind, and executeBindings later clears it.
 */
package com.belribex.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.belribex.R;

public class AvatarWithStatusBindingImpl extends AvatarWithStatusBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Maps each view id to its slot in the array that mapBindings fills. Slot 0 is left for the root
   * container, which carries no id entry.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.ivAvatar, 1);
    sViewsWithIds.put(R.id.statusContainer, 2);
    sViewsWithIds.put(R.id.viewWhiteBackgroundCircle, 3);
    sViewsWithIds.put(R.id.statusLed, 4);
    sViewsWithIds.put(R.id.statusBackground, 5);
    sViewsWithIds.put(R.id.statusLed2, 6);
  }

  public AvatarWithStatusBindingImpl(DataBindingComponent bindingComponent, View root) {
    // The count of 7 covers slot 0 plus the six ids above. With a smaller count, the slots above
    // it would fall outside the array.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
  }
  private AvatarWithStatusBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Array slots are cast in the superclass parameter order, not in slot order. For example,
    // statusBackground is id slot 5, so bindings[5] is passed as the third view and lands in the
    // statusBackground field. Renumbering the static block without changing these casts would
    // store the wrong view or throw ClassCastException.
    super(bindingComponent, root, 0
      , (android.widget.RelativeLayout) bindings[0]
      , (de.hdodenhof.circleimageview.CircleImageView) bindings[1]
      , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
      , (android.widget.RelativeLayout) bindings[2]
      , (android.widget.ImageView) bindings[4]
      , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
      , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
      );
    // Clears the root's tag before setRootTag stores this binding on it, so a later bind() on this
    // view can find this binding.
    this.avatarContainer.setTag(null);
    setRootTag(root);
    // Runs last, after every field is assigned, so the first scheduled pass sees a fully built
    // binding.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Only one flag exists here, bit 0. It marks the whole layout as needing a pass.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        // Reads the flags under the same lock that invalidateAll and executeBindings use to write
        // them. The initial all-ones value also counts as pending until the first pass.
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // The layout declares no variables, so every variable id is accepted and ignored, and the
    // method returns true.
    boolean variableSet = true;
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // The local field count passed up is 0, so no observable fields are watched and no change can
    // mark the binding dirty.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // There are no expressions to evaluate, so a pass only resets the flags. After it,
      // hasPendingBindings reports false until the next invalidateAll.
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): null
    flag mapping end*/
}
