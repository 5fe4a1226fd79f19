/*
 * Concrete binding for dialog_edit_text. It collects the seven id-bearing views and the root in
 * one pass over the tree. It keeps the root in a private field, because the superclass has no
 * field for it, then registers itself on the root and schedules a pass. The layout has no
 * variables or expressions, so invalidateAll and executeBindings only set and clear one dirty
 * flag.
 */
package com.belribex.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.belribex.R;

public class DialogEditTextBindingImpl extends DialogEditTextBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Each id gets its slot in the array built by mapBindings. Slot 0 is taken by the root
   * LinearLayout, which has no id.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.tvDialogTitle, 1);
    sViewsWithIds.put(R.id.flEditTextContainer, 2);
    sViewsWithIds.put(R.id.etValue, 3);
    sViewsWithIds.put(R.id.tvClearValue, 4);
    sViewsWithIds.put(R.id.separator, 5);
    sViewsWithIds.put(R.id.tvCancel, 6);
    sViewsWithIds.put(R.id.tvDone, 7);
  }
  // views
  @NonNull
  private final android.widget.LinearLayout mboundView0;

  public DialogEditTextBindingImpl(DataBindingComponent bindingComponent, View root) {
    // 8 slots are the root at slot 0 plus the seven ids above.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
  }
  private DialogEditTextBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Indices are listed in the superclass parameter order. For example, etValue is id slot 3, so
    // it is passed first as bindings[3], and tvDialogTitle is id slot 1, so it is passed as
    // bindings[1].
    super(bindingComponent, root, 0
      , (android.widget.EditText) bindings[3]
      , (android.widget.FrameLayout) bindings[2]
      , (android.view.View) bindings[5]
      , (android.widget.TextView) bindings[6]
      , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
      , (android.widget.TextView) bindings[1]
      , (android.widget.TextView) bindings[7]
      );
    // The root is cast to LinearLayout and kept here. Inflating a layout whose root is another
    // type would fail at this cast.
    this.mboundView0 = (android.widget.LinearLayout) bindings[0];
    // Clears the root's tag so setRootTag can record this binding on it for later bind() calls.
    this.mboundView0.setTag(null);
    setRootTag(root);
    // Runs after every field is assigned, so the scheduled pass sees complete state.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 0 is the single flag, and it covers the whole layout.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        // Pending from construction, since the flags start as all ones, until executeBindings
        // resets them.
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // The layout declares no variables, so every id is ignored and reported as set.
    boolean variableSet = true;
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are tracked (the count is 0), so nothing can dirty the binding from
    // here.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // With no expressions to apply, a pass only clears the flags under the same lock as
      // invalidateAll.
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): null
    flag mapping end*/
}
