/*
 * Shows fast-search results as a single list: FastSearchItem entries come first, then rows from a
 * contacts Cursor. The public update methods post their work to a Handler. Each one rebuilds a
 * fresh SearchResultAdapter over the current list and cursor and installs it. The list, cursor and
 * query are shared state that the adapter reads when binding rows. The view registers itself as a
 * colleagues listener when constructed and unregisters when detached, and presence and avatar
 * callbacks repaint only the rows currently on screen. Tapping a row either calls its number
 * directly or opens an action sheet of call, SMS-conversation and chat actions, which needs the
 * host fragment and listeners set beforehand.
 */
package org.linphone.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.RequestOptions;
import com.belribex.R;
import com.belribex.UserDetails;
import com.belribex.cti.App;
import com.belribex.cti.MessagingFragment;
import com.belribex.cti.core.ui.ActionSheetButton;
import com.belribex.cti.core.ui.ActionSheetDialogBuilder;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.data.ColleaguesListener;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti.util.PhoneUtilsKt;
import com.belribex.cti.util.UiUtilsKt;
import com.belribex.cti.util.glide.GliderExtKt;
import com.belribex.data.ConferenceConfigRepository;
import com.belribex.data.models.ConferenceConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.util.StringUtils;
import org.koin.java.KoinJavaComponent;
import org.linphone.CallTypeDialog;
import org.linphone.Contact;
import org.linphone.DialerFragment;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.compatibility.Compatibility;
import org.linphone.compatibility.LocalContact;
import org.linphone.ui.FastSearchItem.PhoneNumber;
import org.linphone.ui.FastSearchItem.PhoneNumber.Type;

public class ListViewFastSearch

        extends ListView
        implements ColleaguesListener, CallTypeDialog.OnDialogClickListener{
    private static final String TAG = "ListViewFatsSearch";

    /**
     * Resolved from Koin once per view, and read again on each row tap to decide whether
     * SMS-conversation actions are offered.
     */
    private final ConferenceConfigRepository conferenceConfigRepository =
            KoinJavaComponent.get(ConferenceConfigRepository.class);

    /**
     * The no-argument Handler binds to the constructing thread's Looper, normally the main thread.
     * Every posted update below therefore runs there in order, even when callers deliver results
     * from background threads.
     */
    private final Handler handler = new Handler();
    /**
     * Set only by the setSearchResult overloads. getView uses it to choose which number a row
     * displays, and null or empty turns that choice off.
     */
    private String searchQuery = null;
    private SearchResultAdapter searchResultAdapter;
    /**
     * The methods here replace this list wholesale instead of changing it, so an adapter built
     * earlier keeps the list it was given.
     */
    private List<FastSearchItem> searchResultList = Collections.emptyList();
    /**
     * Owned by this view: it is closed when a different cursor replaces it, or on clear.
     */
    private Cursor searchResultCursor;
    /**
     * Required for the action sheet; without it a tap that needs the sheet does nothing.
     */
    private Fragment hostFragment;
    private ChatActionListener chatActionListener;
    private SmsConversationActionListener smsConversationActionListener;

    public ListViewFastSearch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initial();
    }

    public ListViewFastSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        initial();
    }

    public ListViewFastSearch(Context context) {
        super(context);
        initial();
    }

    public void setHostFragment(Fragment hostFragment) {
        this.hostFragment = hostFragment;
    }

    public void setChatActionListener(ChatActionListener chatActionListener) {
        this.chatActionListener = chatActionListener;
    }

    public void setTwoWaySmsActionListener(SmsConversationActionListener smsConversationActionListener) {
        this.smsConversationActionListener = smsConversationActionListener;
    }

    /**
     * Replaces only the list part and the query, and keeps the current cursor rows after the new
     * items.
     */
    public void setSearchResult(List<FastSearchItem> searchResult, String query) {
        handler.post(() -> {
            searchQuery = query;
            searchResultList = searchResult;
            searchResultAdapter = new ListViewFastSearch.SearchResultAdapter(
                    getContext(),
                    searchResultList,
                    searchResultCursor
            );
            setAdapter(searchResultAdapter);
        });
    }

    public void appendSearchResult(FastSearchItem searchResult) {
        handler.post(() -> {
            List<FastSearchItem> list = new ArrayList<>();
            boolean found = false;
            for (FastSearchItem item : searchResultList) {
                // An item with the same id is replaced in place, keeping its position. If no item
                // has the id, the new item is appended. If the current list is empty, the new item
                // becomes the only entry.
                if (item.getId().equals(searchResult.getId())) { list.add(searchResult); found = true; }
                else list.add(item);
            }
            // Collections.singletonList is immutable, which is harmless here because the next
            // append or remove copies it into a new ArrayList.
            if (list.isEmpty()) list = Collections.singletonList(searchResult);
            else if (!found) list.add(searchResult);
            searchResultList = list;
            searchResultAdapter = new SearchResultAdapter(
                    getContext(),
                    searchResultList,
                    searchResultCursor
            );
            setAdapter(searchResultAdapter);
        });
    }

    /**
     * Drops every entry whose id equals the given item's id. An unknown id still rebuilds the
     * adapter with the same contents, and the query and cursor stay unchanged.
     */
    public void removeSearchResult(FastSearchItem searchResult) {
        handler.post(() -> {
            List<FastSearchItem> list = new ArrayList<>();
            for (FastSearchItem item : searchResultList) {
                if (!item.getId().equals(searchResult.getId())) list.add(item);
            }
            searchResultList = list;
            searchResultAdapter = new SearchResultAdapter(
                    getContext(),
                    searchResultList,
                    searchResultCursor
            );
            setAdapter(searchResultAdapter);
        });
    }

    /**
     * Swaps the cursor part and the query while keeping the list items. The old cursor is closed
     * only after the new adapter is installed, so the ListView never reads a closed cursor.
     * Passing the cursor that is already set leaves it open.
     */
    public void setSearchResult(Cursor contactsCursor, String query) {
        handler.post(() -> {
            searchQuery = query;
            Cursor oldCursor = searchResultCursor;
            searchResultCursor = contactsCursor;
            searchResultAdapter = new SearchResultAdapter(
                    getContext(),
                    searchResultList,
                    searchResultCursor
            );
            setAdapter(searchResultAdapter);
            if (oldCursor != null && oldCursor != contactsCursor) oldCursor.close();
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the data source from calling back into a view that is off screen.
        ColleaguesDataSource cds = ColleaguesDataSource.getInstance(getContext());

        if (cds != null) {
            cds.removeListener(this);
        }

        super.onDetachedFromWindow();
    }

    /**
     * Registration is done as remove-then-add, each in its own try block. A failure in getInstance
     * or removeListener is printed and the add is still attempted.
     */
    private void initial() {

        try {
            ColleaguesDataSource cds = ColleaguesDataSource.getInstance(getContext());

            if (cds != null) {
                cds.removeListener(this);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        try {
            ColleaguesDataSource cds = ColleaguesDataSource.getInstance(getContext());

            if (cds != null) {
                cds.addListener(this);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        // Hide divider
        setDivider(null);
        // With no adapter the list stays empty until the first result is posted, and getItemsCont
        // returns 0 because searchResultAdapter is still null.
        setAdapter(null);
    }

    /**
     * Unregisters once more when the object is collected. Any exception is printed and swallowed
     * so super.finalize still runs.
     */
    @Override
    protected void finalize() throws  Throwable{

        try {
            ColleaguesDataSource cds = ColleaguesDataSource.getInstance(getContext());

            if (cds != null) {
                cds.removeListener(this);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

        super.finalize();
    }

    public void clear() {
        // The empty adapter is installed before the cursor is closed, so no attached adapter reads
        // the closed cursor. The list and cursor are reset, while the query is kept.
        handler.post(() -> {
            searchResultAdapter = new SearchResultAdapter(getContext(), Collections.emptyList(), null);
            setAdapter(searchResultAdapter);
            if (searchResultCursor != null) searchResultCursor.close();
            searchResultList = Collections.emptyList();
            searchResultCursor = null;
        });
    }

    /**
     * Returns list items plus cursor rows of the installed adapter, or 0 before any result has
     * been set.
     */
    public int getItemsCont() {

        if (this.searchResultAdapter == null) {
            return 0;
        }

        return this.searchResultAdapter.getCount();
    }


    /**
     * Caches the incoming presence under the colleague's extension. Then, for every visible row
     * with phone numbers and an extension, it looks up that row's own presence through the
     * observer service and repaints it. Rows are not filtered to the colleague that changed.
     * Returns quietly if the observer service cannot be obtained.
     */
    @Override
    public void onPresenceChanged(Colleague colleague, ColleaguePresence presence) {

        if(colleague == null){
            return;
        }

        if (presence != null) {
            LinphoneManager.lastPresence.put(colleague.getExtension(), presence);
        }

        ObserverService observerService;

        try {
            observerService = App.getInstance().getObserverService();
        }
        catch(Exception e){
            return;
        }

        // These are adapter positions, whereas getChildAt counts from the first visible child. For
        // example, with first visible 5 and i = 7, the child index is 2.
        int firstListItemPosition = getFirstVisiblePosition();
        int lastListItemPosition = getLastVisiblePosition();

        Colleague searchColleague = colleague;

        for (int i = firstListItemPosition; i <= lastListItemPosition; i++) {

            Object objItem;

            try {
                objItem = getItemAtPosition(i);
            }
            catch(Exception e){
                return;
            }

            FastSearchItem item;

            if (objItem instanceof FastSearchItem) {
                item = (FastSearchItem)objItem;
            }
            else {
                continue;
            }

            if(item.getPhoneNumbers().isEmpty()){
                continue;
            }

            String firstName = item.getName();
            String lastName = "";
            String extension = item.getExtension();
            String idstr = item.getId();

            // A non-numeric id, such as "disable_avatar", logs an error and leaves 0.
            long id = 0;
            try {
                id = Long.parseLong(idstr);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Colleague ID is not a number");
            }

            if(extension != null) {
                // This Colleague is built from the row's name and extension and serves only as the
                // lookup key for the presence query below.
                searchColleague = new Colleague(id, extension, firstName, lastName, "", "", 0, null);
            } else {
                continue;
            }

            ColleaguePresence pres = observerService.getColleaguesDataSource().getColleaguePresence(searchColleague);

            if (pres != null) {
                LinphoneManager.lastPresence.put(searchColleague.getExtension(), pres);
            }

            // Read after the possible update above, so this holds the fresh presence when one was
            // found, and otherwise an earlier cached one for this extension.
            ColleaguePresence prevPres = LinphoneManager.lastPresence.get(searchColleague.getExtension());

            View view = getChildAt(i - firstListItemPosition);
            TextView statusLed = view.findViewById(R.id.statusLed2);

            // A row layout without the indicator views ends the whole loop, not just this row.
            if(statusLed == null) {
                break;
            }

            TextView blinker = view.findViewById(R.id.statusBackground);

            if(blinker == null){
                break;
            }

            UiUtilsKt.updateStatus(blinker, statusLed, pres, getContext());

            final TextView infoTextView = view.findViewById(R.id.info);
            // Status text appears only while chat is online, and needs some known presence, cached
            // or fresh; otherwise it is cleared.
            if (prevPres != null && LinphoneManager.isChatOnline) {
                infoTextView.setText(MessagingFragment.statusMessageBuilder(prevPres, searchColleague));
            } else {
                infoTextView.setText("");
            }
        }
    }

    @Override
    public void onRosterUpdated() {

    }

    @Override
    public void onColleagueChanged(List<Colleague> colleagues) {

    }

    @Override
    public void onSubscriptionsChanged(List<Colleague> subscriptions) {

    }

    /**
     * Updates the avatar of the first visible row whose extension equals the colleague's and stops
     * there. Rows bound later get their avatar from the Glide load in getView.
     */
    @Override
    public void onAvatarChanged(Colleague colleague, Bitmap avatar) {

        int firstListItemPosition = getFirstVisiblePosition();
        int lastListItemPosition = getLastVisiblePosition();

        for (int i = firstListItemPosition; i <= lastListItemPosition; i++) {
            Object objItem;
            try {
                objItem = getItemAtPosition(i);
            } catch (Exception exception) {
                org.linphone.oldmediastream.Log.d("Exception in casting", exception);
                return;
            }

            if (objItem instanceof FastSearchItem) {

                FastSearchItem item = (FastSearchItem) objItem;
                String extension = item.getExtension();

                if (colleague.getExtension().equals(extension)) {

                    View view = getChildAt(i - firstListItemPosition);
                    ImageView avatarImageView = (ImageView) view.findViewById(R.id.avatar_image_view);
                    avatarImageView.setImageBitmap(avatar);

                    break;
                }
            }
        }
    }

    // CallTypeDialog method
    @Override
    public void onCallClick(int callType, String callTo) {
        // The callType argument is not used. After dialing, it hides the dialer's search list and
        // clears its address, which expects DialerFragment.instance() to return a live fragment.
        PhoneUtilsKt.call(getContext(), callTo);

        DialerFragment.instance().listSearchHide();
        DialerFragment.instance().adressClear();
    }

    /**
     * Acts only on button id 10110, and treats fab as a row position that must lie within the
     * adapter's count. Rows with an empty extension are ignored.
     */
    @Override
    public void onClickEvent(int fab, int buttonId) {
        if (buttonId == 10110 && fab >= 0 && fab < searchResultAdapter.getCount()) {
            FastSearchItem item = searchResultAdapter.getItem(fab);
            if (item == null || TextUtils.isEmpty(item.getExtension())) return;
            if (chatActionListener != null) chatActionListener.onChatClick(item.getExtension());
        }
    }

    /**
     * Forwards the number to the registered listener; nothing happens when none is set.
     */
    @Override
    public void onSmsConversationClick(String phone) {
        if (smsConversationActionListener != null)
            smsConversationActionListener.onSmsConversationClick(phone);
    }



    /**
     * Maps positions 0..n-1 to the list items and later positions to cursor rows. For example, 3
     * list items and a 4-row cursor give a count of 7, and position 5 reads cursor row 5 - 3 = 2.
     * The cursor reference is fixed per instance, which is why the outer view builds a new adapter
     * whenever the cursor changes.
     */
    private class SearchResultAdapter extends BaseAdapter {

        private final ArrayAdapter<FastSearchItem> arrayAdapter;
        private final Cursor contactsCursor;
        private final LayoutInflater inflater;

        /**
         * Fetched again on every getView call.
         */
        private ColleaguesDataSource cds = null;

        public SearchResultAdapter(Context cxt, List<FastSearchItem> searchResults, Cursor cursor) {
            org.linphone.oldmediastream.Log.d("MessagesAdapter");

            // The inflater comes from the outer view's context; cxt is passed only to the
            // ArrayAdapter.
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Resource id 0 is never inflated because getView is overridden. The ArrayAdapter
            // serves only count, item and id lookups.
            arrayAdapter = new ArrayAdapter<FastSearchItem>(cxt, 0, searchResults);
            contactsCursor = cursor;
        }

        @Override
        public int getCount() {
            return (contactsCursor != null ? contactsCursor.getCount() : 0) + arrayAdapter.getCount();
        }

        @Override
        public FastSearchItem getItem(int position) {
            return position < arrayAdapter.getCount()
                    ? arrayAdapter.getItem(position)
                    : getCursorItem(position);
        }

        /**
         * Builds a new FastSearchItem on every call by reading the contact at the cursor offset
         * and refreshing it through the ContentResolver. Each stored number or address becomes a
         * LocalContact-type PhoneNumber with its type label. A null name becomes "", and chat is
         * passed as false for contact rows.
         */
        private FastSearchItem getCursorItem(int position) {
            ContentResolver cr = getContext().getContentResolver();
            Contact contact = Compatibility.getContact(contactsCursor, position - arrayAdapter.getCount());
            contact.refresh(cr);
            List<LocalContact> numbers = contact.getNumerosOrAddresses();
            Set<PhoneNumber> phones = new HashSet<>();
            for (LocalContact number : numbers)
                phones.add(new PhoneNumber(number.getNumberOrEmail(), Type.LocalContact, number.getTypeLabel(getContext())));
            String contactName = contact.getName() != null ? contact.getName() : "";
            return FastSearchItem.createWithoutEmptyNumbers(contact.getID(), contactName, phones, false);
        }

        @Override
        public long getItemId(int position) {
            return position < arrayAdapter.getCount()
                    ? arrayAdapter.getItemId(position)
                    : getCursorItemId(position);
        }

        /**
         * Uses the contact's numeric id when possible. A missing contact or an id that is not a
         * number falls back to the position itself.
         */
        private long getCursorItemId(int position) {
            ContentResolver cr = getContext().getContentResolver();
            Contact contact = Compatibility.getContact(contactsCursor, position - arrayAdapter.getCount());

            if (contact == null) {
                return position;
            }

            long id = position;
            try {
                id = Long.parseLong(contact.getID());
            } catch (NumberFormatException e) {
                org.linphone.oldmediastream.Log.e("LiveViewFastSearch => Could not parse contact ID");
            }
            return id;
        }

        /**
         * Reuses rowView when one is given. Every indicator, label and tag is reset before
         * binding, so a recycled row does not keep the previous item's state.
         */
        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            FastSearchItem item = getItem(position);
            View viewHolder = rowView;

            if (viewHolder == null) {
                viewHolder = inflater.inflate(R.layout.fast_search_list_entry, null);
            }

            cds = ColleaguesDataSource.getInstance(getContext());

            String fullName = item.getName();
            String extension = item.getExtension();
            String idstr = item.getId();


            viewHolder.setOnClickListener(v -> {
                // Config and user details are read at tap time, not when the row was bound.
                ConferenceConfig config = conferenceConfigRepository.getConferenceConfig();
                UserDetails userDetails = KoinJavaComponent.get(UserDetails.class);
                boolean smsConversationEnabled = (config.isSmsConversationAvailableFor(userDetails.getOfficePhone(), userDetails.getLicenseType()));
                List<ActionSheetButton> buttons = new ArrayList<>();
                // The extension button comes first. Extension-type and TwoWaySms numbers are
                // skipped in the call loop below, so neither gets a duplicate call button.
                if (StringUtils.isNotEmpty(extension)) {
                    String extTitle = getContext().getString(R.string.extension);
                    buttons.add(
                            new ActionSheetButton.Default(
                                    extTitle + ": " + extension,
                                    () -> onCallClick(0, extension)
                            ));
                }
                for (PhoneNumber phone : item.getPhoneNumbers()) {
                    if (phone.getType() == Type.TwoWaySms || phone.getType() == Type.Extension)
                        continue;
                    String label = phone.getLabel();
                    buttons.add(
                            new ActionSheetButton.Default(
                                    label + ": " + phone.getNumber(),
                                    () -> ListViewFastSearch.this.onCallClick(0, phone.getNumber())
                            ));
                }
                // SMS conversation is offered for TwoWaySms and LocalContact numbers, and only
                // when the config allows it for the user's office phone and license type.
                if (smsConversationEnabled) {
                    for (PhoneNumber phone : item.getPhoneNumbers()) {
                        if (phone.getType() == Type.TwoWaySms || phone.getType() == Type.LocalContact) {
                            String twowaysms = getContext().getString(R.string.two_way_sms);
                            buttons.add(
                                    new ActionSheetButton.Default(
                                            twowaysms + ": " + phone.getNumber(),
                                            () -> {
                                                if (smsConversationActionListener != null)
                                                    smsConversationActionListener.onSmsConversationClick(phone.getNumber());
                                            }));
                        }
                    }
                }
                if (item.isChatEnabled()) {
                    buttons.add(
                            new ActionSheetButton.Default(
                                    getContext().getString(R.string.chat),
                                    () -> {
                                        if (chatActionListener != null)
                                            chatActionListener.onChatClick(extension);
                                    }));
                }
                // With fewer than two buttons and a first number that is not TwoWaySms, it calls
                // straight away. For example, a contact with one local number and no extension
                // gets one button and is dialed without a sheet. Otherwise the sheet is shown only
                // if a host fragment is set.
                PhoneNumber firstPhone = item.firstPhoneNumberOrNull();
                if (buttons.size() < 2 && firstPhone != null && firstPhone.getType() != Type.TwoWaySms) {
                    onCallClick(0,firstPhone.getNumber());
                } else if (hostFragment != null) {
                    new ActionSheetDialogBuilder(hostFragment)
                            .title(fullName)
                            .buttons(buttons)
                            .cancelButton()
                            .build()
                            .show();
                }
            });


            TextView statusLed = viewHolder.findViewById(R.id.statusLed2);
            // Indicators start hidden and marked offline, and a presence found below reveals them.
            statusLed.setVisibility(View.INVISIBLE);

            LinphoneActivity.presenceOffline(statusLed);

            TextView blinker = viewHolder.findViewById(R.id.statusBackground);
            blinker.setVisibility(View.INVISIBLE);
            blinker.clearAnimation();

            TextView inCallArrow = viewHolder.findViewById(R.id.incoming_arrow);
            inCallArrow.setVisibility(View.INVISIBLE);
            inCallArrow.clearAnimation();

            TextView infoStatus = viewHolder.findViewById(R.id.info);
            infoStatus.setText("");
            // The tag is cleared here and later set to this row's Colleague. The polling thread
            // compares against it so that a row rebound meanwhile ignores stale results.
            infoStatus.setTag(R.id.info, null);
            TextView typeLabel = viewHolder.findViewById(R.id.number);
            typeLabel.setText("");
            // The row shows the extension, or else the first number. When a query is set, an
            // extension containing it wins, and otherwise the first number containing it replaces
            // the label. For example, query "12", extension "300" and number "555-1200" give
            // "555-1200".
            if (extension != null && !extension.isEmpty()) {
                typeLabel.setText(extension);
            } else {
                PhoneNumber firstPhone = item.firstPhoneNumberOrNull();
                if (firstPhone != null)
                    typeLabel.setText(firstPhone.getNumber());
            }

            if (searchQuery != null && !searchQuery.isEmpty()) {

                if (extension != null && !extension.isEmpty() && extension.contains(searchQuery)) {
                    typeLabel.setText(extension);
                } else {
                    PhoneNumber numberOrNull = item.firstPhoneNumberOrNull(number -> number.getNumber().contains(searchQuery));
                    if (numberOrNull != null)
                        typeLabel.setText(numberOrNull.getNumber());
                }
            }

            TextView nameLabel = viewHolder.findViewById(R.id.name);
            nameLabel.setText(fullName);

            ImageView contactPictureImageView = (ImageView) viewHolder.findViewById(R.id.avatar_image_view);
            // An id of "disable_avatar" hides the avatar container and skips the presence lookup
            // and avatar loading.
            if ("disable_avatar".equals(idstr)) {
                viewHolder.findViewById(R.id.avatarContainer).setVisibility(View.INVISIBLE);
            } else {
                viewHolder.findViewById(R.id.avatarContainer).setVisibility(View.VISIBLE);

                // Non-numeric ids keep 0, and the parse exception is ignored.
                long id = 0;
                try {
                    id = Long.parseLong(idstr);
                } catch (Exception e) {}

                // Presence is looked up only with a data source instance and an extension, and any
                // result found right away is painted at once.
                if (cds != null && extension != null) {
                    Colleague colleague = new Colleague(id, extension, fullName, "", "", "", 0, null);
                    infoStatus.setTag(R.id.info, colleague);
                    ColleaguePresence presence = cds.getColleaguePresence(colleague);

                    if (presence != null) {
                        UiUtilsKt.updateStatus(blinker, statusLed, presence, getContext());
                    }

                    // Poll for the presence for up to 30 seconds
                    new Thread(() -> {
                        // Checks once per second, and the first non-null result is posted to the
                        // Handler and ends the loop. An interrupt only skips that wait, while any
                        // other exception stops polling. Each binding of such a row starts its own
                        // thread.
                        for (int i = 0; i < 30; i++) {
                            try {
                                ColleaguePresence pres = cds.getColleaguePresence(colleague);
                                if (pres != null) {
                                    handler.post(() -> {
                                        // This is an identity comparison: after the row is
                                        // rebound, its tag holds a different Colleague object, so
                                        // the update is dropped.
                                        if (infoStatus.getTag(R.id.info) != colleague) return;

                                        if(LinphoneManager.isChatOnline){
                                            infoStatus.setText(MessagingFragment.statusMessageBuilder(pres, colleague));
                                        } else {
                                            infoStatus.setText("");
                                        }

                                        UiUtilsKt.updateStatus(blinker, statusLed, pres, getContext());
                                    });
                                    break;
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {

                                }

                            } catch (Exception e) {
                                break;
                            }
                        }
                    }).start();
                }
                // Loads the avatar by extension with no extra request options.
                if (extension != null) {
                    GliderExtKt.loadAvatar(contactPictureImageView, extension, new RequestOptions[0]);
                }
            }
            return viewHolder;
        }
    }

    /**
     * Receives the row's extension from the action sheet's chat button and from onClickEvent.
     */
    public interface ChatActionListener {
        void onChatClick(String extension);
    }

    /**
     * Receives the chosen number from the action sheet's SMS-conversation buttons and from
     * onSmsConversationClick.
     */
    public interface SmsConversationActionListener {
        void onSmsConversationClick(String phone);
    }
}
