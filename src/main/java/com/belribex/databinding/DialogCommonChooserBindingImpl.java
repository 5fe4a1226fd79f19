/*
 * Concrete binding for dialog_common_chooser. It collects the five id-bearing views and the root
 * into one array and passes them to the superclass fields. It then tags the root with itself and
 * schedules a first pass. The layout has no variables or expressions, so that pass just clears the
 * single dirty flag.
 */
package com.belribex.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.belribex.R;

public class DialogCommonChooserBindingImpl extends DialogCommonChooserBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Each id is given a slot in the array that mapBindings fills. Slot 0 belongs to the root
   * RelativeLayout, which has no entry.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.containerTop, 1);
    sViewsWithIds.put(R.id.txtDialogTitle, 2);
    sViewsWithIds.put(R.id.viewTitleSeparator, 3);
    sViewsWithIds.put(R.id.itemContainer, 4);
    sViewsWithIds.put(R.id.txtCancel, 5);
  }

  public DialogCommonChooserBindingImpl(DataBindingComponent bindingComponent, View root) {
    // 6 slots hold the root at slot 0 plus the five ids above.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private DialogCommonChooserBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Casts follow the superclass parameter order. For example, mainTop is the root, so it comes
    // from bindings[0], and txtCancel is id slot 5, so it comes from bindings[5]. Changing the
    // slot numbers above requires changing these indices too.
    super(bindingComponent, root, 0
      , (android.widget.LinearLayout) bindings[1]
      , (android.widget.LinearLayout) bindings[4]
      , (android.widget.RelativeLayout) bindings[0]
      , (android.widget.TextView) bindings[5]
      , (android.widget.TextView) bindings[2]
      , (android.view.View) bindings[3]
      );
    // Clears the root's tag so that setRootTag can then record this binding on the root view for
    // later lookups by bind().
    this.mainTop.setTag(null);
    setRootTag(root);
    // Called after the fields are set, so the rebind it requests never runs against unassigned
    // views.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 0 is the only flag. Setting it marks the whole layout for one pass.
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        // True from construction until the first executeBindings, because the flags start as all
        // ones.
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    // No variables exist in this layout, so any id is ignored and true is returned.
    boolean variableSet = true;
      return variableSet;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // With 0 local fields, no observable is registered, so no change can ever arrive here.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Nothing is bound from expressions, so the pass only resets the flags under the lock shared
      // with invalidateAll.
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): null
    flag mapping end*/
}
