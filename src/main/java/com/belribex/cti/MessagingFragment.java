package com.belribex.cti;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.FlowLiveDataConversions;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.bumptech.glide.request.RequestOptions;
import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.core.StringExtKt;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.data.ColleaguesListener;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessageListener;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.data.chat.IChat;
import com.belribex.cti.data.chat.IChatKt;
import com.belribex.cti.data.config.Acl;
import com.belribex.cti.data.source.ResultKt;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti.service.xmpp.XMPPService;
import com.belribex.cti.ui.chatlist.ChatListViewModel;
import com.belribex.cti.ui.editgroupchat.EditGroupChatActivity;
import com.belribex.cti.ui.text.Emoji;
import com.belribex.cti.util.DateExtKt;
import com.belribex.cti.util.DialogUtilsKt;
import com.belribex.cti.util.PresenceExtKt;
import com.belribex.cti.util.SectionListItem;
import com.belribex.cti.util.UiUtilsKt;
import com.belribex.cti.util.glide.GliderExtKt;
import com.belribex.data.ConferenceConfigRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.koin.android.compat.ViewModelCompat;
import org.koin.java.KoinJavaComponent;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;
import org.linphone.UIThreadDispatcher;
import org.linphone.compatibility.CompatibilityCoroutines;

/**
 * Chat list screen. It shows recent chats, or search results while a search is active, and appends
 * roster colleagues not already listed. Long-press starts a multi-selection used to remove chats.
 * Message, colleague and connection events keep the visible rows current.
 */
public class MessagingFragment
        extends ObserverFragment
        implements AdapterView.OnItemClickListener,
        MessageListener,
        ColleaguesListener,
        View.OnClickListener,
        AdapterView.OnItemLongClickListener {

    private static final String TAG = "MessagingFragment";

    protected static final SimpleDateFormat SECTION_DATE_FORMAT = new SimpleDateFormat("d MMM, EEEE");
    protected static final SimpleDateFormat WHEN_DATE_FORMAT = new SimpleDateFormat("HH:mm");
    /**
     * `instance` is cleared in onPause and set again in onResume, so it is non-null only while the
     * fragment is resumed. `instanceAlt` stays set from onCreateView until onDestroy.
     */
    public static MessagingFragment instance = null;
    public static MessagingFragment instanceAlt = null;

    private ChatListViewModel chatListViewModel;
    private ConferenceConfigRepository conferenceConfigRepository;

    private MessagesAdapter<SectionListItem> messagesAdapter;
    private ListView messagesList;

    /**
     * Last message per chat from the most recent list load. getView and onMessageReceived look
     * rows up here by chat, so keys must be the same chat objects the list rows hold.
     */
    private HashMap<IChat, Message> messagesRecent = new HashMap<>();

    private Handler handler = new Handler();

    private EditText newFastChat;
    private View btnSearch, cancelBut, txtTitle,
            control_menu, search_menu, remove_chat;
    private View btnCreateGroupChat;
    private TextView cancel_select;
    /**
     * Non-null only while search results are shown. listUpdater then displays this map instead of
     * the recent messages, and onRecentMessagesLoaded skips appending roster entries.
     */
    private HashMap<IChat, Message> findRoster = null;

    private Runnable updateListRunnable;
    /**
     * Time of the last list load. loadRecentMessagesTask uses it to throttle reloads.
     */
    private long lastUpdated = 0;

    private Timer searchTimer;

    /**
     * Start time of the newest search run. An older run that sees a different value stops.
     */
    private volatile long searchTime;

    /**
     * When set, the first adapter is attached directly to the list rather than through
     * LinphoneActivity. It is reset once used.
     */
    private boolean isSearchEvetn = false;
    private List<IChat> selectList = new ArrayList<>();
    private boolean isRemoveMode = false;

    private boolean wasChatRemoved = false;

    /**
     * Persisted status line per username. It fills the info text before any live presence arrives.
     */
    private Map<String, String> recentStatuses = new HashMap<String, String>();

    /**
     * Builds the info line from up to three parts, each separated by ", ": an "until: ..." part
     * for away or DND with an end time, the display status, and the location. For example, a DND
     * presence with an end time, status "Meeting" and address "a, b, c, d" gives "until: <time>,
     * Meeting, c, d". The result is "" when none of the parts apply. The colleague is used for the
     * ACL group check, so it must not be null when an ACL exists.
     */
    public static String statusMessageBuilder(ColleaguePresence lpresence, Colleague colleague) {
        boolean geoEnable = false;
        String status = "";
        if ((lpresence.isAway() || lpresence.isDND()) && lpresence.getUntil() != null) {
            status = "until: " + lpresence.getFormattedUntilDateLocalized();
        }
        String xmppStatus = PresenceExtKt.getDisplayStatus(lpresence);

        if (!TextUtils.isEmpty(xmppStatus)) {

            // A separator is added only between parts, never at the start or twice in a row.
            if (status.length() > 0 && !status.endsWith(", "))
                status += ", ";
            status += xmppStatus;
        }


        Acl acl = Acl.retrieve();
        // Without an ACL, location is shown. With one, its group rule decides.
        geoEnable = acl != null ? acl.viewGeo(colleague.getGroup()) : true;

        if (geoEnable) {
            if (lpresence.getLocation() != null && lpresence.getLocation().getAddress() != null && lpresence.getLocation().getAddress().length() > 0) {

                if (status.length() > 0 && !status.endsWith(", "))
                    status += ", ";
                String address = lpresence.getLocation().getAddress();
                if(address != null && !address.isEmpty()){
                    // Only the last two ", "-separated segments are kept: "a, b, c, d" becomes "c,
                    // d". Addresses with two or fewer segments are appended whole.
                    String[] addrArray = address.split(", ");
                    if (addrArray != null && addrArray.length > 2) {
                        status += addrArray[addrArray.length - 2];
                        status += ", ";
                        status += addrArray[addrArray.length-1];
                    } else
                        status += address;
                } else
                    status += address;
            }
        }

        return status;
    }

    /**
     * Uses `instanceAlt`, so this reaches the view model even while the fragment is paused. It
     * does nothing before the view exists.
     */
    public static void onNewUserLogsIn() {
        if (MessagingFragment.instanceAlt == null) return;
        MessagingFragment.instanceAlt.chatListViewModel.onNewUserLogsIn();
    }

    /**
     * Forces a re-layout and redraw only. Adapter data is not touched.
     */
    public void updateList(){
        if(messagesList == null) return;

        messagesList.requestLayout();
        messagesList.invalidate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messaging_fragment, container, false);
        instance = this;
        instanceAlt = this;

        conferenceConfigRepository = KoinJavaComponent.get(ConferenceConfigRepository.class);
        chatListViewModel = ViewModelCompat.getViewModel(this, ChatListViewModel.class);

        messagesList = (ListView) view.findViewById(R.id.list);
        messagesList.setOnItemClickListener(this);
        messagesList.setOnItemLongClickListener(this);
        messagesList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view,
                    int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Load more group chats when the end of the list is near
                boolean loadMore = view.getAdapter() != null
                        && view.getAdapter().getCount() != 0
                        && (firstVisibleItem + visibleItemCount >= totalItemCount - 5)
                        && firstVisibleItem >= 0;
                if (loadMore && chatListViewModel.canLoadMoreGroupChats()) {
                    chatListViewModel.loadMoreGroupChats();
                }
            }
        });

        txtTitle = view.findViewById(R.id.text_title);
        cancelBut = view.findViewById(R.id.cancel_but);
        cancelBut.setOnClickListener(MessagingFragment.this);

        newFastChat = (EditText) view.findViewById(R.id.newFastChat);
        newFastChat.clearFocus();

        btnCreateGroupChat = view.findViewById(R.id.btnCreateGroupChat);
        btnCreateGroupChat.setOnClickListener(MessagingFragment.this);
        updateCreateGroupChatButton(conferenceConfigRepository.getConferenceConfig().isGroupChatsSupported());

        btnSearch = view.findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(MessagingFragment.this);

        search_menu = view.findViewById(R.id.search_menu);
        control_menu = view.findViewById(R.id.control_menu);

        remove_chat = view.findViewById(R.id.remove_chat);
        remove_chat.setOnClickListener(MessagingFragment.this);

        cancel_select = view.findViewById(R.id.cancel_select);
        cancel_select.setOnClickListener(MessagingFragment.this);

        newFastChat.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(final Editable s) {
                // Debounce: each keystroke cancels the pending search, so only text left unchanged
                // for 1100 ms is searched.
                if (searchTimer != null) {
                    searchTimer.cancel();
                }

                // Clearing the text drops search results and reloads the recent chats. listUpdater
                // runs on a worker thread, as on every other load path.
                if (s.length() == 0) {
                    onClearSearch();
                    searchTime = System.currentTimeMillis();
                    findRoster = null;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            listUpdater(true);
                        }
                    }).start();

                    return;
                }

                // Right padding for the clear icon is added above 25 characters and removed at 25
                // or fewer. The current padding is checked so it is set only on a change.
                if (s.length() > 25 && newFastChat.getPaddingRight() == 0) {
                    int droptIconWidth = (int) newFastChat.getResources().getDimensionPixelSize(R.dimen.top_bar_clear_search_field_view_size);
                    newFastChat.setPadding(0, 0, droptIconWidth, 0);
                } else if (s.length() <= 25 && newFastChat.getPaddingRight() != 0) {
                    newFastChat.setPadding(0, 0, 0, 0);
                }

                // No search is started during failover; the list stays as it is.
                if (LinphoneManager.isFailover){
                    return;
                }
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            String myLoginId = null;
                            @Override
                            public void run() {
                                searchTimer.cancel();
                                if (s.length() == 0) {
                                    onClearSearch();
                                }
                                try {
                                    // If the own extension cannot be read, it stays null and no
                                    // search result is excluded as self.
                                    myLoginId = LinphoneManager.getInstance().mDetails.getExtension();
                                }catch(Exception e){}
                                if (s.length() > 0) {
                                    new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                // Each run stamps `searchTime`. Checks after slow
                                                // steps abandon this run once a newer keystroke has
                                                // started another one.
                                                long requestTime = System.currentTimeMillis();
                                                searchTime = requestTime;
                                                HashMap<IChat, Message> recentMessages = MessagesDataSource.getInstance().getRecentMessages();
                                                if (searchTime != requestTime) {
                                                    return;
                                                }
                                                // Matching is case-insensitive on the typed text.
                                                String query = s.toString().toLowerCase();
                                                HashMap<IChat, Message> found = new HashMap<>();

                                                String host = LinphonePreferences.instance().getCurrentHost();
                                                String port = LinphonePreferences.instance().getCurrentPort();
                                                List<Colleague> colleagues = PbxHelper.findColleagues(getContext(), host, port, query);
                                                if (colleagues != null) {
                                                    for (Colleague colleague : colleagues) {
                                                        if (searchTime != requestTime) {
                                                            return;
                                                        }
                                                        String ext = colleague.getExtension();
                                                        // The user's own extension never appears in search
                                                        // results.
                                                        if (ext.equals(myLoginId)) {
                                                            continue;
                                                        }
                                                        ext = ext.toLowerCase();
                                                        Colleague remove = null;
                                                        Message recentMessage = null;
                                                        // If the found colleague already has a recent chat,
                                                        // that recent-chat object replaces it. The row then
                                                        // shares identity with the `messagesRecent` key and
                                                        // shows its last message. The search extension is
                                                        // lowercased here; recent-chat extensions are
                                                        // compared as stored.
                                                        for (IChat ichat : recentMessages.keySet()) {
                                                            if (ichat == null || ichat.isGroupChat()) continue;
                                                            if (((Colleague) ichat).getExtension() != null &&
                                                                    ((Colleague) ichat).getExtension().equals(ext)) {
                                                                remove = (Colleague) ichat;
                                                                recentMessage = recentMessages.get(remove);
                                                                break;
                                                            }
                                                        }
                                                        if (remove != null) {
                                                            colleague = remove;
                                                        }
                                                        // Colleagues without a recent chat map to a null
                                                        // message.
                                                        found.put(colleague, recentMessage);
                                                    }
                                                }

                                                if (searchTime != requestTime) {
                                                    return;
                                                }
                                                findRoster = found;
                                                // `findRoster` is now non-null, so this load shows
                                                // the search results.
                                                loadRecentMessagesTask();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                } else {
                                    // Handles text that was emptied during the delay: results are
                                    // dropped, and the next adapter is attached directly.
                                    findRoster = null;
                                    isSearchEvetn = true;
                                    loadRecentMessagesTask();
                                }
                            }
                        });
                    }
                }, 1100);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            }
        });

        newFastChat.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, done and next hide the keyboard and consume the action. With no activity
                // the event is left to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    Context activity = getActivity();
                    if (activity != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(newFastChat.getWindowToken(), 0);
                        }
                        newFastChat.clearFocus();
                        return true;
                    }
                }
                return false;
            }
        });

        newFastChat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The hint is hidden while typing and restored on blur.
                if (hasFocus) {
                    newFastChat.setHint("");
                } else {
                    newFastChat.setHint(getString(R.string.search));
                }
            }
        });

        observeGroupChatCreation();
        observeConferenceConfig();
        observeGroupChats();
        observeErrors();

        return view;
    }

    /**
     * One-to-one chats currently in the adapter, in list order; group chats are skipped. Requires
     * the adapter to exist.
     */
    public List<Colleague> getChatColleagues() {
        List<Colleague> res = new LinkedList<Colleague>();
        for (Object item : messagesAdapter.getItems()) {
            if (!(item instanceof SectionListItem))
                continue;

            SectionListItem i = (SectionListItem) item;
            if (i.item instanceof IChat && !((IChat)i.item).isGroupChat()) {
                Colleague _c = (Colleague) i.item;
                res.add(_c);
            }
        }
        return res;
    }

    @Override
    public void onPause() {
        // Statuses are persisted on pause so the next binding can show them before presence
        // arrives again.
        instance = null;
        saveRecentColleagueStatuses();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        instance = null;
        instanceAlt = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        instance = this;
        newFastChat.clearFocus();
        updateControlMenu();
        retrieveRecentColleagueStatuses();
    }

    @Override
    protected void onReady() {
        super.onReady();

        // The list is loaded before listeners are added. onPauseAndBounded removes the same
        // listeners.
        loadRecentMessagesTask();
        MessagesDataSource.getInstance().addListener(this, 2);
        MessagesDataSource.getInstance().addListener(this, 3);
        ObserverService.instance.getColleaguesDataSource().addListener(this);
        ObserverService.instance.addSimpleConnectionListener(chatListViewModel);
        // A listener added after the authentication is not told of it: the room list is asked for here then.
        if (ObserverService.instance.isXmppConnected()) chatListViewModel.onXmppAuthenticated();
    }

    @Override
    public void onPauseAndBounded() {
        MessagesDataSource.getInstance().removeListener(this);
        ObserverService.instance.getColleaguesDataSource().removeListener(this);
        ObserverService.instance.removeSimpleConnectionListener(chatListViewModel);
        super.onPauseAndBounded();
    }

    private void observeGroupChatCreation() {
        // Group chat creation and group chat list changes both reload through the throttled
        // loader.
        chatListViewModel.getGroupChatCreatedData().observe(this, groupChat -> {
            onRosterUpdated();
        });
    }

    private void observeGroupChats() {
        chatListViewModel.getGroupChatsData().observe(this, groupChats -> {
            onRosterUpdated();
        });
    }

    private void observeErrors() {
        chatListViewModel.getErrorData().observe(this, error -> {
            Context context = getContext();
            if (context != null) {
                DialogUtilsKt.showMessageDialogWithOkButton(
                        context,
                        R.string.error,
                        ResultKt.localizedMessage(error, context)
                );
            }
        });
    }

    private void observeConferenceConfig() {
        chatListViewModel.getConferenceConfigData().observe(this, conferenceConfig -> {
            Log.i(TAG, "observeConferenceConfig config: " + conferenceConfig);
            updateCreateGroupChatButton(conferenceConfig.isGroupChatsSupported());
        });
    }

    private void updateCreateGroupChatButton(boolean groupChatSupported) {
        btnCreateGroupChat.setVisibility(groupChatSupported ? View.VISIBLE : View.GONE);
    }

    /**
     * Persists the status line of every listed colleague with a cached presence, keyed by
     * username. The stored map is replaced as a whole, so colleagues no longer listed drop out.
     */
    private void saveRecentColleagueStatuses() {
        if (messagesAdapter == null)
            return;

        Map<String, String> persistedStatuses = new HashMap<String, String>();
        // The bound is rechecked against the live count. Items replaced during the loop therefore
        // cannot push the index past the end.
        for (int i = 0, len = messagesAdapter.getCount()-1; i <= len && i < messagesAdapter.getCount(); i++) {
            SectionListItem item = messagesAdapter.getItem(i);
            if (item == null)
                continue;
            if (!(item.item instanceof Colleague))
                continue;
            Colleague _c = (Colleague) item.item;
            ColleaguePresence presence = LinphoneManager.lastPresence.get(LinphoneUtils.getUsernameFromAddress(_c.getExtension()));
            if (presence == null)
                continue;
            String status = statusMessageBuilder(presence, _c);
            persistedStatuses.put(LinphoneUtils.getUsernameFromAddress(_c.getExtension()), status);
        }
        LinphonePreferences.instance().setRecentChatStatuses(persistedStatuses);
    }

    private void retrieveRecentColleagueStatuses() {
        recentStatuses = LinphonePreferences.instance().getRecentChatStatuses();
    }

    /**
     * Usually runs on a worker thread. Rows are recent chats in map iteration order, then
     * name-sorted roster colleagues not already shown. Roster colleagues are added only when not
     * searching and chat markers are unsupported.
     */
    private void onRecentMessagesLoaded(HashMap<IChat, Message> recent, boolean isNow) {
        if (isDetached() || isRemoving())
            return;
        Log.d("MessagingFragment", "onRecentMessagesLoaded try");

        // Replaced before the rows are built so getView finds last messages for the new rows.
        messagesRecent = recent;
        List<SectionListItem> items = new ArrayList<>(recent.size());
        List<Colleague> showedColleagues = new LinkedList<>();

        Set<IChat> keys = recent.keySet();
        // Iterates a snapshot of the keys rather than the live key set.
        IChat[] arr = keys.toArray(new IChat[0]);
        for (IChat chat : arr) {
            if (chat == null) {
                continue;
            }
            Message msg = recent.get(chat);
            // Colleagues with a null message are not recorded, so a roster entry for them can
            // still be appended below.
            if (msg != null && !chat.isGroupChat()) {
                showedColleagues.add((Colleague) chat);
            }
            items.add(new SectionListItem(chat, ""));
        }

        if(ObserverService.instance != null

                && findRoster == null
                && LinphoneManager.getContext() != null
                && !LinphonePreferences.isChatMarkersSupport(LinphoneManager.getContext())){

            ColleaguesDataSource ds = ObserverService.instance.getColleaguesDataSource();
            if (ds != null) {
                XMPPService service = (ObserverService.instance.getColleaguesDataSource().getXMPPService());
                Roster rosters = service == null || service.getConnection() == null ? null : Roster.getInstanceFor(service.getConnection());

                if (rosters != null) {

                    Set<RosterEntry> roster2 = rosters.getEntries();

                    List<RosterEntry> rosterArr = new ArrayList<>(roster2);
                    // Roster colleagues are ordered by display name using case-sensitive String
                    // ordering.
                    Collections.sort(rosterArr, new Comparator<RosterEntry>() {
                        @Override
                        public int compare(RosterEntry o1, RosterEntry o2) {
                            String n1 = o1.getName();
                            String n2 = o2.getName();
                            if (n1 == null) return n2 == null ? 0 : -1;
                            if (n2 == null) return 1;
                            return n1.compareTo(n2);
                        }
                    });

                    for (RosterEntry item : rosterArr) {
                        Colleague colleague = ds.getColleagueByJID(item.getUser());
                        // Skips JIDs that do not resolve to a colleague and colleagues already
                        // listed.
                        if (colleague == null || showedColleagues.contains(colleague)) {
                            continue;
                        }
                        showedColleagues.add(colleague);
                        items.add(new SectionListItem(colleague, ""));
                    }
                }
            }
        }

        if(ObserverService.instance == null){
            return;
        }

        if(getActivity() == null){
            return;
        }

        // Once an adapter exists, only its items are swapped; setItems moves itself to the main
        // thread.
        if (messagesAdapter != null) {
            messagesAdapter.setItems(items);
            if (LinphoneActivity.isInstanciated())
                LinphoneActivity.instance().updateMissedChatCount();
            return;
        }

        Log.d("MessagingFragment", "onRecentMessagesLoaded");
        // The first adapter is created on the main thread. This path is taken only while
        // `messagesAdapter` is still null.
        handler.post(new Runnable() {
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                if (getActivity().isFinishing()) {
                    return;
                }

                messagesAdapter = new MessagesAdapter<>(getActivity(), items);
                // Change notifications are sent explicitly through setItems and
                // notifyDataSetChanged.
                messagesAdapter.setNotifyOnChange(false);

                // After a search or removal, the adapter is set on the list directly and both
                // flags are consumed.
                if (isSearchEvetn || isRemoveMode) {
                    messagesList.setAdapter(messagesAdapter);
                    isSearchEvetn = false;
                    isRemoveMode = false;
                } else {
                    LinphoneActivity.instance().updateListAdapter(messagesList, messagesAdapter);
                }

                if (LinphoneActivity.isInstanciated()) {
                    LinphoneActivity.instance().updateMissedChatCount();
                }

            }
        });
    }

    public boolean isSelectedItems() {
        return !selectList.isEmpty();
    }

    public void clearSelect() {
        selectList.clear();
        if (messagesAdapter != null) {
            messagesAdapter.notifyDataSetChanged();
        }
        updateControlMenu();
    }

    /**
     * Swaps the search bar and the selection bar. The animation plays only when visibility
     * actually changes, so repeated calls do not replay it.
     */
    private void updateControlMenu() {
        if (selectList.isEmpty()) {
            if (control_menu.getVisibility() != View.INVISIBLE) {
                control_menu.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.hide));
                control_menu.setVisibility(View.INVISIBLE);
                search_menu.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.show));
                search_menu.setVisibility(View.VISIBLE);
            }
        } else {
            // Selection label: a glyph followed by the number of selected chats.
            cancel_select.setText(" " + "\uEFEA" + "  " + selectList.size());
            if (control_menu.getVisibility() != View.VISIBLE) {
                control_menu.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.show));
                control_menu.setVisibility(View.VISIBLE);
                search_menu.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.hide));
                search_menu.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Toggles a chat in the selection. Selection is not started while searching or when the PBX
     * firmware is older than the version below; those cases return false so the long-press is not
     * consumed. Otherwise the event is consumed, even if an exception was caught.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Any open chat screen is closed before the list reacts.
            if (ChatActivity.getInstance() != null)
                ChatActivity.getInstance().finish();
            if (findRoster != null) {
                return false;
            }
            String version = LinphoneManager.getInstance().mDetails.getVersion();

            if (LinphoneUtils.compareVersionFirmware(version, "3.84.35087.12") < 0) {
                return false;
            }
            SectionListItem item = messagesAdapter.getItem(position);
            // The row highlight mirrors membership in `selectList`. getView restores it for
            // recycled rows.
            if (item != null && item.item instanceof IChat) {
                IChat chat = (IChat) item.item;
                View layout_back = view.findViewById(R.id.background_item);
                if (selectList.contains(chat)) {
                    if (layout_back.getVisibility() != View.INVISIBLE) {
                        layout_back.setVisibility(View.INVISIBLE);
                    }
                    selectList.remove(chat);
                } else {
                    if (layout_back.getVisibility() != View.VISIBLE) {
                        layout_back.setVisibility(View.VISIBLE);
                    }
                    selectList.add(chat);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateControlMenu();
        return true;
    }

    /**
     * While a selection exists, taps toggle rows. Otherwise the tap opens the chat and, 500 ms
     * later, hides the row's unread badge and clears the search.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (ChatActivity.getInstance() != null)
                ChatActivity.getInstance().finish();

            SectionListItem item = messagesAdapter.getItem(position);
            if (item == null) {
                return;
            }
            IChat chat = (IChat) item.item;
            if (selectList.size() > 0) {
                View layout_back = view.findViewById(R.id.background_item);
                if (selectList.contains(chat)) {
                    if (layout_back.getVisibility() != View.INVISIBLE) {
                        layout_back.setVisibility(View.INVISIBLE);
                    }
                    selectList.remove(chat);
                } else {
                    if (layout_back.getVisibility() != View.VISIBLE) {
                        layout_back.setVisibility(View.VISIBLE);
                    }
                    selectList.add(chat);
                }

                updateControlMenu();
            } else {
                // Presence sync is requested only for one-to-one chats.
                if (!chat.isGroupChat()) {
                    PbxHelper.subscribeSynchronizeAsync(getActivity(), (Colleague) chat);
                }
                if (getActivity() != null) {
                    ChatActivity.start(getActivity(), chat);
                }
                Log.i("MessagingFragment", "startActivity -> ChatActivity");
                try{
                    final TextView statusTextView = (TextView)view.findViewById(R.id.status_text_view);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                if(statusTextView.getVisibility() != View.GONE)
                                    statusTextView.setVisibility(View.GONE);

                                onClearSearch();
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }, 500);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Updates the list for an incoming or sent message. A message older than the chat's cached
     * latest one is ignored, and so is any failure while comparing them. The row is updated in
     * place only when the chat is already first and visible; otherwise a reload is scheduled. The
     * method always returns false.
     */
    public boolean onMessageReceived(IChat iChat, final Message message) {
        Log.d("MessagingFragment", "onMessageReceived iChat: " + iChat + ", message: " + message.log());
        if (iChat == null) {
            return false;
        }
        try {
            Message recentMessage = messagesRecent.get(iChat);
            if (recentMessage != null) {
                if (recentMessage.getWhen() != null) {
                    if (recentMessage.getWhen().getTime() > message.getWhen().getTime()) {
                        return false;
                    }
                }
            }
        }catch(Exception e){
            return false;
        }

        try{
            // The cache is updated before the row so getView shows this message if the row is
            // rebound.
            messagesRecent.put(iChat, message);
        }catch(Exception e){
            e.printStackTrace();
        }

        final IChat rosterEntry = iChat;
        boolean isTop = true;
        try {
            // True when there is no adapter, the list is empty, or this chat is the first row. If
            // the check throws, it stays true.
            isTop = messagesAdapter != null && messagesAdapter.getItems() != null &&
                    messagesAdapter.getItems().size() > 0 &&
                    !rosterEntry.equals(messagesAdapter.getItems().get(0).item) ? false : true;
        }catch(Exception e){
            e.printStackTrace();
        }

        // Reload the list unless the chat's visible row could be updated in place
        boolean loadRecent = true;
        if(isTop){
            int start = messagesList.getFirstVisiblePosition();
            for (int i = start, j = messagesList.getLastVisiblePosition(); i <= j; i++) {

                Object rosterItem;

                try {
                    rosterItem = messagesList.getItemAtPosition(i);
                } catch (Exception e) {
                    Log.d("MessagingFragment", "Exception in casting", e);
                    return false;
                }

                if (rosterItem instanceof SectionListItem) {
                    final SectionListItem section = (SectionListItem) rosterItem;
                    IChat chat = (IChat) section.item;

                    // Test received message
                    if (rosterEntry.equals(section.item)) {
                        // List positions map to child views by their offset from the first visible
                        // position.
                        final View v = messagesList.getChildAt(i - start);
                        // The time is refreshed here only for messages that are not received.
                        if (!message.isReceived()) {
                            TextView when = (TextView) v.findViewById(R.id.time);
                            Date date = message.getWhen();
                            if (date == null) {
                                when.setText("");
                            } else {
                                when.setText(DateExtKt.formatChatDate(date, when.getContext()));
                            }
                        }
                        // Update message unread count

                        MessagesDataSource rosterDS = MessagesDataSource.getInstance();
                        int counter;
                        TextView statusTextView;
                        statusTextView = (TextView) v.findViewById(R.id.status_text_view);
                        counter = rosterDS.getChatUnreadMessagesCount(chat);
                        if (counter > 0) {
                            // History messages leave the badge unchanged.
                            if(!message.isHistory()) {
                                // The badge is capped: a count of 150 shows "99+".
                                statusTextView.setText(counter > 99 ? "99+" : String.valueOf(counter));
                                statusTextView.setVisibility(View.VISIBLE);
                            }

                            // Subscribe to the colleague's presence
                            if(!iChat.isGroupChat()){
                                Colleague colleague = (Colleague) iChat;
                                // Colleagues in the "Kite" group are not subscribed to.
                                if(!colleague.getGroup().equals("Kite")) {
                                    App.getInstance().getObserverService().getColleaguesDataSource().subscribe(colleague.getExtension());
                                }
                            }
                        } else {
                            if(!message.isHistory()){
                                statusTextView.setVisibility(View.GONE);
                            }
                        }

                        // The row was updated in place, so no reload is needed.
                        loadRecent = false;
                        break;
                    }
                }
            }
        }

        // Only logs when called off the main thread; behavior is unchanged.
        if(Thread.currentThread() != UIThreadDispatcher.getmHandler().getLooper().getThread()){
            org.linphone.oldmediastream.Log.i("wrong thread 011");
        }

        if (messagesAdapter != null) {
            messagesAdapter.notifyDataSetChanged();
        }
        if (loadRecent) {
            loadRecentMessagesTask();
        }

        return false;
    }

    /**
     * Refreshes unread badges of the visible rows only. For colleagues with unread messages, it
     * subscribes to presence when they are not in the roster extensions, skipping the "Kite"
     * group.
     */
    public void updateMessageUnreadCounts() {
        Log.d("MessagingFragment", "updateMessageUnreadCounts");


        int start = messagesList.getFirstVisiblePosition();
        for (int i = start, j = messagesList.getLastVisiblePosition(); i <= j; i++) {

            Object rosterItem;

            try {
                rosterItem = messagesList.getItemAtPosition(i);
            } catch (Exception e) {
                Log.d("MessagingFragment", "Exception in casting", e);
                // Stops at the first position that cannot be read; rows after it are not updated.
                return;
            }

            if (!(rosterItem instanceof SectionListItem)) {
                continue;
            }
            SectionListItem section = (SectionListItem) rosterItem;
            // Now you have 0-based index (i-start) of visible item in the list

            // Update message unread count
            final View v = messagesList.getChildAt(i - start);
            TextView statusTextView = (TextView) v.findViewById(R.id.status_text_view);

            IChat chat = (IChat) section.item;
            int counter = MessagesDataSource.getInstance().getChatUnreadMessagesCount(chat);
            if (counter > 0) {
                statusTextView.setText(counter > 99 ? "99+" : String.valueOf(counter));
                statusTextView.setVisibility(View.VISIBLE);
                try{
                    if (!chat.isGroupChat() && !((Colleague) chat).getGroup().equals("Kite")) {
                        Colleague colleague = (Colleague) chat;
                        List<String> extensions = ColleaguesDataSource.getInstance(LinphoneManager.getContext()).getRosterExtensions();
                        if (extensions != null && !extensions.contains(colleague.getExtension())){
                            List<Colleague> colleagues = new LinkedList<Colleague>();
                            colleagues.add(colleague);
                            App.getInstance().getObserverService().getColleaguesDataSource().subscribe(colleague.getExtension());
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            } else {
                statusTextView.setVisibility(View.GONE);
            }
        }

        if(Thread.currentThread() != UIThreadDispatcher.getmHandler().getLooper().getThread()){
            org.linphone.oldmediastream.Log.i("wrong thread 013");
        }

        if (messagesAdapter != null) {
            messagesAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onHistoryReceived(IChat chat, List<Message> messages) {
        loadRecentMessagesTask();
    }

    @Override
    public void onHistoryReceivedError() {
        Context context = getContext();
        if (context != null) {
            DialogUtilsKt.showMessageDialogWithOkButton(
                    context,
                    R.string.title_chat_history_error,
                    R.string.message_chat_history_error);
        }
    }

    /**
     * Shows every visible one-to-one row as having no presence.
     */
    public void onPresenceOffline() {
        int start = messagesList.getFirstVisiblePosition();
        for (int i = start, j = messagesList.getLastVisiblePosition(); i <= j; i++) {
            Object rosterItem;
            try {
                rosterItem = messagesList.getItemAtPosition(i);
            } catch (Exception e) {
                Log.d("MessagingFragment", "Exception in casting", e);
                return;
            }

            if (!(rosterItem instanceof SectionListItem)) {
                continue;
            }
            SectionListItem section = (SectionListItem) rosterItem;
            IChat linphoneBuddy = (IChat) section.item;

            if (linphoneBuddy.isGroupChat()){
                continue;
            }

            // Now you have 0-based index (i-start) of visible item in the list
            final View v = messagesList.getChildAt(i - start);

            TextView statusLed = (TextView) v.findViewById(R.id.statusLed2);
            TextView statusBackground = (TextView) v.findViewById(R.id.statusBackground);

            UiUtilsKt.updateStatus(statusBackground, statusLed, null, v.getContext());
        }
    }

    /**
     * Caches the incoming presence by username, then redraws every visible one-to-one row. Each
     * row uses the data source's presence when it has one, otherwise the cache. The loop stops at
     * the first row missing a status view.
     */
    private void onPresenceChangedProcess(Colleague colleague, ColleaguePresence lpresence){
        if (colleague == null) {
            Log.e("MessagingFragment", "Colleague is null", new Exception());
            return;
        }
        if (lpresence != null)
            LinphoneManager.lastPresence.put(LinphoneUtils.getUsernameFromAddress(colleague.getExtension()), lpresence);

        int start = messagesList.getFirstVisiblePosition();
        for (int i = start, j = messagesList.getLastVisiblePosition(); i <= j; i++) {

            Object rosterItem;

            try {
                rosterItem = messagesList.getItemAtPosition(i);
            } catch (Exception e) {
                Log.d("MessagingFragment", "Exception in casting", e);
                return;
            }

            if (!(rosterItem instanceof SectionListItem)) {
                continue;
            }
            SectionListItem section = (SectionListItem) rosterItem;
            IChat linphoneBuddy = (IChat) section.item;

            if (linphoneBuddy.isGroupChat()){
                continue;
            }

            ColleaguePresence _presence = ObserverService.instance.getColleaguesDataSource().getColleaguePresence(((Colleague) linphoneBuddy));
            if (_presence != null) {

                LinphoneManager.lastPresence.put(LinphoneUtils.getUsernameFromAddress(((Colleague) linphoneBuddy).getExtension()), _presence);
            }

            _presence = LinphoneManager.lastPresence.get(LinphoneUtils.getUsernameFromAddress(((Colleague) linphoneBuddy).getExtension()));

            // Now you have 0-based index (i-start) of visible item in the list
            final View v = messagesList.getChildAt(i - start);

            ImageView statusImage = (ImageView) v.findViewById(R.id.statusLed);
            if(statusImage == null){
                return;
            }


            TextView statusLed = (TextView) v.findViewById(R.id.statusLed2);
            if(statusLed == null) return;
            TextView statusBackground = (TextView) v.findViewById(R.id.statusBackground);
            if(statusBackground == null) return;

            UiUtilsKt.updateStatus(statusBackground, statusLed, _presence, getContext());
            if (messagesAdapter != null) {
                TextView info = (TextView) v.findViewById(R.id.info);
                messagesAdapter.setupInfoTextView(((Colleague) linphoneBuddy), _presence, info);
            }
        }
    }

    /**
     * Presence callbacks may come from any thread. The work is re-posted to the handler's thread
     * so views are touched only there.
     */
    public void onPresenceChanged(final Colleague colleague, final ColleaguePresence lpresence) {
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onPresenceChanged(colleague, lpresence);
                }
            });
            return;
        }
        onPresenceChangedProcess(colleague, lpresence);
    }

    /**
     * Only the first visible row of that colleague is updated. Rows bound later load the avatar
     * themselves in getView.
     */
    @Override
    public void onAvatarChanged(Colleague colleague, Bitmap bitmap) {
        int start = messagesList.getFirstVisiblePosition();
        for (int i = start, j = messagesList.getLastVisiblePosition(); i <= j; i++) {

            Object rosterItem;

            try {
                rosterItem = messagesList.getItemAtPosition(i);
            } catch (Exception e) {
                Log.d("MessagingFragment", "Exception in casting", e);
                return;
            }

            if (!(rosterItem instanceof SectionListItem)) {
                continue;
            }
            SectionListItem section = (SectionListItem) rosterItem;

            IChat linphoneBuddy = (IChat) section.item;
            if (linphoneBuddy.isGroupChat()) {
                continue;
            }

            // Now you have 0-based index (i-start) of visible item in the list
            final View v = messagesList.getChildAt(i - start);

            if (!colleague.equals((Colleague) linphoneBuddy)) {
                continue;
            }
            ImageView avatar = (ImageView) v.findViewById(R.id.avatar_image_view);
            avatar.setImageBitmap(bitmap);
            return;
        }
    }

    private void listUpdater() {
        listUpdater(false);
    }

    /**
     * Records the load time before reading, then loads either search results or recent chats. For
     * recent chats, anything the user removed is dropped, matched by username in the
     * removed-recents list or by JID in the removed-JID set. Any failure shows an empty list.
     */
    private void listUpdater(boolean isNow) {
        lastUpdated = System.currentTimeMillis();
        HashMap<IChat, Message> recent;
        try {
            recent = findRoster == null ? MessagesDataSource.getInstance().getRecentMessages() : findRoster;
        if (findRoster == null) {
            Set<IChat> keys = recent.keySet();
            List<String> histories = LinphonePreferences.getRemovedRecents(getContext());
            Set<String> chatHistories = LinphonePreferences.instance().getRemovedRecentChatJids();
            for (Iterator<IChat> i = keys.iterator(); i.hasNext();) {
                IChat chat = i.next();
                if(!chat.isGroupChat() && histories.contains(LinphoneUtils.getUsernameFromAddress(((Colleague)chat).getExtension()))){
                    // Removal goes through the key set iterator, so entries leave the map `recent`
                    // refers to.
                    i.remove();
                    continue;
                }

                if(chatHistories.contains(chat.getJid())){
                    i.remove();
                }
            }
        }
        }catch(Exception e){
            e.printStackTrace();
            recent = new  HashMap<>();
        }

        onRecentMessagesLoaded(recent, isNow);
    }

    /**
     * Throttled reload. If more than 1000 ms have passed since the last load, it loads at once.
     * Otherwise it schedules a load 500 ms out, replacing any pending one. For example, calls 300
     * ms and 600 ms after a load produce a single load at 1100 ms.
     */
    private void loadRecentMessagesTask() {
        if (updateListRunnable != null) {
            handler.removeCallbacks(updateListRunnable);
        }

        updateListRunnable = new Runnable() {
            public void run() {
                new Thread(new Runnable() {
                    public void run() {
                        listUpdater();
                    }
                }).start();
            }
        };

        // The immediate path does not use `updateListRunnable`, so later calls cannot cancel it.
        if (System.currentTimeMillis() - lastUpdated > 1000) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        public void run() {
                            listUpdater();
                        }
                    }).start();
                }
            });
        } else {
            handler.postDelayed(updateListRunnable, 500);
        }
    }

    /**
     * Posted, so it can be called from any thread. Emptying the text fires the watcher's
     * empty-text branch, which calls this again and reloads recent chats. The length check keeps
     * that second call from setting text again.
     */
    private void onClearSearch(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(newFastChat.getText().toString().length() > 0){
                    newFastChat.setText("");
                }
                newFastChat.clearFocus();
                UiUtilsKt.hideKeyboard(newFastChat);

                cancelBut.setVisibility(View.GONE);
                newFastChat.setVisibility(View.GONE);
                btnCreateGroupChat.setVisibility(View.VISIBLE);
                btnSearch.setVisibility(View.VISIBLE);
                txtTitle.setVisibility(View.VISIBLE);
                // The next adapter creation attaches directly to the list.
                isSearchEvetn = true;
            }
        });
    }

    public void onClick(View view) {
        int id = view.getId();
        if (id == cancelBut.getId()) {
            onClearSearch();
        } else if (id == R.id.btnSearch) {
            newFastChat.setVisibility(View.VISIBLE);
            cancelBut.setVisibility(View.VISIBLE);
            btnCreateGroupChat.setVisibility(View.GONE);
            btnSearch.setVisibility(View.GONE);
            txtTitle.setVisibility(View.GONE);
            UiUtilsKt.showKeyboard(newFastChat);

        } else if (id == cancel_select.getId()) {
            clearSelect();
        } else if (id == remove_chat.getId()){
            onRemoveSelectedItems();
        } else if (id == R.id.btnCreateGroupChat && getActivity() != null) {
            EditGroupChatActivity.start(getActivity());
        }
    }

    public boolean wasChatRemoved() {
        return wasChatRemoved;
    }

    public void setWasChatRemoved(boolean wasChatRemoved) {
        this.wasChatRemoved = wasChatRemoved;
    }

    /**
     * Requires an XMPP connection; without one, a toast is shown and nothing changes. Selected
     * JIDs are split into one-to-one and group sets, which are ordered and free of duplicates. The
     * view model is asked to remove them and the selection is cleared. The rows are then dropped
     * from the current adapter at once, without waiting for a reload.
     */
    private void onRemoveSelectedItems() {
        if (!ObserverService.instance.isXmppConnected()) {
            if (App.getInstance() != null)
                Toast.makeText(App.getInstance().getApplicationContext(), getString(R.string.xmpp_connection_error), Toast.LENGTH_SHORT).show();
            org.linphone.oldmediastream.Log.i("onRemoveSelectedItems: isXmppConnected == false");
            return;
        }

        if (selectList.isEmpty()) return;

        // Stays set until setWasChatRemoved resets it.
        wasChatRemoved = true;

        Set<String> normalChatsSet = new LinkedHashSet<String>();
        Set<String> groupChatsSet = new LinkedHashSet<String>();
        for (IChat chat: selectList) {
            if (chat.isGroupChat()) {
                groupChatsSet.add(chat.getJid());
            } else {
                normalChatsSet.add(chat.getJid());
            }
        }

        chatListViewModel.removeChatsByJidString(normalChatsSet, groupChatsSet);
        clearSelect();

        if (messagesAdapter != null) {
            List<SectionListItem> items = messagesAdapter.getItems();
            List<String> histories = LinphonePreferences.getRemovedRecents(getContext());
            Set<String> chatHistories = LinphonePreferences.instance().getRemovedRecentChatJids();
            // The just-removed JIDs are added so their rows go even before the removed set
            // reflects them.
            chatHistories.addAll(normalChatsSet);
            chatHistories.addAll(groupChatsSet);
            for (Iterator<SectionListItem> i = items.iterator(); i.hasNext();) {
                IChat chat = (IChat) i.next().item;
                if(!chat.isGroupChat() && histories.contains(LinphoneUtils.getUsernameFromAddress(((Colleague)chat).getExtension()))){
                    i.remove();
                    continue;
                }
                if(chatHistories.contains(chat.getJid())) {
                    i.remove();
                }
            }
            messagesAdapter.setItems(items);
        } else {
            // With no adapter yet, the first adapter is attached directly. The load runs on the
            // calling thread here.
            isRemoveMode = true;
            listUpdater();
        }
    }

    @Override
    public void onRosterUpdated() {
        Log.d("MessagingFragment", "onRosterUpdated");
        loadRecentMessagesTask();
    }

    @Override
    public void onColleagueChanged(List<Colleague> colleagues) {
        loadRecentMessagesTask();
    }

    @Override
    public void onMessageDelivered(String messageId) { /* No UI result */ }

    @Override
    public void onMessageRead(String messageId) { /* No UI result */ }

    @Override
    public void onHistoryComplete(String id, boolean isNewMessage) { }

    @Override
    public void onNoMoreHistory(String jid) { /* no ui */ }

    @Override
    public void onSubscriptionsChanged(List<Colleague> membersList) { /* no ui here */ }

    // ADAPTERS /////////////////////////////////////////////////////////////////////////////////

    public class MessagesAdapter<T extends SectionListItem> extends ArrayAdapter<T> {
        private List<SectionListItem> items;
        private LayoutInflater inflater;
        private ColleaguesDataSource ds;

        public MessagesAdapter(Context context, List<T> items) {
            super(context, 0, items);
            // Unchecked cast; both names refer to the same list object.
            this.items = (List<SectionListItem>) (List) items;
            this.inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.ds = ObserverService.instance.getColleaguesDataSource();
        }

        public List<SectionListItem> getItems() {
            return items;
        }

        public void setItems(final List<SectionListItem> _items) {
            try{
            if (handler.getLooper().getThread() != Thread.currentThread()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setItems(_items);
                    }
                });
                return;
            }
                items = _items;
                notifyDataSetChanged();
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public int getCount() { return items.size(); }

        @Override
        public T getItem(int i) {
            return (T) items.get(i);
        }

        /**
         * Rows are recycled, so every field is reset before being filled for this chat. Presence
         * that is missing at bind time is polled for in the background.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SectionListItem item = items.get(position);

            View view;

            view = convertView != null ? convertView : inflater.inflate(R.layout.messaging_list_entry, null);

            if (item == null || !(item.item instanceof IChat)) { return view; }

            IChat chat = (IChat) item.item;
            final View layout_back = view.findViewById(R.id.background_item);
            Message lastMessage = messagesRecent.get(chat);

            TextView header = (TextView) view.findViewById(R.id.name);

            // The name is filled asynchronously, observed with the fragment's lifecycle. The
            // observer from this row's previous binding is removed first.
            Object previousName = header.getTag();
            if (previousName instanceof Runnable) {
                ((Runnable) previousName).run();
            }
            final LiveData<? extends CharSequence> nameData = FlowLiveDataConversions.asLiveData(
                    CompatibilityCoroutines.getContactName(view.getContext(), IChatKt.nameOrDefault(chat, view.getContext())));
            final Observer<CharSequence> nameObserver = name -> header.setText(name);
            nameData.observe(MessagingFragment.this, nameObserver);
            header.setTag((Runnable) () -> nameData.removeObserver(nameObserver));

            final TextView statusLed = (TextView) view.findViewById(R.id.statusLed2);
            // The tag records whether the row currently shows a group chat. Delayed presence work
            // reads it when it runs, so a row rebound to a group chat is not given a colleague's
            // status.
            statusLed.setTag(Boolean.valueOf(chat.isGroupChat()));
            statusLed.setVisibility((chat.isGroupChat()) ? View.INVISIBLE: View.VISIBLE);

            // The row starts out offline until a presence is applied.
            LinphoneActivity.presenceOffline(statusLed);

            final TextView statusBackground = (TextView) view.findViewById(R.id.statusBackground);
            statusBackground.setVisibility(View.INVISIBLE);
            statusBackground.clearAnimation();

            if(selectList.contains(chat)){
                if (layout_back.getVisibility() != View.VISIBLE) { layout_back.setVisibility(View.VISIBLE); }
            } else {
                if (layout_back.getVisibility() != View.INVISIBLE) { layout_back.setVisibility(View.INVISIBLE); }
            }

            String status = "";
            TextView time = (TextView) view.findViewById(R.id.time);
            final TextView info = (TextView) view.findViewById(R.id.info);
            info.setTag(chat);
            TextView lastMess = (TextView) view.findViewById(R.id.txtLastMessage);
            View viewWhiteBackgroundCircle = view.findViewById(R.id.viewWhiteBackgroundCircle);
            lastMess.setText("");
            time.setText("");

            if(chat.isGroupChat()){
                viewWhiteBackgroundCircle.setVisibility(View.GONE);
                info.setVisibility(View.INVISIBLE);
            }else{
                // The persisted status is shown first. Live presence below replaces it when
                // available.
                status = recentStatuses.get(LinphoneUtils.getUsernameFromAddress(((Colleague)chat).getExtension()));
                viewWhiteBackgroundCircle.setVisibility(View.VISIBLE);
                info.setVisibility(View.VISIBLE);
            }

            info.setText(status != null ? status : "");

            try{

                if (lastMessage != null) {
                    Date date = lastMessage.getWhen();
                    if (date == null) {
                        time.setText("");
                    } else {
                        time.setText(DateExtKt.formatChatDate(date, time.getContext()));
                    }
                    if(!TextUtils.isEmpty(lastMessage.getBody())){
                        try{
                            // File-link bodies become their readable form. Other bodies are
                            // escaped, parsed from HTML to plain text, and converted to emoji. Any
                            // failure leaves the preview empty.
                            String msg2Del = Message.moduleChatFileLinkToStr(lastMessage.getBody());
                            Spanned spanned;
                            if(msg2Del.equals(lastMessage.getBody())) {
                                spanned = Html.fromHtml(StringExtKt.escapeSpecialCharacters(msg2Del));
                                String spannedStr = spanned.toString();
                                spannedStr = Emoji.textToSmile(spannedStr);
                                lastMess.setText(spannedStr);
                            }else{
                                lastMess.setText(Message.moduleChatFileLinkToStr(msg2Del));
                            }
                        }catch(Exception e){

                        }
                    }
                }

                if (!chat.isGroupChat()) {
                    Colleague colleague = (Colleague) chat;
                    ColleaguePresence _presence = ds.getColleaguePresence(colleague);
                    if (_presence != null) {
                        // A fresh presence refreshes the cache; otherwise the cached one is used.
                        LinphoneManager.lastPresence.put(LinphoneUtils.getUsernameFromAddress(colleague.getExtension()), _presence);
                    }

                    _presence = LinphoneManager.lastPresence.get(LinphoneUtils.getUsernameFromAddress(colleague.getExtension()));
                    setupInfoTextView(colleague, _presence, info);

                    if (_presence != null) {
                        UiUtilsKt.updateStatus(statusBackground, statusLed, _presence, getContext());
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            ImageView avatar = (ImageView) view.findViewById(R.id.avatar_image_view);
            try{
                // Cancels the pending presence runnable from this view's previous binding.
                handler.removeCallbacks((Runnable)view.getTag());
            }
            catch(Exception e){ }
            if (chat.isGroupChat()) {
                avatar.setImageResource(R.drawable.group_chat_avatar);
            } else {
                final Colleague colleague = (Colleague) chat;
                GliderExtKt.loadAvatar(avatar, colleague.getExtension(), new RequestOptions[0]);
                // Runs 500 ms after binding. If connected and still without presence, it polls
                // once a second up to 30 times. The first presence found is posted to the main
                // thread, and polling stops early if the row turns into a group chat.
                Runnable runnable = new Runnable() {
                    public void run() {
                        boolean isGroupChat = false;
                        try{
                            isGroupChat = (Boolean)statusLed.getTag();
                        }catch(Exception e){}

                        try{
                            if(ObserverService.instance.isXmppConnected() && !isGroupChat){
                                Thread updateStatus = new Thread(new Runnable() {
                                    public void run() {
                                        // Poll for the colleague's presence for up to 30 seconds
                                        for (int c = 0; c < 30; c++) {
                                            ColleaguePresence _presence;
                                            try{
                                                _presence = ObserverService.instance.getColleaguesDataSource().getColleaguePresence(colleague);
                                            }catch(Exception e){
                                                return;
                                            }
                                            boolean isGroupChat_ = false;
                                            try{
                                                isGroupChat_ = (Boolean)statusLed.getTag();
                                            }catch(Exception e){}
                                            try{
                                                if(isGroupChat_){
                                                    return;
                                                }
                                                if (_presence != null) {
                                                    handler.post(new Runnable() {
                                                        public void run() {
                                                            boolean isGroupChat = false;
                                                            try{
                                                                isGroupChat = (Boolean)statusLed.getTag();
                                                            }catch(Exception e){}
                                                            if(!isGroupChat && info.getTag() == colleague){
                                                                setupInfoTextView(colleague, _presence, info);
                                                                UiUtilsKt.updateStatus(statusBackground, statusLed, _presence, getContext());
                                                            }
                                                        }
                                                    });
                                                    return;
                                                }
                                                try {
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException e) {
                                                }
                                            }catch(Exception e){
                                                return;
                                            }
                                        }
                                    }
                                });
                                // The polling thread is started only while presence is still
                                // missing.
                                if(ds.getColleaguePresence(colleague) == null && ObserverService.instance.isXmppConnected()){
                                    updateStatus.start();
                                }

                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                };

                view.setTag(runnable);
                handler.postDelayed(runnable, 500);
            }
            TextView statusTextView = (TextView) view.findViewById(R.id.status_text_view);
            int counter;
            try {
                counter = MessagesDataSource.getInstance().getChatUnreadMessagesCount(chat);
                if (counter > 0) {
                    statusTextView.setText(counter > 99 ? "99+" : String.valueOf(counter));
                    statusTextView.setVisibility(View.VISIBLE);
                } else {
                    statusTextView.setVisibility(View.GONE);
                }
            }catch(Exception e){
                statusTextView.setVisibility(View.GONE);
                e.printStackTrace();
            }

            return view;
        }

        /**
         * A null presence leaves the current text unchanged, such as a persisted status.
         */
        private void setupInfoTextView(Colleague colleague, ColleaguePresence lpresence, TextView info){
            if (lpresence != null) {
                String status = MessagingFragment.statusMessageBuilder(lpresence, colleague);
                if (TextUtils.isEmpty(status)) {
                    Log.e("MessagingFragment", "status is empty, ext: " + colleague.getExtension() + "  lpresence=" + lpresence);
                }
                info.setText(status);
            }
        }

    }
}
