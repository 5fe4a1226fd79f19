/*
 * Binds one VoicemailUiModel row to its list item views and routes taps on five of those views to
 * a VoicemailsViewModel or to the adapter's item listener. The row shows a title, a time or
 * time-plus-duration line, download, play and stop buttons, a download progress arc and a
 * selection icon. Each setter stores its object, sets a bit in mDirtyFlags and requests a rebind.
 * executeBindings later takes and clears those bits, derives texts, typeface style and
 * visibilities from the item, and writes them to the views. Clicks go through OnClickListener
 * instances that call back into _internalCallbackOnClick with an id from 1 to 5. mDirtyFlags is
 * shared between setters and binding, and every access to it synchronizes on this.
 */
package com.belribex.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.belribex.R;
import com.belribex.cti.ui.base.BindingAdapterKt;
import com.belribex.cti.ui.history.VoicemailUiModel;
import com.belribex.cti.ui.history.VoicemailsAdapter;
import com.belribex.cti.ui.history.VoicemailsViewModel;
import com.belribex.generated.callback.OnClickListener;

import org.linphone.ui.ProgressArcView;

/**
 * Keeps the ten bound views in fields and implements the click callback interface, so a single
 * method handles every tap by the callback id.
 */
public class ItemCallGroupsEventBindingImpl extends ItemCallGroupsEventBinding implements OnClickListener.Listener {

    /**
     * Both stay null because the layout has no included layouts and no views looked up by id, so
     * mapBindings returns only the ten indexed views.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final LinearLayout mboundView0;
    /**
     * Row container; its taps use callback 1, which forwards the item to the item listener.
     */
    @NonNull
    private final LinearLayout mboundView1;
    /**
     * Title view, written with the formatted name, phone and group text.
     */
    @NonNull
    private final TextView mboundView2;
    /**
     * Plain time view, shown only for rows that are not voicemails.
     */
    @NonNull
    private final TextView mboundView3;
    /**
     * Time and duration subtitle, shown only for voicemail rows.
     */
    @NonNull
    private final TextView mboundView4;
    /**
     * Download button, wired to callback 2.
     */
    @NonNull
    private final AppCompatTextView mboundView5;
    /**
     * Play button, wired to callback 3.
     */
    @NonNull
    private final AppCompatTextView mboundView6;
    /**
     * Stop button, wired to callback 4.
     */
    @NonNull
    private final AppCompatTextView mboundView7;
    /**
     * Download progress arc, shown only while a voicemail is downloading.
     */
    @NonNull
    private final ProgressArcView mboundView8;
    /**
     * Selection icon, wired to callback 5, which toggles selection.
     */
    @NonNull
    private final AppCompatTextView mboundView9;
    // click listeners
    @Nullable
    private final View.OnClickListener mCallback2;
    /**
     * Each callback carries the id that _internalCallbackOnClick switches on: 1 row, 2 download, 3
     * play, 4 stop, 5 selection toggle.
     */
    @Nullable
    private final View.OnClickListener mCallback5;
    @Nullable
    private final View.OnClickListener mCallback1;
    @Nullable
    private final View.OnClickListener mCallback4;
    @Nullable
    private final View.OnClickListener mCallback3;

    /**
     * mapBindings collects the root's ten bound views into an array indexed 0 to 9, in the order
     * the private constructor casts them.
     */
    public ItemCallGroupsEventBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ItemCallGroupsEventBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observed local fields means no observable is tracked, which is why onFieldChange
        // always returns false.
        super(bindingComponent, root, 0
            );
        // Each view is cast from its fixed slot, and its tag is cleared once it has been mapped.
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (AppCompatTextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (AppCompatTextView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (AppCompatTextView) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (ProgressArcView) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (AppCompatTextView) bindings[9];
        this.mboundView9.setTag(null);
        // Tags the root with this binding, so the binding can be found again from the root view.
        setRootTag(root);
        // listeners
        mCallback2 = new OnClickListener(this, 2);
        mCallback5 = new OnClickListener(this, 5);
        mCallback1 = new OnClickListener(this, 1);
        mCallback4 = new OnClickListener(this, 4);
        mCallback3 = new OnClickListener(this, 3);
        // Has to run after the callbacks exist, because the 0x8 bit it sets is the only bit that
        // attaches them in executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. 0x8 alone still passes every 0x9 test in
                // executeBindings, so all content is rebound even when no item has been set.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including one left by a setter whose rebind has not run yet, counts as
            // a pending binding.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (2 == variableId) {
            setItem((VoicemailUiModel) variable);
        }
        else if (1 == variableId) {
            setCallGroupsVm((VoicemailsViewModel) variable);
        }
        else if (3 == variableId) {
            setOnClickItemListener((VoicemailsAdapter.OnClickItemListener) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setItem(@Nullable VoicemailUiModel Item) {
        this.mItem = Item;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setCallGroupsVm(@Nullable VoicemailsViewModel CallGroupsVm) {
        this.mCallGroupsVm = CallGroupsVm;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setOnClickItemListener(@Nullable VoicemailsAdapter.OnClickItemListener OnClickItemListener) {
        this.mOnClickItemListener = OnClickItemListener;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        VoicemailUiModel item = mItem;
        // Stays 0 when there is no item, so the arc then gets zero percent.
        float itemDownloadProgress = 0f;
        boolean itemVoicemail;
        boolean itemNotNull;
        String titleText;
        String timeSubtitleText;
        String typefaceStyle;
        String itemTimeText;
        int timeSubtitleVisibility;
        int timeVisibility;

        // True when the item changed (0x1) or everything was invalidated (0x8).
        if ((dirtyFlags & 0x9L) != 0) {
            String itemPhone;
            String itemGroupName;
            String itemDurationText;
            String itemName;
            boolean itemViewed;
            if (item != null) {
                itemPhone = item.getPhone();
                itemGroupName = item.getGroupName();
                itemDownloadProgress = item.getDownloadProgress();
                itemVoicemail = item.isVoicemail();
                itemDurationText = item.getDurationText();
                itemName = item.getName();
                itemTimeText = item.getTimeText();
                itemViewed = item.getViewed();
            }
            else {
                itemPhone = null;
                itemGroupName = null;
                itemVoicemail = false;
                itemDurationText = null;
                itemName = null;
                itemTimeText = null;
                itemViewed = false;
            }
            if((dirtyFlags & 0x9L) != 0) {
                if(itemVoicemail) {
                        dirtyFlags |= 0x2000080L;
                }
                else {
                        dirtyFlags |= 0x1000040L;
                }
            }
            if((dirtyFlags & 0x9L) != 0) {
                if(itemViewed) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            // A non-null item sets 0x800000 here, and that bit is what later allows getSelected to
            // be called.
            itemNotNull = item != null;
            if((dirtyFlags & 0x9L) != 0) {
                if(itemNotNull) {
                        dirtyFlags |= 0xA00000L;
                }
                else {
                        dirtyFlags |= 0x500000L;
                }
            }
            // Voicemails show the subtitle and hide the plain time, and other events do the
            // reverse. For example, a voicemail gives the subtitle VISIBLE and the time GONE.
            timeSubtitleVisibility = itemVoicemail ? View.VISIBLE : View.GONE;
            timeVisibility = itemVoicemail ? View.GONE : View.VISIBLE;
            titleText = mboundView2.getResources().getString(R.string.item_call_groups_event_title, itemName, itemPhone, itemGroupName);
            timeSubtitleText = mboundView4.getResources().getString(R.string.item_call_groups_event_time_subtitle, itemTimeText, itemDurationText);
            // viewed events are drawn in normal style, unviewed ones in bold
            typefaceStyle = itemViewed ? "normal" : "bold";
        }
        else {
            // These placeholders are never applied, because the views are written only under the
            // same 0x9 test.
            titleText = null;
            timeSubtitleText = null;
            typefaceStyle = null;
            itemTimeText = null;
            timeSubtitleVisibility = 0;
            timeVisibility = 0;
            itemNotNull = false;
            itemVoicemail = false;
        }

        if ((dirtyFlags & 0x9L) != 0) {
            // a missing item never counts as a voicemail
            if (!itemNotNull) {
                itemVoicemail = false;
            }
            if((dirtyFlags & 0x9L) != 0) {
                if(itemVoicemail) {
                        // A non-null voicemail sets 0x8000, 0x80000, 0x8000000 and 0x800000000,
                        // which gate isPlaying, isDownloaded and isDownloading below. Every other
                        // case sets sibling bits instead, so those getters are skipped.
                        dirtyFlags |= 0x808088000L;
                }
                else {
                        dirtyFlags |= 0x404044000L;
                }
            }
        }
        else {
            itemVoicemail = false;
        }

        boolean itemSelected;
        // Read only when 0x800000 is set, which means the item is non-null.
        if ((dirtyFlags & 0x800000L) != 0 && item != null) {
            itemSelected = item.getSelected();
        }
        else {
            itemSelected = false;
        }

        String selectionIconText;
        if ((dirtyFlags & 0x9L) != 0) {
            if (!itemNotNull) {
                itemSelected = false;
            }
            if((dirtyFlags & 0x9L) != 0) {
                if(itemSelected) {
                        dirtyFlags |= 0x200000000L;
                }
                else {
                        dirtyFlags |= 0x100000000L;
                }
            }
            // A selected item shows the selected-icon string. An unselected or missing item gets
            // an empty string, which clears the icon.
            selectionIconText = itemSelected ? mboundView9.getResources().getString(R.string.icon_list_item_selected) : "";
        }
        else {
            selectionIconText = null;
        }

        boolean itemDownloaded;
        boolean itemNotDownloaded;
        // Either voicemail bit allows isDownloaded to be read, so it is never called for plain
        // call events.
        if ((dirtyFlags & 0x8080000L) != 0) {
            if (item != null) {
                itemDownloaded = item.isDownloaded();
            }
            else {
                itemDownloaded = false;
            }
            // Only 0x80000 allows the negation, and that bit is set only for a non-null voicemail.
            if ((dirtyFlags & 0x80000L) != 0) {
                itemNotDownloaded = !itemDownloaded;
            }
            else {
                itemNotDownloaded = false;
            }
        }
        else {
            itemDownloaded = false;
            itemNotDownloaded = false;
        }

        boolean itemDownloading;
        // isDownloading is called only when 0x800000000 marks a non-null voicemail.
        if ((dirtyFlags & 0x800000000L) != 0 && item != null) {
            itemDownloading = item.isDownloading();
        }
        else {
            itemDownloading = false;
        }

        boolean itemPlaying;
        // isPlaying is called only when 0x8000 marks a non-null voicemail.
        if ((dirtyFlags & 0x8000L) != 0 && item != null) {
            itemPlaying = item.isPlaying();
        }
        else {
            itemPlaying = false;
        }

        int progressVisibility;
        int stopVisibility;
        if ((dirtyFlags & 0x9L) != 0) {
            // Every play and download state is forced false for non-voicemail rows, so their
            // download, play, stop and progress views all end up GONE.
            boolean voicemailPlaying = itemVoicemail ? itemPlaying : false;
            if (!itemVoicemail) {
                itemNotDownloaded = false;
            }
            if (!itemVoicemail) {
                itemDownloaded = false;
            }
            boolean voicemailDownloading = itemVoicemail ? itemDownloading : false;
            if((dirtyFlags & 0x9L) != 0) {
                if(voicemailPlaying) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            if((dirtyFlags & 0x9L) != 0) {
                if(itemNotDownloaded) {
                        dirtyFlags |= 0x20000000L;
                }
                else {
                        dirtyFlags |= 0x10000000L;
                }
            }
            if((dirtyFlags & 0x9L) != 0) {
                if(itemDownloaded) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }
            if((dirtyFlags & 0x9L) != 0) {
                if(voicemailDownloading) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }
            // For example, a voicemail whose isDownloading is true shows the arc, and one whose
            // isPlaying is true shows the stop button.
            progressVisibility = voicemailDownloading ? View.VISIBLE : View.GONE;
            stopVisibility = voicemailPlaying ? View.VISIBLE : View.GONE;
        }
        else {
            itemDownloaded = false;
            itemNotDownloaded = false;
            progressVisibility = 0;
            stopVisibility = 0;
        }

        boolean canDownload;
        // Bit 0x20000000 marks a voicemail that is not downloaded; download is then offered unless
        // isDownloading, called again here, reports a running download.
        if ((dirtyFlags & 0x20000000L) != 0) {
            canDownload = !(item != null ? item.isDownloading() : itemDownloading);
        }
        else {
            canDownload = false;
        }
        boolean canPlay;
        // Bit 0x2000 marks a downloaded voicemail; play is then offered unless isPlaying, called
        // again here, is true.
        if ((dirtyFlags & 0x2000L) != 0) {
            canPlay = !(item != null ? item.isPlaying() : itemPlaying);
        }
        else {
            canPlay = false;
        }

        int playVisibility;
        int downloadVisibility;
        if ((dirtyFlags & 0x9L) != 0) {
            if (!itemDownloaded) {
                canPlay = false;
            }
            if (!itemNotDownloaded) {
                canDownload = false;
            }
            if((dirtyFlags & 0x9L) != 0) {
                if(canPlay) {
                        dirtyFlags |= 0x80000000L;
                }
                else {
                        dirtyFlags |= 0x40000000L;
                }
            }
            if((dirtyFlags & 0x9L) != 0) {
                if(canDownload) {
                        dirtyFlags |= 0x20000L;
                }
                else {
                        dirtyFlags |= 0x10000L;
                }
            }
            // Voicemail cases: not downloaded and idle shows download only; not downloaded but
            // downloading shows the arc only; downloaded and idle shows play only; downloaded and
            // playing hides play and shows stop.
            playVisibility = canPlay ? View.VISIBLE : View.GONE;
            downloadVisibility = canDownload ? View.VISIBLE : View.GONE;
        }
        else {
            downloadVisibility = 0;
            playVisibility = 0;
        }

        // Listeners are attached only when 0x8 is set, such as on the constructor's pass. They
        // read the current fields when tapped, so they need no rebinding after a setter runs.
        if ((dirtyFlags & 0x8L) != 0) {
            this.mboundView1.setOnClickListener(mCallback1);
            this.mboundView5.setOnClickListener(mCallback2);
            this.mboundView6.setOnClickListener(mCallback3);
            this.mboundView7.setOnClickListener(mCallback4);
            this.mboundView9.setOnClickListener(mCallback5);
        }
        if ((dirtyFlags & 0x9L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView2, titleText);
            // The "normal" or "bold" style chosen from the viewed flag is applied to the title,
            // time and subtitle alike.
            BindingAdapterKt.setTypeface(this.mboundView2, typefaceStyle);
            TextViewBindingAdapter.setText(this.mboundView3, itemTimeText);
            BindingAdapterKt.setTypeface(this.mboundView3, typefaceStyle);
            this.mboundView3.setVisibility(timeVisibility);
            TextViewBindingAdapter.setText(this.mboundView4, timeSubtitleText);
            BindingAdapterKt.setTypeface(this.mboundView4, typefaceStyle);
            this.mboundView4.setVisibility(timeSubtitleVisibility);
            this.mboundView5.setVisibility(downloadVisibility);
            this.mboundView6.setVisibility(playVisibility);
            this.mboundView7.setVisibility(stopVisibility);
            // The percentage is written even when the arc is hidden, so it is already current when
            // the arc becomes visible.
            this.mboundView8.setPercentage(itemDownloadProgress);
            this.mboundView8.setVisibility(progressVisibility);
            TextViewBindingAdapter.setText(this.mboundView9, selectionIconText);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , View callbackArg_0) {
        // localize variables for thread safety
        VoicemailsViewModel callGroupsVm = mCallGroupsVm;
        VoicemailUiModel item = mItem;
        VoicemailsAdapter.OnClickItemListener onClickItemListener = mOnClickItemListener;

        switch(sourceId) {
            case 2: {
                if (callGroupsVm != null && item != null) {
                    // The download request is keyed by the item's voicemail extension and message
                    // id.
                    callGroupsVm.downloadVoicemail(item.getVoicemailExtension(), item.getMessageId());
                }
                break;
            }
            case 5: {
                if (item != null) {
                    // Toggles selection based on the item's current selected flag, using the same
                    // extension and message id key.
                    if (item.getSelected()) {
                        if (callGroupsVm != null) {
                            callGroupsVm.unselectVoicemail(item.getVoicemailExtension(), item.getMessageId());
                        }
                    } else {
                        if (callGroupsVm != null) {
                            callGroupsVm.selectVoicemail(item.getVoicemailExtension(), item.getMessageId());
                        }
                    }
                }
                break;
            }
            case 1: {
                if (onClickItemListener != null) {
                    // The row tap is forwarded even when the item is null.
                    onClickItemListener.onClickItem(item);
                }
                break;
            }
            case 4: {
                if (callGroupsVm != null) {
                    // Stopping needs no item, so only the view model has to be present.
                    callGroupsVm.stopPlayingVoicemail();
                }
                break;
            }
            case 3: {
                if (callGroupsVm != null && item != null) {
                    // Playback also passes the local path; the play button is shown only for
                    // downloaded voicemails.
                    callGroupsVm.playVoicemail(item.getVoicemailExtension(), item.getMessageId(), item.getLocalPath());
                }
                break;
            }
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Starts with every bit set, but the constructor's invalidateAll replaces it with 0x8.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
