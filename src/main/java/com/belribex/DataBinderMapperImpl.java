/*
 * Maps the app's data-binding layouts to their generated binding classes and back again.
 * getDataBinder first turns a resource layout id into a small internal number through
 * INTERNAL_LAYOUT_ID_LOOKUP, and returns null for layouts it does not own. It then checks that the
 * root view's tag names that same layout before it builds the binding. getLayoutId and
 * convertBrIdToString answer the reverse questions from two tables that are built on first use:
 * tag to layout id, and BR id to variable name. collectDependencies names the single library
 * mapper whose layouts are merged with these.
 */
package com.belribex;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.belribex.databinding.ActivityColleagueDetailsBindingImpl;
import com.belribex.databinding.ActivityEditGroupChatBindingImpl;
import com.belribex.databinding.ActivityFeedBackBindingImpl;
import com.belribex.databinding.ActivityIncomingCallOverGsmBindingImpl;
import com.belribex.databinding.AnswerDeclineButtonsFragmentBindingImpl;
import com.belribex.databinding.AvatarWithStatusBindingImpl;
import com.belribex.databinding.DialogCommonChooserBindingImpl;
import com.belribex.databinding.DialogEditTextBindingImpl;
import com.belribex.databinding.DialogInsecureConnectionStep1BindingImpl;
import com.belribex.databinding.DialogInsecureConnectionStep2BindingImpl;
import com.belribex.databinding.DialogMessageBindingImpl;
import com.belribex.databinding.DialogRateBindingImpl;
import com.belribex.databinding.DialogSendLogsBindingImpl;
import com.belribex.databinding.FragmentCallGroupsBindingImpl;
import com.belribex.databinding.ItemCallGroupsEventBindingImpl;
import com.belribex.databinding.ItemColleagueDetailsInfoBindingImpl;
import com.belribex.databinding.ItemGroupChatMemberBindingImpl;
import com.belribex.databinding.ItemSearchColleagueBindingImpl;
import java.lang.IllegalArgumentException;
import java.lang.Integer;
import java.lang.Object;
import java.lang.Override;
import java.lang.RuntimeException;
import java.lang.String;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's data-binding mapper: for each of its data-binding layouts, checks the root tag that the
 * layout carries ("layout/<name>_0") and creates the layout's binding class.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Internal numbers for the layouts, used only as switch labels in getDataBinder. They start at 1
   * because SparseIntArray.get returns 0 for a missing key, so 0 must mean "not one of ours".
   * Adding a layout needs four things: a new distinct positive number here, an entry in the lookup
   * below, a case in the switch, and a tag entry in InnerLayoutIdLookup.
   */
  private static final int LAYOUT_ACTIVITY_COLLEAGUE_DETAILS = 1;

  private static final int LAYOUT_ACTIVITY_EDIT_GROUP_CHAT = 2;

  private static final int LAYOUT_ACTIVITY_FEED_BACK = 3;

  private static final int LAYOUT_ACTIVITY_INCOMING_CALL_OVER_GSM = 4;

  private static final int LAYOUT_ANSWER_DECLINE_BUTTONS_FRAGMENT = 5;

  private static final int LAYOUT_AVATAR_WITH_STATUS = 6;

  private static final int LAYOUT_DIALOG_COMMON_CHOOSER = 7;

  private static final int LAYOUT_DIALOG_EDIT_TEXT = 8;

  private static final int LAYOUT_DIALOG_INSECURE_CONNECTION_STEP_1 = 9;

  private static final int LAYOUT_DIALOG_INSECURE_CONNECTION_STEP_2 = 10;

  private static final int LAYOUT_DIALOG_MESSAGE = 11;

  private static final int LAYOUT_DIALOG_RATE = 12;

  private static final int LAYOUT_DIALOG_SEND_LOGS = 13;

  private static final int LAYOUT_FRAGMENT_CALL_GROUPS = 14;

  private static final int LAYOUT_ITEM_CALL_GROUPS_EVENT = 15;

  private static final int LAYOUT_ITEM_COLLEAGUE_DETAILS_INFO = 16;

  private static final int LAYOUT_ITEM_GROUP_CHAT_MEMBER = 17;

  private static final int LAYOUT_ITEM_SEARCH_COLLEAGUE = 18;

  /**
   * Maps a resource layout id to its internal number. It is sized for the 18 entries that the
   * static block puts in, and that block runs at class initialization, before any getDataBinder
   * call can read the table.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(18);

  static {
    // The keys are R.layout ids, which are large and not contiguous, so a sparse array is used
    // instead of an array indexed by id.
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.activity_colleague_details, LAYOUT_ACTIVITY_COLLEAGUE_DETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.activity_edit_group_chat, LAYOUT_ACTIVITY_EDIT_GROUP_CHAT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.activity_feed_back, LAYOUT_ACTIVITY_FEED_BACK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.activity_incoming_call_over_gsm, LAYOUT_ACTIVITY_INCOMING_CALL_OVER_GSM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.answer_decline_buttons_fragment, LAYOUT_ANSWER_DECLINE_BUTTONS_FRAGMENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.avatar_with_status, LAYOUT_AVATAR_WITH_STATUS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.dialog_common_chooser, LAYOUT_DIALOG_COMMON_CHOOSER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.dialog_edit_text, LAYOUT_DIALOG_EDIT_TEXT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.dialog_insecure_connection_step_1, LAYOUT_DIALOG_INSECURE_CONNECTION_STEP_1);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.dialog_insecure_connection_step_2, LAYOUT_DIALOG_INSECURE_CONNECTION_STEP_2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.dialog_message, LAYOUT_DIALOG_MESSAGE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.dialog_rate, LAYOUT_DIALOG_RATE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.dialog_send_logs, LAYOUT_DIALOG_SEND_LOGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.fragment_call_groups, LAYOUT_FRAGMENT_CALL_GROUPS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.item_call_groups_event, LAYOUT_ITEM_CALL_GROUPS_EVENT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.item_colleague_details_info, LAYOUT_ITEM_COLLEAGUE_DETAILS_INFO);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.item_group_chat_member, LAYOUT_ITEM_GROUP_CHAT_MEMBER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.belribex.R.layout.item_search_colleague, LAYOUT_ITEM_SEARCH_COLLEAGUE);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // A layout id missing from the table yields 0 and falls through to the null return, which
    // leaves the layout to another mapper. Example: R.layout.dialog_rate gives 12 and reaches the
    // dialog_rate case.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is checked before the switch, so a root view with no tag is an error for every
      // layout of this mapper, whatever its number.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITY_COLLEAGUE_DETAILS: {
          // equals is called on the constant, so a tag of any other type, or one that names
          // another layout, fails the match. That case throws with the received tag in the message
          // rather than building a binding for the wrong view tree.
          if ("layout/activity_colleague_details_0".equals(tag)) {
            return new ActivityColleagueDetailsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_colleague_details is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITY_EDIT_GROUP_CHAT: {
          if ("layout/activity_edit_group_chat_0".equals(tag)) {
            return new ActivityEditGroupChatBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_edit_group_chat is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITY_FEED_BACK: {
          if ("layout/activity_feed_back_0".equals(tag)) {
            return new ActivityFeedBackBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_feed_back is invalid. Received: " + tag);
        }
        case  LAYOUT_ACTIVITY_INCOMING_CALL_OVER_GSM: {
          if ("layout/activity_incoming_call_over_gsm_0".equals(tag)) {
            return new ActivityIncomingCallOverGsmBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_incoming_call_over_gsm is invalid. Received: " + tag);
        }
        case  LAYOUT_ANSWER_DECLINE_BUTTONS_FRAGMENT: {
          if ("layout/answer_decline_buttons_fragment_0".equals(tag)) {
            return new AnswerDeclineButtonsFragmentBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for answer_decline_buttons_fragment is invalid. Received: " + tag);
        }
        case  LAYOUT_AVATAR_WITH_STATUS: {
          if ("layout/avatar_with_status_0".equals(tag)) {
            return new AvatarWithStatusBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for avatar_with_status is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOG_COMMON_CHOOSER: {
          if ("layout/dialog_common_chooser_0".equals(tag)) {
            return new DialogCommonChooserBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_common_chooser is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOG_EDIT_TEXT: {
          if ("layout/dialog_edit_text_0".equals(tag)) {
            return new DialogEditTextBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_edit_text is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOG_INSECURE_CONNECTION_STEP_1: {
          if ("layout/dialog_insecure_connection_step_1_0".equals(tag)) {
            return new DialogInsecureConnectionStep1BindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_insecure_connection_step_1 is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOG_INSECURE_CONNECTION_STEP_2: {
          if ("layout/dialog_insecure_connection_step_2_0".equals(tag)) {
            return new DialogInsecureConnectionStep2BindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_insecure_connection_step_2 is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOG_MESSAGE: {
          if ("layout/dialog_message_0".equals(tag)) {
            return new DialogMessageBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_message is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOG_RATE: {
          if ("layout/dialog_rate_0".equals(tag)) {
            return new DialogRateBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_rate is invalid. Received: " + tag);
        }
        case  LAYOUT_DIALOG_SEND_LOGS: {
          if ("layout/dialog_send_logs_0".equals(tag)) {
            return new DialogSendLogsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for dialog_send_logs is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENT_CALL_GROUPS: {
          if ("layout/fragment_call_groups_0".equals(tag)) {
            return new FragmentCallGroupsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_call_groups is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEM_CALL_GROUPS_EVENT: {
          if ("layout/item_call_groups_event_0".equals(tag)) {
            return new ItemCallGroupsEventBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_call_groups_event is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEM_COLLEAGUE_DETAILS_INFO: {
          if ("layout/item_colleague_details_info_0".equals(tag)) {
            return new ItemColleagueDetailsInfoBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_colleague_details_info is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEM_GROUP_CHAT_MEMBER: {
          if ("layout/item_group_chat_member_0".equals(tag)) {
            return new ItemGroupChatMemberBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_group_chat_member is invalid. Received: " + tag);
        }
        case  LAYOUT_ITEM_SEARCH_COLLEAGUE: {
          if ("layout/item_search_colleague_0".equals(tag)) {
            return new ItemSearchColleagueBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_search_colleague is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layout ids outside the table, because every case in the switch either
    // returns or throws.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // None of the app's data-binding layouts has a <merge> root, so none binds several views.
    if(views == null || views.length == 0) {
      // A null or empty array gives no root view to read a tag from, so nothing is bound.
      return null;
    }
    // For an owned layout the first view must still carry a tag, or this throws; otherwise the
    // result is null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag and an unknown tag both give 0, the same "no layout" value that
    // INTERNAL_LAYOUT_ID_LOOKUP uses. Example: "layout/dialog_rate_0" gives R.layout.dialog_rate,
    // while "layout/dialog_rate" without the suffix gives 0.
    if (tag == null) {
      return 0;
    }
    // The first call loads InnerLayoutIdLookup and builds its map once. The Integer is unboxed
    // only when it is non-null.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get gives null for an id with no name, such as 5. BR.vm, which is 4, gives "vm".
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Each call makes a new list holding a new library mapper; the list is sized for its single
    // element.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder class whose table is built on first use by convertBrIdToString, not when the mapper
   * class loads. It must list every BR constant under that constant's own name.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(5);

    static {
      sKeys.put(BR._all, "_all");
      sKeys.put(BR.callGroupsVm, "callGroupsVm");
      sKeys.put(BR.item, "item");
      sKeys.put(BR.onClickItemListener, "onClickItemListener");
      sKeys.put(BR.vm, "vm");
    }
  }

  /**
   * Holder for the tag-to-layout table that getLayoutId reads. Its keys must match the tag strings
   * compared in getDataBinder exactly; otherwise a tag would resolve in one direction and fail in
   * the other.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(18);

    static {
      sKeys.put("layout/activity_colleague_details_0", com.belribex.R.layout.activity_colleague_details);
      sKeys.put("layout/activity_edit_group_chat_0", com.belribex.R.layout.activity_edit_group_chat);
      sKeys.put("layout/activity_feed_back_0", com.belribex.R.layout.activity_feed_back);
      sKeys.put("layout/activity_incoming_call_over_gsm_0", com.belribex.R.layout.activity_incoming_call_over_gsm);
      sKeys.put("layout/answer_decline_buttons_fragment_0", com.belribex.R.layout.answer_decline_buttons_fragment);
      sKeys.put("layout/avatar_with_status_0", com.belribex.R.layout.avatar_with_status);
      sKeys.put("layout/dialog_common_chooser_0", com.belribex.R.layout.dialog_common_chooser);
      sKeys.put("layout/dialog_edit_text_0", com.belribex.R.layout.dialog_edit_text);
      sKeys.put("layout/dialog_insecure_connection_step_1_0", com.belribex.R.layout.dialog_insecure_connection_step_1);
      sKeys.put("layout/dialog_insecure_connection_step_2_0", com.belribex.R.layout.dialog_insecure_connection_step_2);
      sKeys.put("layout/dialog_message_0", com.belribex.R.layout.dialog_message);
      sKeys.put("layout/dialog_rate_0", com.belribex.R.layout.dialog_rate);
      sKeys.put("layout/dialog_send_logs_0", com.belribex.R.layout.dialog_send_logs);
      sKeys.put("layout/fragment_call_groups_0", com.belribex.R.layout.fragment_call_groups);
      sKeys.put("layout/item_call_groups_event_0", com.belribex.R.layout.item_call_groups_event);
      sKeys.put("layout/item_colleague_details_info_0", com.belribex.R.layout.item_colleague_details_info);
      sKeys.put("layout/item_group_chat_member_0", com.belribex.R.layout.item_group_chat_member);
      sKeys.put("layout/item_search_colleague_0", com.belribex.R.layout.item_search_colleague);
    }
  }
}
