/*
 * Hosts a pager that shows a dialer page, a function-key page and, during calls, a third page
 * holding either an InCallFragment or an IncomingCallFragment, and it paints the user's name,
 * avatar and presence status above the pager. fragmentsList is the pager's backing list: the
 * display and dismiss methods add, replace or remove index 2 and then notify the adapter, which
 * matches fragments by identity so a replaced page is rebuilt. Page selection updates the
 * activity's dialer menu items, remembers the last page that is not the call page, and hides or
 * shows the top bar while telling the host activity through DialerContainerCallback. Registration
 * and presence changes go through onRegistrationStateChanged, usually posted on mHandler, to
 * repaint the status indicator and location text. The host context must implement
 * DialerContainerCallback, and onCreateView publishes the fragment through the static instance().
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belribex.R;
import com.belribex.cti.App;
import com.belribex.cti.MessagingFragment;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.presence.PresenceListener;
import com.belribex.cti.util.glide.Glider;
import com.belribex.cti.util.glide.GliderExtKt;

import java.util.HashMap;
import java.util.Vector;

import org.linphone.core.RegistrationState;
import org.linphone.ui.GlobalViewPager;

public class DialerContainer extends Fragment implements View.OnClickListener, PresenceListener {


    private static final String TAG = "DialerContainer";

    /**
     * Index 2 is shared by the in-call and incoming-call pages; it exists only while fragmentsList
     * holds more than two entries.
     */
    private static final int DIALER_FRAGMENT_INDEX = 0;
    private static final int FK_FRAGMENT_INDEX = 1;
    private static final int IN_CALL_FRAGMENT_INDEX = 2;

    /**
     * Assigned in onCreateView; instance() returns whichever container most recently created its
     * view.
     */
    private static DialerContainer instance = null;
    private View topBar;

    private TextView user_name;
    private ImageView avatarIV;
    private TextView statusImage;

    private GlobalViewPager fragmentContainer;

    /**
     * The list of fragments:
     *  - Dialer
     *  - Function keys
     *  - Incoming Call Fragment/InCallFragment
     * */
    private Vector<Fragment> fragmentsList = new Vector<>(3);

    /**
     * Created with the fragment, so posted work runs on the looper of the thread that constructed
     * it; it carries both the delayed function-key resubscribe and the posted registration
     * refresh.
     */
    private Handler mHandler = new Handler();
    private Runnable resubscribeRunnable;

    private DialerContainerCallback callback;

    /**
     * Stays -1 until the pager first reports a selection; isInCallIndexSelected reads this value
     * rather than the pager itself.
     */
    private int currentFragmentIndex = -1;
    /**
     * Starts at 0, so dismissing a call page before any other selection returns to the dialer.
     */
    private int lastSelectedPageExcludingInCall;

    public interface DialerContainerCallback {
        void onInCallFragmentSwitched(boolean show);
    }

    /**
     * The flag goes into the arguments bundle under "GoToCall" so it is kept when the system
     * recreates the fragment.
     */
    public static DialerContainer createInstance(boolean showCallFragment){
        Bundle args = new Bundle();
        args.putBoolean("GoToCall", showCallFragment);
        DialerContainer fragment = new DialerContainer();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement the callback; a wrong host fails at attach time with a message
        // naming the context.
        try {
            callback = (DialerContainerCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DialerContainerCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;

        View view = inflater.inflate(R.layout.dialer_container, container, false);

        // Without the activity the bare layout is returned, leaving the pager, header views and
        // listeners unset.
        if (!LinphoneActivity.isInstanciated())
            return view;

        topBar = view.findViewById(R.id.topBar);
        fragmentContainer = (GlobalViewPager) view.findViewById(R.id.fragmentContainer);

        // The list is filled only when empty, so a rebuilt view reuses the same dialer and
        // function-key fragments and keeps any call page already at index 2.
        if (fragmentsList.isEmpty()) {
            // index:0
            fragmentsList.add(new DialerFragment());
            // index:1
            fragmentsList.add(new FKFragment());
        }

        // A limit of 3 keeps all three pages alive, so switching between them does not
        // recreate them. Swiping is off; pages change only by code. Each new pager needs both.
        fragmentContainer.setOffscreenPageLimit(3);
        fragmentContainer.setPagingEnabled(false);

        // The child fragment manager makes the pages children of this fragment, so they share its
        // lifecycle.
        FragmentAdapter adapter = new FragmentAdapter(getChildFragmentManager());
        fragmentContainer.setAdapter(adapter);

        // The function-key page stays in the list either way; disableFk only moves off it, and
        // finishUpdate redirects later updates that land on it.
        if (LinphonePreferences.instance().isFunctionKeysEnabled()) {
            enableFk();
        } else {
            disableFk();
        }

        user_name = (TextView) view.findViewById(R.id.user_name);
        avatarIV = (ImageView)view.findViewById(R.id.avatar);
        avatarIV.setOnClickListener(this);
        statusImage = (TextView) view.findViewById(R.id.status_image);

        loadAvatar();

        if (LinphoneActivity.isInstanciated()) {
            // First status paint; false means no XMPP connection event is sent.
            onRegistrationStateChanged(false);
        }

        fragmentContainer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int index) {
                Log.d(TAG, "onPageSelected position: " + index + ", currentFragmentIndex: " + currentFragmentIndex);

                // The previous index is needed to detect leaving the call page. Example: moving
                // from 2 to 0 reports the call page hidden, while 0 to 1 reports nothing.
                int prevIndex = currentFragmentIndex;
                currentFragmentIndex = index;

                updateDiallerButton();

                // Remembered so the dismiss methods can return to the page the user had before the
                // call.
                if (currentFragmentIndex != IN_CALL_FRAGMENT_INDEX) {
                    lastSelectedPageExcludingInCall = currentFragmentIndex;
                }

                if(isInCallIndexPresent()){
                    if(isInCallIndexSelected()){
                        onInCallFragmentSwitched(true);
                    } else if(prevIndex == IN_CALL_FRAGMENT_INDEX){
                        onInCallFragmentSwitched(false);
                    }
                }
            }
        });

        return view;
    }

    private void loadAvatar(){
        String userName = "";
        // With no stored username the default avatar drawable is shown instead of a loaded one.
        SharedPreferences preferences = getContext().getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
        if (preferences != null) {
            userName = preferences.getString("username", "");
        }
        if(!userName.isEmpty())
            GliderExtKt.loadAvatar(avatarIV, userName);
        else
            avatarIV.setImageResource(R.drawable.avatar);

    }

    public boolean getUserVisibleHint() {
        return super.getUserVisibleHint();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // If a call is already running when the view is built, the in-call page is shown at once.
        if (LinphoneManager.getCallsNbLp() > 0) {
            displayInCallFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so page changes after detach are not forwarded; onInCallFragmentSwitched checks
        // for null.
        callback = null;
    }


    /**
     * Hides the top bar while the call page is shown and restores it otherwise, refreshes the
     * status toast, then tells the host.
     */
    private void onInCallFragmentSwitched(boolean show){
        if(show){
            if(topBar.getVisibility() != View.GONE){
                topBar.setVisibility(View.GONE);
            }
        } else {
            if(topBar.getVisibility() != View.VISIBLE){
                topBar.setVisibility(View.VISIBLE);
            }
        }

        if(LinphoneManager.isInstanciated())
            LinphoneManager.getInstance().updateStatusToast(false);

        if(callback != null){
            callback.onInCallFragmentSwitched(show);
        }
    }

    public void displayInCallFragment() {
        //will take top bar invisibility
        Log.d(TAG, "displayInCallFragment");
        // Does nothing before onCreateView or after onDestroyView, when the pager cannot be
        // changed.
        if(viewNotCreated()){
            return;
        }

        Log.d(TAG, "displayInCallFragment isInCallFragmentAdded: "
                + isInCallFragmentAdded() + ", isInCallIndexPresent: " + isInCallIndexPresent());

        // A new InCallFragment is always built, either appended as the third page or replacing an
        // incoming-call page. Because getItemId uses the instance's hashCode and getItemPosition
        // returns POSITION_NONE for objects no longer in the list, the pager drops the old page
        // and creates the new one rather than reusing a fragment under the old tag.
        if (!isInCallIndexPresent()) {
            fragmentsList.add(IN_CALL_FRAGMENT_INDEX, new InCallFragment());
        } else {
            fragmentsList.set(IN_CALL_FRAGMENT_INDEX, new InCallFragment());
        }
        fragmentContainer.getAdapter().notifyDataSetChanged();

        if(fragmentContainer.getCurrentItem() != IN_CALL_FRAGMENT_INDEX) {
            fragmentContainer.setCurrentItem(IN_CALL_FRAGMENT_INDEX, false);
        }

        // setCurrentItem already triggers this through onPageSelected when the page changes; the
        // explicit call covers the case where index 2 was already current and only its fragment
        // was replaced.
        onInCallFragmentSwitched(true);
    }

    public void displayIncomingCallFragment() {
        Log.d(TAG, "displayIncomingCallFragment");

        if(viewNotCreated()){
            return;
        }

        Log.d(TAG, "displayIncomingCallFragment isInCallFragmentAdded(): " + isInCallFragmentAdded());

        // Same add-or-replace as displayInCallFragment, but with no explicit switch call, so the
        // top bar is only hidden through onPageSelected when the page actually changes.
        if (!isInCallIndexPresent()) {
            fragmentsList.add(IN_CALL_FRAGMENT_INDEX, new IncomingCallFragment());
        } else {
            fragmentsList.set(IN_CALL_FRAGMENT_INDEX, new IncomingCallFragment());
        }

        fragmentContainer.getAdapter().notifyDataSetChanged();

        if(fragmentContainer.getCurrentItem() != IN_CALL_FRAGMENT_INDEX) {
            fragmentContainer.setCurrentItem(IN_CALL_FRAGMENT_INDEX, false);
        }
    }

    private boolean viewNotCreated(){
        return getView() == null;
    }

    public void dismissIncomingCallFragment() {
        Log.d(TAG, "dismissIncomingCallFragment isIncomingCallFragmentAdded() " + isIncomingCallFragmentAdded() +
                ", lastSelectedPageExcludingInCall: " + lastSelectedPageExcludingInCall);

        if (isIncomingCallFragmentAdded()) {
            // The pager moves off index 2 while that page still exists, so onPageSelected sees
            // prevIndex 2 and restores the top bar; only then is the page removed, keeping the
            // current item within the shrunken list.
            fragmentContainer.setCurrentItem(lastSelectedPageExcludingInCall, false);

            fragmentsList.remove(IN_CALL_FRAGMENT_INDEX);
            fragmentContainer.getAdapter().notifyDataSetChanged();
        }
    }

    public void dismissInCallFragment(){
        Log.d(TAG, "dismissInCallFragment isInCallFragmentAdded() " + isInCallFragmentAdded() +
                ", lastSelectedPageExcludingInCall: " + lastSelectedPageExcludingInCall);

        //back to last selected fragment
        if (isInCallFragmentAdded()) {
            fragmentContainer.setCurrentItem(lastSelectedPageExcludingInCall, false);

            fragmentsList.remove(IN_CALL_FRAGMENT_INDEX);
            fragmentContainer.getAdapter().notifyDataSetChanged();
        }
        // Runs even when no in-call page was present, so the top bar and host callback are reset
        // unconditionally; when a page was removed the callback fires twice, once through
        // onPageSelected.
        if (topBar.getVisibility() != View.VISIBLE) {
            topBar.setVisibility(View.VISIBLE);
        }
        onInCallFragmentSwitched(false);
    }

    private boolean isInCallFragmentAdded(){
        return isInCallIndexPresent() && fragmentsList.get(IN_CALL_FRAGMENT_INDEX) instanceof InCallFragment;
    }

    private boolean isIncomingCallFragmentAdded(){
        return isInCallIndexPresent() && fragmentsList.get(IN_CALL_FRAGMENT_INDEX) instanceof IncomingCallFragment;
    }

    public boolean isInCallIndexSelected(){
        return currentFragmentIndex == IN_CALL_FRAGMENT_INDEX;
    }

    private boolean isInCallIndexPresent(){
        // More than two entries means the third, call-related page is present, whichever fragment
        // type it holds.
        return fragmentsList.size() > 2;
    }

    public void updateDisplayData() {
        try {
            // Failures are only logged, for example when user_name was never bound because
            // onCreateView returned early.
            user_name.setText(LinphonePreferences.instance().getUsernameString());
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        loadAvatar();
        updateDisplayData();
        // The registration refresh is posted, so it runs after onResume finishes.
        if(LinphoneActivity.isInstanciated()){
            LinphoneActivity.instance().showStatusBar();
            if (LinphoneManager.isInstanciated()){
                onRegistrationStateChangedSync();
            }

        }

        updateDiallerButton();
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // getContext is null while detached; the avatar is reloaded only when the page becomes
        // visible and Glider reports the avatar invalidated for this tag.
        if(getContext() != null){
            if(isVisibleToUser && Glider.isUserAvatarInvalidated(TAG)){
                loadAvatar();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public boolean isFKPageSelected(){
        // Returns false instead of failing when the pager is not available, for example before the
        // view exists.
        try {
            return fragmentContainer.getCurrentItem() == FK_FRAGMENT_INDEX;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isDialerPageSelected(){
        try {
            return fragmentContainer.getCurrentItem() == DIALER_FRAGMENT_INDEX;
        } catch (Exception e) {
            return false;
        }
    }

    public void updateDiallerButton(){
        updateDiallerButton(true);
    }

    /**
     * Exactly one of the last three flags is true: the third on the dialer page, the fourth on the
     * call page, the second otherwise, which covers the function-key page.
     */
    public void updateDiallerButton(boolean reSubscribeFK) {
        if (fragmentContainer.getCurrentItem() == DIALER_FRAGMENT_INDEX) {//dialer
            LinphoneActivity.instance().onUpdateDialerMenuItems(LinphonePreferences.instance().isFunctionKeysEnabled(), false, true, false);
        } else if (isInCallIndexPresent() && isInCallIndexSelected()) {
            LinphoneActivity.instance().onUpdateDialerMenuItems(LinphonePreferences.instance().isFunctionKeysEnabled(), false, false, true);
        } else {
            LinphoneActivity.instance().onUpdateDialerMenuItems(LinphonePreferences.instance().isFunctionKeysEnabled(), true, false, false);
        }

        // Resubscription is debounced: each call cancels the pending run and posts it again 500 ms
        // later. Example: calls at 0 ms and 300 ms give a single reSubscribedFK(false) at 800 ms.
        if (reSubscribeFK &&
                LinphoneActivity.instance().isDialerSelected() &&
                LinphoneManager.isFKCleared()) {

            if (resubscribeRunnable == null){
                resubscribeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LinphoneManager.getInstance().reSubscribedFK(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            } else {
                mHandler.removeCallbacks(resubscribeRunnable);
            }

            mHandler.postDelayed(resubscribeRunnable, 500);
        }
    }

    public void disableFk() {
        Log.d(TAG, "disableFk fragmentContainer.getCurrentItem(): " + fragmentContainer.getCurrentItem());

        // Only moves the pager away from the function-key page; the page stays in the adapter.
        if(fragmentContainer.getCurrentItem() == FK_FRAGMENT_INDEX)
            fragmentContainer.setCurrentItem(DIALER_FRAGMENT_INDEX, false);
    }

    public void enableFk() {
        // The notify runs the adapter's finishUpdate, which moves off the function-key page if the
        // setting is disabled again.
        fragmentContainer.getAdapter().notifyDataSetChanged();
    }

    static public DialerContainer instance() {
        return instance;
    }

    public void onRegistrationStateChangedSync(){
        onRegistrationStateChangedSync(false);
    }

    /**
     * Posting defers the repaint to mHandler's looper, so callers on other threads do not touch
     * the views directly.
     */
    public void onRegistrationStateChangedSync(final boolean isLinphoneEvent){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onRegistrationStateChanged(isLinphoneEvent);
            }
        });
    }

    public void onRegistrationStateChanged(final boolean isLinphoneEvent){
        // Defaults to None, so a missing or failing manager is treated as not registered and leads
        // to the offline branch unless SIP-disable mode is on.
        RegistrationState regstate = RegistrationState.None;
        try {
            if (LinphoneManager.isInstanciated()) {
                regstate = LinphoneManager.getInstance().getCurState();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        if (DialerFragment.instance() != null) {
            DialerFragment.instance().updateCallType();
        }

        // The offline branch runs only when the header is wired (avatarIV set): it clears the
        // chat-online flag and last presence map, notifies the messaging fragment and paints the
        // offline status.
        if (regstate != RegistrationState.Ok && !LinphonePreferences.instance().isSipDisableMode()) {
            try {
                if (LinphoneManager.isInstanciated() && avatarIV != null) {
                    LinphoneManager.isChatOnline = false;
                    LinphoneManager.lastPresence = new HashMap<>();

                    if (MessagingFragment.instance != null) {
                        MessagingFragment.instance.onPresenceOffline();
                    }
                    LinphoneActivity.presenceOffline(statusImage);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        } else {
            try {
                final Presence presence = App.getInstance().getObserverService().getPresence();
                if (presence != null) {
                    String address = presence.getLocation().getAddress();
                    if (address != null && !address.isEmpty()) {
                        // Only the last two comma-separated parts are kept. Example: "12 Main St,
                        // Springfield, IL, USA" splits into four parts and becomes "IL, USA"; an
                        // address with two or fewer parts is kept whole.
                        String[] adds = address.split(", ");
                        if (adds != null && adds.length > 2) {
                            address = adds[adds.length - 2] + ", ";
                            address += adds[adds.length - 1];
                        }
                        LinphonePreferences.instance().setLocaleString(address);
                        updateDisplayData();
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            try {
                if (LinphoneManager.isInstanciated() && avatarIV != null) {
                    LinphoneManager.isChatOnline = true;

                    // With a bound and connected XMPP service the live presence decides away, DND
                    // or online and is cached through App.setPresence; otherwise the cached
                    // presence and the offline-mode preference decide.
                    if (App.getInstance() != null &&
                            App.getInstance().getObserverService() != null &&
                            App.getInstance().getObserverService().isXMPPServiceBounded() &&
                            App.getInstance().getObserverService().isXmppConnected()) {
                        Presence presence = App.getInstance().getObserverService().getPresence();

                        if (presence != null) {
                            if (presence.isAway()) {
                                LinphoneActivity.presenceAway(statusImage, true);
                            } else if (presence.isDND()) {
                                LinphoneActivity.presenceDnd(statusImage, true);
                            } else {
                                LinphoneActivity.presenceOnline(statusImage);
                            }
                            App.setPresence(presence);

                        } else {
                            LinphoneActivity.presenceOnline(statusImage);
                        }
                    } else {
                        if (App.getPresence() == null) {
                            if (LinphonePreferences.instance().isOfflineMode()) {
                                LinphoneActivity.presenceOffline(statusImage);
                            } else {
                                LinphoneActivity.presenceOnline(statusImage);
                            }
                        } else {
                            Presence presence = App.getPresence();
                            if (presence.isAway()) {
                                LinphoneActivity.presenceAway(statusImage, true);
                            } else if (presence.isDND()) {
                                LinphoneActivity.presenceDnd(statusImage, true);
                            } else if (LinphonePreferences.instance().isOfflineMode()) {
                                LinphoneActivity.presenceOffline(statusImage);
                            } else {
                                LinphoneActivity.presenceOnline(statusImage);
                            }
                        }
                    }

                    // The connection event is sent only for events from the SIP side, and only
                    // while XMPP is connected.
                    if (isLinphoneEvent && ObserverService.instance != null && ObserverService.instance.isXmppConnected()) {
                        ObserverService.instance.connectionEvent(false);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // The dialer fragment gets the state after the header is repainted; updateCallType at the
        // top runs first for every refresh.
        if (DialerFragment.instance() != null) {
            DialerFragment.instance().onRegistrationStateChanged(regstate);
        }
    }

    @Override
    public void onClick(View view) {
        // The dialog opens with the live presence when XMPP is connected and has one, or with no
        // presence in offline mode; in any other case a tap does nothing.
        if (view.getId() == avatarIV.getId()) {//  presence
            try {
                ChangePresenceDialog dlg = null;
                if (App.getInstance().getObserverService() != null
                        && App.getInstance().getObserverService().isXMPPServiceBounded()
                        && App.getInstance().getObserverService().isXmppConnected()
                        && App.getInstance().getObserverService().getPresence() != null) {
                    dlg = new ChangePresenceDialog(getActivity(), App.getInstance().getObserverService().getPresence());
                    dlg.setCanceledOnTouchOutside(true);
                    dlg.setOffline(false);
                } else {
                    if (LinphonePreferences.instance().isOfflineMode()) {
                        dlg = new ChangePresenceDialog(getActivity(), null);
                        dlg.setCanceledOnTouchOutside(true);
                        dlg.setOffline(true);
                    }
                }

                if (dlg != null)
                    dlg.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPresenceChanged(Presence presence) {
        // Any presence change reruns the whole posted registration refresh rather than painting
        // the status here.
        if (LinphoneManager.isInstanciated()) {
            onRegistrationStateChangedSync();
        }
    }

    public void changeToCall() {
        changeToPage(IN_CALL_FRAGMENT_INDEX);
    }

    public void changeToDialler() {
        Log.d(TAG, "changeToDialler");
        changeToPage(DIALER_FRAGMENT_INDEX);
    }

    public void changeToFK() {
        changeToPage(FK_FRAGMENT_INDEX);
    }

    public void changeToPage(int page) {

        // Requests for a disabled function-key page or for a page that does not exist are ignored.
        // Example: with no call page the count is 2, so changeToCall asking for page 2 returns.
        if ((page == FK_FRAGMENT_INDEX && !LinphonePreferences.instance().isFunctionKeysEnabled()) || page >= fragmentContainer.getAdapter().getCount()) {
            return;
        }

        Log.d(TAG, "changeToPage pageNumber:" + page + ", fragmentContainer.getCurrentItem(): " + fragmentContainer.getCurrentItem());

        if (fragmentContainer.getCurrentItem() != page) {
            fragmentContainer.setCurrentItem(page, false);
        }
    }

    public void changePage() {
        if (!LinphonePreferences.instance().isFunctionKeysEnabled()) {
            return;
        }

        // Toggles with animation: from the dialer to the function-key page, and from the
        // function-key or call page back to the dialer.
        if (fragmentContainer.getCurrentItem() <= 0)
            fragmentContainer.setCurrentItem(FK_FRAGMENT_INDEX, true);
        else
            fragmentContainer.setCurrentItem(DIALER_FRAGMENT_INDEX, true);
    }

    public class FragmentAdapter extends FragmentPagerAdapter {
        FragmentManager mManager;

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
            mManager = fm;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            // Runs after every pager update; if the current page is the function-key page while
            // that setting is off, the pager is sent to the dialer.
            super.finishUpdate(container);

            try {
                if(fragmentContainer.getCurrentItem() == FK_FRAGMENT_INDEX &&
                        !LinphonePreferences.instance().isFunctionKeysEnabled()) {
                    Log.d(TAG, "adapter in DialerContainer finishUpdate");
                    fragmentContainer.setCurrentItem(DIALER_FRAGMENT_INDEX, false);

                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the fragment instance, so replacing the call page with a new object
            // yields a new id and tag for the fragment manager.
            return fragmentsList.get(position).hashCode();
        }

        @Override
        public int getItemPosition(Object object) {
            // Fragments removed or replaced in the list report POSITION_NONE so the pager destroys
            // them; kept ones report their current index, which may shift after a removal.
            int position = fragmentsList.indexOf(object);
            if (position == -1)
                return POSITION_NONE;
            else
                return position;
        }

        @Override
        public Fragment getItem(int position) {
            // The pager asks for an item only when the fragment manager holds no fragment tagged
            // with that position's id.
            return fragmentsList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentsList.size();
        }
    }
}
