/*
 * Binds the call-groups layout to a VoicemailsViewModel by watching its selectedEvents StateFlow
 * and eventsCount LiveData. On each rebind it shows either the empty text or the event list based
 * on the count. It also enables, recolors and relabels three action views based on whether any
 * event is selected. Setters and observer callbacks only set bits in mDirtyFlags under the
 * object's lock and request a rebind. executeBindings later takes and clears those bits and
 * updates only the views whose inputs changed. Taps on the action views return through
 * _internalCallbackOnClick into the current view model.
 */
package com.belribex.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.ViewDataBindingKtx;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;

import com.belribex.R;
import com.belribex.cti.ui.history.VoicemailsViewModel;

import java.util.Set;

import kotlin.Pair;

import kotlinx.coroutines.flow.StateFlow;

public class FragmentCallGroupsBindingImpl extends FragmentCallGroupsBinding implements com.belribex.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view ids to slots of the array mapBindings fills; only gCheck_container is looked up by
     * id, landing in slot 6.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.gCheck_container, 6);
    }
    // views
    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView mboundView1;
    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView mboundView2;
    @NonNull
    private final androidx.appcompat.widget.AppCompatTextView mboundView3;
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    // listeners
    private final android.view.View.OnClickListener mCallback8;
    /**
     * Each listener wraps this binding with a fixed source id (mCallback6 is 1, mCallback7 is 2,
     * mCallback8 is 3), and _internalCallbackOnClick switches on that id.
     */
    private final android.view.View.OnClickListener mCallback6;
    private final android.view.View.OnClickListener mCallback7;

    public FragmentCallGroupsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks root once and returns seven slots: 0 is the root LinearLayout, 1 to 3
        // the action text views, 4 the RecyclerView, 5 the empty text and 6 the container found by
        // id.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentCallGroupsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 reserves two observed-field slots: 0 for the selectedEvents StateFlow and 1 for
        // the eventsCount LiveData, matching the ids used in onFieldChange and executeBindings.
        super(bindingComponent, root, 2
            , (android.widget.TextView) bindings[5]
            , (android.widget.RelativeLayout) bindings[6]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            );
        // Mapped views have their tags reset to null once located; setRootTag then stores this
        // binding on root.
        this.empty.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (androidx.appcompat.widget.AppCompatTextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (androidx.appcompat.widget.AppCompatTextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (androidx.appcompat.widget.AppCompatTextView) bindings[3];
        this.mboundView3.setTag(null);
        this.recyclerViewEventList.setTag(null);
        setRootTag(root);
        // listeners
        mCallback8 = new com.belribex.generated.callback.OnClickListener(this, 3);
        mCallback6 = new com.belribex.generated.callback.OnClickListener(this, 1);
        mCallback7 = new com.belribex.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Setting only flag 3 (0x8) replaces the all-ones starting value. The masks 0xd,
                // 0xe and 0x8 tested in executeBindings all contain 0x8, so this pass binds every
                // view and attaches the click listeners.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 4 is the only variable id accepted and routes to setVm; any other id returns false so
        // the caller knows it was not applied, and a value of another type fails the cast.
        if (4 == variableId) {
            setVm((com.belribex.cti.ui.history.VoicemailsViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setVm(@Nullable com.belribex.cti.ui.history.VoicemailsViewModel Vm) {
        this.mVm = Vm;
        synchronized(this) {
            // Flag 2 (0x4) is in both masks 0xd and 0xe, so the next pass re-reads both
            // observables from the new vm and moves their observers onto it;
            // notifyPropertyChanged(4) also tells listeners on this binding.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given at registration, 0 for selectedEvents and 1 for
        // eventsCount; any other slot returns false and schedules nothing.
        switch (localFieldId) {
            case 0 :
                return onChangeVmSelectedEvents((kotlinx.coroutines.flow.StateFlow<java.util.Set<kotlin.Pair<java.lang.String, java.lang.String>>>) object, fieldId);
            case 1 :
                return onChangeVmEventsCount((androidx.lifecycle.LiveData<java.lang.Integer>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeVmSelectedEvents(kotlinx.coroutines.flow.StateFlow<java.util.Set<kotlin.Pair<java.lang.String, java.lang.String>>> VmSelectedEvents, int fieldId) {
        // Only fieldId 0, a change of the whole value, marks flag 0 and returns true, which makes
        // the base class request a rebind; other field ids are ignored.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeVmEventsCount(androidx.lifecycle.LiveData<java.lang.Integer> VmEventsCount, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing in one locked step means a change arriving while views are updated
        // sets a fresh bit and triggers another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean vmSelectedEventsSizeGt0 = false;
        int vmSelectedEventsSizeGt0TextColor1 = 0;
        int vmSelectedEventsSizeGt0TextColor2 = 0;
        String vmSelectedEventsSizeGt0CheckboxIcon = null;
        int vmEventsCount0ViewVISIBLEViewGONE = 0;
        int vmEventsCountGt0ViewVISIBLEViewGONE = 0;
        VoicemailsViewModel vm = mVm;

        if ((dirtyFlags & 0xfL) != 0) {

            // 0xd is flags 0, 2 and 3, so the selection is re-read when the flow emits, when vm is
            // replaced or on a full pass.
            if ((dirtyFlags & 0xdL) != 0) {
                StateFlow<Set<Pair<String, String>>> vmSelectedEvents = null;
                if (vm != null) {
                    // read vm.selectedEvents
                    vmSelectedEvents = vm.getSelectedEvents();
                }
                // Registering slot 0 with the current flow, or null, moves observation off any
                // earlier vm's flow, so only the current one can set flag 0.
                ViewDataBindingKtx.updateStateFlowRegistration(this, 0, vmSelectedEvents);
                // A null vm, flow or value counts as an empty selection: a set of two pairs gives
                // true, while null or an empty set gives false.
                Set<Pair<String, String>> vmSelectedEventsValue = null;
                if (vmSelectedEvents != null) {
                    // read vm.selectedEvents.getValue()
                    vmSelectedEventsValue = vmSelectedEvents.getValue();
                }
                // read vm.selectedEvents.getValue().size() > 0
                vmSelectedEventsSizeGt0 = (vmSelectedEventsValue != null ? vmSelectedEventsValue.size() : 0) > 0;
                if ((dirtyFlags & 0xdL) != 0) {
                    if (vmSelectedEventsSizeGt0) {
                        dirtyFlags |= 0x20L | 0x200L | 0x800L;
                    }
                    else {
                        dirtyFlags |= 0x10L | 0x100L | 0x400L;
                    }
                }
                // With a selection, both action views use text_contrast and the checkbox text is
                // icon_checkbox_checked; otherwise they use text_light_gray and
                // icon_checkbox_unchecked, resolved through each view's own resources.
                vmSelectedEventsSizeGt0TextColor2 = getColorFromResource(mboundView2,
                        vmSelectedEventsSizeGt0 ? R.color.text_contrast : R.color.text_light_gray);
                vmSelectedEventsSizeGt0TextColor1 = getColorFromResource(mboundView1,
                        vmSelectedEventsSizeGt0 ? R.color.text_contrast : R.color.text_light_gray);
                vmSelectedEventsSizeGt0CheckboxIcon = mboundView3.getResources().getString(
                        vmSelectedEventsSizeGt0 ? R.string.icon_checkbox_checked : R.string.icon_checkbox_unchecked);
            }

            // 0xe is flags 1, 2 and 3, so the count is re-read when the LiveData changes, when vm
            // is replaced or on a full pass.
            if ((dirtyFlags & 0xeL) != 0) {
                LiveData<Integer> vmEventsCount = null;
                if (vm != null) {
                    // read vm.eventsCount
                    vmEventsCount = vm.getEventsCount();
                }
                updateLiveDataRegistration(1, vmEventsCount);
                // read safeUnbox(vm.eventsCount.getValue())
                int vmEventsCountValue = ViewDataBinding.safeUnbox(vmEventsCount != null ? vmEventsCount.getValue() : null);
                // safeUnbox turns a null LiveData or value into 0. A count of 0 shows the empty
                // view and hides the list, 3 does the reverse, and -1 leaves both GONE.
                boolean vmEventsCount0 = vmEventsCountValue == 0;
                boolean vmEventsCountGt0 = vmEventsCountValue > 0;
                if ((dirtyFlags & 0xeL) != 0) {
                    dirtyFlags |= vmEventsCount0 ? 0x2000L : 0x1000L;
                }
                if ((dirtyFlags & 0xeL) != 0) {
                    dirtyFlags |= vmEventsCountGt0 ? 0x80L : 0x40L;
                }
                vmEventsCount0ViewVISIBLEViewGONE = vmEventsCount0 ? View.VISIBLE : View.GONE;
                vmEventsCountGt0ViewVISIBLEViewGONE = vmEventsCountGt0 ? View.VISIBLE : View.GONE;
            }
        }

        if ((dirtyFlags & 0xeL) != 0) {
            this.empty.setVisibility(vmEventsCount0ViewVISIBLEViewGONE);
            this.recyclerViewEventList.setVisibility(vmEventsCountGt0ViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            this.mboundView1.setEnabled(vmSelectedEventsSizeGt0);
            this.mboundView1.setTextColor(vmSelectedEventsSizeGt0TextColor1);
            this.mboundView2.setEnabled(vmSelectedEventsSizeGt0);
            this.mboundView2.setTextColor(vmSelectedEventsSizeGt0TextColor2);
            TextViewBindingAdapter.setText(this.mboundView3, vmSelectedEventsSizeGt0CheckboxIcon);
        }
        // 0x8 is set only in invalidateAll, so listeners are attached on the first pass and after
        // any later invalidateAll, not on ordinary updates.
        if ((dirtyFlags & 0x8L) != 0) {
            this.mboundView1.setOnClickListener(mCallback6);
            this.mboundView2.setOnClickListener(mCallback7);
            this.mboundView3.setOnClickListener(mCallback8);
        }
    }
    // callback impls
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // sourceId names the view tapped: 1 is mboundView1, 2 is mboundView2, 3 is mboundView3.
        // Each case works on a local copy of mVm and does nothing when it is null.
        switch(sourceId) {
            case 1: {
                // localize variables for thread safety
                // vm
                com.belribex.cti.ui.history.VoicemailsViewModel vm = mVm;
                // vm != null
                boolean vmJavaLangObjectNull = false;



                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {


                    vm.markSelectedVoicemailsAsRead();
                }
                break;
            }
            case 2: {
                // localize variables for thread safety
                // vm
                com.belribex.cti.ui.history.VoicemailsViewModel vm = mVm;
                // vm != null
                boolean vmJavaLangObjectNull = false;



                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {


                    vm.deleteSelectedItems();
                }
                break;
            }
            // The checkbox view toggles: with one or more selected events it unselects all, and
            // with an empty set it selects all. When the flow or its value is null, neither method
            // is called.
            case 3: {
                // localize variables for thread safety
                // vm.selectedEvents
                kotlinx.coroutines.flow.StateFlow<java.util.Set<kotlin.Pair<java.lang.String, java.lang.String>>> vmSelectedEvents = null;
                // vm
                com.belribex.cti.ui.history.VoicemailsViewModel vm = mVm;
                // vm != null
                boolean vmJavaLangObjectNull = false;
                // vm.selectedEvents.getValue()
                java.util.Set<kotlin.Pair<java.lang.String, java.lang.String>> vmSelectedEventsValue = null;
                // vm.selectedEvents.getValue().size() > 0
                boolean vmSelectedEventsSizeGt0 = false;
                // vm.selectedEvents.getValue().size()
                int vmSelectedEventsValueSizeInt = 0;
                // vm.selectedEvents != null
                boolean vmSelectedEventsJavaLangObjectNull = false;
                // vm.selectedEvents.getValue() != null
                boolean vmSelectedEventsValueJavaLangObjectNull = false;



                vmJavaLangObjectNull = (vm) != (null);
                if (vmJavaLangObjectNull) {


                    // read vm.selectedEvents
                    vmSelectedEvents = vm.getSelectedEvents();
                    // read vm.selectedEvents != null
                    vmSelectedEventsJavaLangObjectNull = (vmSelectedEvents) != (null);
                    if (vmSelectedEventsJavaLangObjectNull) {




                        // read vm.selectedEvents.getValue()
                        vmSelectedEventsValue = vmSelectedEvents.getValue();
                        // read vm.selectedEvents.getValue() != null
                        vmSelectedEventsValueJavaLangObjectNull = (vmSelectedEventsValue) != (null);
                        if (vmSelectedEventsValueJavaLangObjectNull) {


                            // read vm.selectedEvents.getValue().size()
                            vmSelectedEventsValueSizeInt = vmSelectedEventsValue.size();
                            // read vm.selectedEvents.getValue().size() > 0
                            vmSelectedEventsSizeGt0 = (vmSelectedEventsValueSizeInt) > (0);


                            if (vmSelectedEventsSizeGt0) {
                                vm.unselectAllVoicemails();
                            }
                            else {
                                vm.selectAllVoicemails();
                            }
                        }
                    }
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): vm.selectedEvents
        flag 1 (0x2L): vm.eventsCount
        flag 2 (0x4L): vm
        flag 3 (0x8L): null
    flag mapping end*/
}
