/*
 * Shows function keys as a grid of colleague rows, each with a glyph or avatar and a presence LED
 * chosen by the key's group. updateList fetches the function-key map on a worker thread, then
 * posts updateAdapter to the fragment's handler, which refreshes the listener registration,
 * rebuilds FKAdapter from the map's keys and toggles the empty view. Presence reaches rows through
 * the listener callbacks, or through onNotifyPresenceReceived, which turns dialog-state notes in
 * LinphoneManager.funktionalKeyStatList into ColleaguePresence values. The static instance, set in
 * onCreateView and cleared in onDestroyView, decides whether a parsed presence updates rows now or
 * is only stored in LinphoneManager.lastPresence.
 */
package org.linphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.belribex.R;
import com.belribex.cti.App;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.data.ColleaguesListener;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti.ui.fkeys.FKeyActionSheetDialogKt;
import com.belribex.cti.util.PresenceExtKt;
import com.belribex.cti.util.UiUtilsKt;
import com.belribex.cti.util.glide.GliderExtKt;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Friend;
import org.linphone.core.PresenceModel;
import org.linphone.core.PresenceNote;
import org.linphone.oldmediastream.Log;
import org.xmlpull.v1.XmlPullParser;

public class FKFragment extends Fragment implements ColleaguesListener {
	/**
	 * Set on every onCreateView and cleared in onDestroyView only while it still points here, so a
	 * newer fragment's value survives an older one being destroyed.
	 */
	private static FKFragment instance;

	private View empty;
	private GridView list;
	/**
	 * Function keys as returned by MessagesDataSource; only the keys are used. Null until the
	 * first fetch succeeds, and written from the worker thread in updateList.
	 */
	private HashMap<Colleague, Message> recents;

	/**
	 * Bound to the thread that constructs the fragment; updateList compares this looper's thread
	 * with the caller's to decide whether to hop onto it.
	 */
	private Handler mHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		instance = this;
		View view = inflater.inflate(R.layout.fk_fragment, container, false);

		// Without the activity the bare layout is returned before list and empty are looked up, so
		// both fields stay unassigned.
		if (!LinphoneActivity.isInstanciated()) {
			return view;
		}

		list = view.findViewById(R.id.list);
		// getView returns a convertView untouched when its Integer tag equals the position, so
		// clearing the tag on recycle forces a recycled row to be rebound.
		list.setRecyclerListener(scrapView -> scrapView.setTag(null));
		empty = view.findViewById(R.id.empty);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The 340dp threshold is converted to pixels for the comparison; at density 3.0 it is 1020
		// px, so a 1080 px wide screen gets two columns and a 720 px one gets one.
		if (size.x >= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 340, this.getResources().getDisplayMetrics())) {
			list.setNumColumns(2);
		}
		else {
			list.setNumColumns(1);
		};

		if (!isRemoving()) {
			updateAdapter();
			updateList();
		}


		return view;
	}

	/**
	 * Empties the map in place and rebuilds, which shows the empty view; nothing is refetched.
	 */
	public void clear() {
		if (recents != null) {
			recents.clear();
		}
		updateAdapter();
	}

	public static FKFragment instance() {
		return instance;
	}

	/**
	 * Rebuilds the grid from the current recents map; it does not fetch, so it shows whatever
	 * updateList last stored.
	 */
	private void updateAdapter() {
		if(!LinphonePreferences.instance().isFunctionKeysEnabled()) {
			return;
		}
		// Pending dialog-state notes are applied first so lastPresence is current before rows for
		// symbol keys are bound.
		onNotifyPresenceReceived();
		try{
			// Registration is refreshed on each rebuild: a removal followed by an add, each in its
			// own try so a failure in one does not skip the other.
			ColleaguesDataSource observerCollaDs = ColleaguesDataSource.getInstance(getContext());
			if (observerCollaDs != null) observerCollaDs.removeListener(this);
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			ColleaguesDataSource observerCollaDs = ColleaguesDataSource.getInstance(getContext());
			if (observerCollaDs != null) observerCollaDs.addListener(this);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Row order follows HashMap iteration order; no sorting is applied.
		List<Colleague> resultColleague = new ArrayList<Colleague>(0);
		if (recents != null) {
			for (Colleague recentItem : recents.keySet()) {
				resultColleague.add(recentItem);
			}
		}

		// INVISIBLE rather than GONE, so the empty view keeps its place in the layout.
		if (resultColleague.isEmpty()) {
			empty.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.INVISIBLE);
		}

		try{
			// A fresh adapter over a new list each time; LinphoneActivity installs it on the grid.
			FKAdapter pa = new FKAdapter<Colleague>(getContext(), resultColleague);
			LinphoneActivity.instance().updateListAdapter(list, pa);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Two-stage refresh: the fetch runs on a worker thread and the rebuild is posted back to
	 * mHandler, since updateAdapter touches views.
	 */
	public void updateList() {
		if(!LinphonePreferences.instance().isFunctionKeysEnabled()) {
			return;
		}
		// Called from another thread, the method re-posts itself and runs again on the handler's
		// thread.
		if (mHandler.getLooper().getThread() != Thread.currentThread()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					updateList();
				}
			});
		} else {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Up to three attempts with a one-second pause after each failure; two
					// failures then a success delays the rebuild by about two seconds. If all
					// three fail, recents keeps its old value and no rebuild is posted.
					for (int i = 0; i < 3; i++) {
						try {
							recents = MessagesDataSource.getInstance().getFunctionKeys(false);
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									try {
										updateAdapter();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							break;
						} catch (Exception e) {
							e.printStackTrace();
							try {
								Thread.sleep(1000);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					}
				}
			});
			thread.start();
		}
	}

	@Override
	public void onRosterUpdated() {

	}

	@Override
	public void onPresenceChanged(Colleague colleague, ColleaguePresence presence) {
		if(colleague==null) {
			try {
				throw new Exception();
			}catch (Exception e) {
				return;
			}
		}
		if(presence!=null) {
			// Stored even if no row is visible, because getView reads lastPresence for keys that
			// show a glyph.
			LinphoneManager.lastPresence.put(colleague.getExtension(), presence);
		}
		try{
			int first = list.getFirstVisiblePosition();
			int last = list.getLastVisiblePosition();

			// Only on-screen positions are walked; the matching child view sits at index i -
			// first, since the grid only holds views for visible rows.
			for (int i = first; i <= last; i++) {
				Object obj;
				try{
					obj = list.getItemAtPosition(i);
				}catch (Exception e) {
					return;
				}
				try {
					if (obj != null && obj instanceof Colleague) {
						Colleague recentsItem = (Colleague) obj;
						if (recentsItem.getExtension().equals(colleague.getExtension())) {
							View row = list.getChildAt(i - first);
							TextView statusLed = row.findViewById(R.id.statusLed2);
							if (statusLed == null) return;

							TextView statusBackground = row.findViewById(R.id.statusBackground);
							TextView incomingArrow = row.findViewById(R.id.incoming_arrow);
							if (statusBackground == null) return;

							// The incoming-arrow view fills the first slot, so rotation, glyph,
							// colour and animation land on it, while the background view only
							// copies the LED's visibility on the next line.
							updateStatusAlt(incomingArrow, statusLed, presence, recentsItem, getContext());
							statusBackground.setVisibility(statusLed.getVisibility());

							TextView info = row.findViewById(R.id.info);
							info.setText("");
							TextView avatarSymbol = row.findViewById(R.id.avatarSymbol);
							// Status text is shown only for rows without a glyph, that is plain
							// contacts.
							if (avatarSymbol.getText().length() <= 0 && presence != null) {
								info.setText(PresenceExtKt.getDisplayStatus(presence));
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// Any failure while updating a row stops the scan of the remaining rows.
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSubscriptionsChanged(List<Colleague> subscriptions) {
	}

	@Override
	public void onAvatarChanged(Colleague colleague, android.graphics.Bitmap avatar) {
		try {
			int first = list.getFirstVisiblePosition();
			int last = list.getLastVisiblePosition();

			for (int i = first; i <= last; i++) {
				Object obj = null;
				try {
					obj= list.getItemAtPosition(i);
				}catch (Exception e) {
					Log.d("Exception in casting",e);
					return;
				}
				if (obj != null && obj instanceof Colleague) {
					Colleague recentsItem = (Colleague) obj;
					if (colleague.getExtension().equals(recentsItem.getExtension())) {
						View row = list.getChildAt(i - first);
						ImageView ivAvatar_tmp = row.findViewById(R.id.avatar_image_view);
						ivAvatar_tmp.setImageBitmap(avatar);
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Debounced refresh posted by onColleagueChanged and cancelled in onDestroyView.
	 */
	final Runnable colleagueChangedRunnable=new Runnable() {
		@Override
		public void run() {
			try {
				updateList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onColleagueChanged(List<Colleague> changedColleagues) {
		// Each non-empty change cancels the pending refresh and reschedules it 1500 ms later;
		// changes at 0, 1000 and 2000 ms yield one refresh at 3500 ms.
		if (changedColleagues != null && changedColleagues.size() > 0) {
			mHandler.removeCallbacks(colleagueChangedRunnable);
			mHandler.postDelayed(colleagueChangedRunnable, 1500);
		}
	}

	/**
	 * Backed by its own list instead of the superclass storage, which is why getItem and getCount
	 * are overridden.
	 */
	private class FKAdapter<T extends Colleague> extends ArrayAdapter<Colleague> {
		private List<Colleague> items;
		private LayoutInflater inflater;
		private ColleaguesDataSource ds;

		FKAdapter(@NonNull Context context, @NonNull List<Colleague> objects) {
			super(context, 0);
			items = objects;
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ds = App.getInstance().getObserverService().getColleaguesDataSource();
		}

		@Nullable
		@Override
		public Colleague getItem(int position) {
			return items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView != null) {
				Object tag = convertView.getTag();
				// A row whose tag already equals this position is returned as is, skipping all
				// binding below.
				if (tag instanceof Integer && position == ((Integer) tag).intValue()) {
					return convertView;
				}
			}

			Colleague item = items.get(position);
			final View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.contacts_list_entry, null);
				// Rows are 49dp tall and the avatar container is made square at that height; -1 is
				// MATCH_PARENT.
				int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 49, getResources().getDisplayMetrics());
				view.setLayoutParams(new AbsListView.LayoutParams(-1, height));
				View avContainer = view.findViewById(R.id.avatarContainer);
				avContainer.setLayoutParams(new LinearLayout.LayoutParams(height, -1));
			} else {
				view = convertView;
			}

			view.setTag(Integer.valueOf(position));

			View statusContainer = view.findViewById(R.id.statusContainer);
			ImageView avatar = (ImageView) view.findViewById(R.id.avatar_image_view);
			TextView statusLed = view.findViewById(R.id.statusLed2);
			TextView statusBackground = (TextView) view.findViewById(R.id.statusBackground);
			TextView incomingArrow = (TextView) view.findViewById(R.id.incoming_arrow);
			TextView avatarSymbol = view.findViewById(R.id.avatarSymbol);
			TextView name = view.findViewById(R.id.name);
			TextView info = view.findViewById(R.id.info);
			info.setText("");
			View textStatusContainer=view.findViewById(R.id.textStatusContainer);
			statusContainer.setVisibility(View.VISIBLE);
			// The group picks the glyph and whether the status container shows; an unrecognised
			// group gets no glyph and is treated as a contact below.
			if("DTMF".equals(item.getGroup())) {
				avatarSymbol.setText("\uf00a");
				statusContainer.setVisibility(View.GONE);
			} else if("SD".equals(item.getGroup())){
				avatarSymbol.setText("\uf00a");
				statusContainer.setVisibility(View.GONE);
			} else if("STIME".equals(item.getGroup())) {
				avatarSymbol.setText("\uf017");
			} else if("SWITCH".equals(item.getGroup())) {
				avatarSymbol.setText("\uf1de");
			} else if("3SWITCH".equals(item.getGroup())) {
				avatarSymbol.setText("\uf1de");
			} else if("TRUNK".equals(item.getGroup())) {
				avatarSymbol.setText("\uf0ec");
			} else if("QPICKUP".equals(item.getGroup())) {
				avatarSymbol.setText("\uf0c0");
			} else if("QCALL".equals(item.getGroup())) {
				avatarSymbol.setText("\uf0c0");
				statusContainer.setVisibility(View.GONE);
			} else if("GPICKUP".equals(item.getGroup())) {
				avatarSymbol.setText("\uf0c0");
				statusContainer.setVisibility(View.GONE);
			} else {
				avatarSymbol.setText("");
			}
			// In SIP-disabled mode, items that need a SIP subscription hide their status.
			if (LinphonePreferences.instance().isSipDisableMode() && item.isSipSubscriptionNeeded()) {
				statusContainer.setVisibility(View.GONE);
			}

			boolean noAvatarSymbol;
			if (avatarSymbol.getText().length() > 0) {
				avatarSymbol.setVisibility(View.VISIBLE);
				noAvatarSymbol = false;
			} else {
				avatarSymbol.setVisibility(View.INVISIBLE);
				noAvatarSymbol = true;
			}

			name.setText(item.getName());
			// Contact rows take live presence from the data source and load an avatar; glyph rows
			// use the last presence recorded from dialog notes.
			if(noAvatarSymbol) {
				if(textStatusContainer.getVisibility()!= View.VISIBLE) textStatusContainer.setVisibility(View.VISIBLE);
				ColleaguePresence colleaguePresence = ds.getColleaguePresence(item);
				updateStatusAlt(incomingArrow, statusLed, colleaguePresence , item, getContext());
				statusBackground.setVisibility(statusLed.getVisibility());
				final String contactJid = item.getExtension();
				if(colleaguePresence!=null) info.setText(PresenceExtKt.getDisplayStatus(colleaguePresence));
				GliderExtKt.loadAvatar(avatar, contactJid);
			} else {
				if(textStatusContainer.getVisibility()!= View.INVISIBLE) textStatusContainer.setVisibility(View.INVISIBLE);
				updateStatusAlt(incomingArrow, statusLed, LinphoneManager.lastPresence.get(item.getExtension()), item, getContext());
				statusBackground.setVisibility(statusLed.getVisibility());
			}

			View clickArea = view.findViewById(R.id.clickArray);

			// DTMF keys send their jid as tones; every other key opens the action sheet.
			clickArea.setOnClickListener(v -> {
				if("DTMF".equals(item.getGroup())) {
					sendDtmf(item.getJid());
				} else {
					FKeyActionSheetDialogKt.buildFKeyActionSheetDialog(FKFragment.this, item).show();
				}
			});

			return view;
		}
	}

	/**
	 * Runs on its own thread because it sleeps between tones. Nothing is sent unless the current
	 * CTI call is in StreamsRunning.
	 */
	private void sendDtmf(final String dtmf) {
		new Thread(() -> {
			try {
				Core lc = LinphoneManager.getLc();
				CTICall cticlCtiCall = LinphoneManager.getInstance().getCurrentCTICall();
				if (cticlCtiCall != null && LinphoneManager.getState(cticlCtiCall) == Call.State.StreamsRunning) {
					// Per character: local tone for 200 ms, stop it, send the digit on the call,
					// wait 200 ms; a three-digit string takes about 1.2 s.
					for (int i = 0; i < dtmf.length(); i++) {
						LinphoneManager.getInstance().playDtmf(getContext(), dtmf.charAt(i));
						Thread.sleep(200);
						lc.stopDtmf();
						cticlCtiCall.sendDtmf(dtmf.charAt(i));
						Thread.sleep(200);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		try {
			ColleaguesDataSource observerCollaDs = ColleaguesDataSource.getInstance(getContext());
			if (observerCollaDs != null) observerCollaDs.removeListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mHandler.removeCallbacks(colleagueChangedRunnable);
		if (instance == this) instance = null;
		super.onDestroyView();
	}

	public void onSipDeactivated() {
		updateAdapter();
	}

	/**
	 * Consumes queued dialog-state notifications. An entry is removed when it has no note or when
	 * its user matches a function key; entries with a note but no matching key stay for a later
	 * pass.
	 */
	public static void onNotifyPresenceReceived() {
		try {
			for (int i = 0; i< LinphoneManager.funktionalKeyStatList.size(); i++) {
				Friend friend = LinphoneManager.funktionalKeyStatList.get(i);
				if (friend != null) {
					PresenceModel presenceModel = friend.getPresenceModel();
					if (presenceModel != null) {
						PresenceNote presenceNote = presenceModel.getNote(null);
						if (presenceNote == null){
							// Decrementing i after each removal keeps the next element, which
							// shifts into slot i, from being skipped.
							LinphoneManager.funktionalKeyStatList.remove(i);
							i--;
							continue;
						}
						String stringVal = presenceNote.getContent();
						if (stringVal != null) {
							Address address = friend.getAddress();
							if (address != null) {
								String uri = address.asString();
								if (uri != null) {
									Log.i("uri: " + uri);
									String uriShort = LinphoneUtils.getUsernameFromAddress(uri);
									Colleague colleague = findColleague(uriShort);
									if(colleague != null) {
										LinphoneManager.funktionalKeyStatList.remove(i);
										i--;
										// The state is the text of the first state element in the
										// note's XML.
										String state = getValFromTag(stringVal, "state");
										int newState = -1;
										if(state != null) {
											// dialog state to presence state: terminated 0, confirmed 1, early 2 (1 for call groups)
											if (state.equals("early") && uriShort.startsWith("cg_")) {
												newState = 1;
											} else if (state.equals("early")) {
												newState = 2;
											} else if (state.equals("confirmed")) {
												newState = 1;
											} else if (state.equals("terminated")) {
												newState = 0;
											}
											// Any other state string leaves newState at -1, so
											// nothing is recorded even though the entry is already
											// removed.
											if (newState >= 0) {
												ColleaguePresence cp = new ColleaguePresence(newState);
												// With a live fragment the row is updated and
												// presence stored via onPresenceChanged; otherwise
												// it is only stored for later binding.
												if (instance != null) {
													instance.onPresenceChanged(colleague, cp);
												} else {
													LinphoneManager.lastPresence.put(colleague.getExtension(), cp);
												}
											}
										}
									}

								}
							}
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the function-key map again on every call and scans it linearly for an exact
	 * extension match; null if none matches or the fetch fails.
	 */
	private static Colleague findColleague(String exten) {
		try {
			HashMap<Colleague, Message> recents = MessagesDataSource.getInstance().getFunctionKeys(false);
			for (Colleague recentItem : recents.keySet()) {
				if(exten.equals(recentItem.getExtension())) return recentItem;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the text of the first TEXT event after the first start tag named tagVal; for a note
	 * containing a state element with text confirmed it returns confirmed. Parse errors yield
	 * whatever was found so far, or null.
	 */
	private static String getValFromTag(String xml, String tagVal) {
		String ret = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			Log.i(xml);
			boolean match = false;
			parser.setInput(new StringReader(xml));
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				switch (parser.getEventType()) {
					case XmlPullParser.START_TAG:
						if (tagVal.equals(parser.getName())) match = true;
						break;
					case XmlPullParser.TEXT:
						if (match && ret == null) ret = parser.getText();
						break;
					default:
						break;
				}
				parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}


	public static void updateStatusAlt(final TextView statusBackground, TextView statusLed, ColleaguePresence lpresence, Colleague recentsItem, Context context) {
		// Rotation, animation and visibility are reset first because rows are recycled and may
		// carry a previous ringing state.
		statusBackground.setRotation(0);
		statusBackground.clearAnimation();
		statusBackground.setVisibility(View.VISIBLE);
		// Null items and DTMF or SD keys never show a status.
		if ((recentsItem == null) || "DTMF".equals(recentsItem.getGroup()) || "SD".equals(recentsItem.getGroup())) {
			statusLed.setVisibility(View.INVISIBLE);
			statusBackground.setVisibility(View.INVISIBLE);
			return;
		}
		boolean loadLastStatus = !"DTMF".equals(recentsItem.getGroup()) && !"SD".equals(recentsItem.getGroup());
		// Function keys with no presence yet show the online LED, except the QPICKUP, PORBIT and
		// EXT groups, which fall through.
		if (recentsItem.isFK() && lpresence == null && loadLastStatus &&
				!"QPICKUP".equals(recentsItem.getGroup()) && !"PORBIT".equals(recentsItem.getGroup()) && !"EXT".equals(recentsItem.getGroup())) {
			LinphoneActivity.presenceOnline(statusLed);
			return;
		}
		statusLed.setVisibility(View.VISIBLE);
		statusBackground.setVisibility(View.VISIBLE);
		statusBackground.setText("\uf111");
		statusBackground.setTextColor(Color.WHITE);

		// When chat is offline or presence is missing, the helper is called with null, which sets
		// the offline LED and returns false, so both views are hidden.
		if (!LinphoneManager.isChatOnline || lpresence==null) {
			if (!getColleagueStatusDrawableResIdAlt(null, statusLed, statusBackground, recentsItem, context)) {
				statusLed.setVisibility(View.INVISIBLE);
				statusBackground.setVisibility(View.INVISIBLE);
			}
		}
		else if(lpresence.isTalking()) {
			statusBackground.setVisibility(View.INVISIBLE);
			LinphoneActivity.presenceTalking(statusLed);
		}
		else if(lpresence.isRinging()) {
			statusBackground.setText("\uf0d7");
			statusBackground.setRotation(45);
			statusBackground.setTextColor(Color.RED);
			LinphoneActivity.presenceIncoming(statusLed);
			Animation alphaAnimation = AnimationUtils.loadAnimation(context, R.anim.incoming);
			if(alphaAnimation!=null) statusBackground.startAnimation(alphaAnimation);
		}
		else if (!getColleagueStatusDrawableResIdAlt(lpresence, statusLed, statusBackground, recentsItem, context)) {
			statusLed.setVisibility(View.INVISIBLE);
			statusBackground.setVisibility(View.INVISIBLE);
		}


	}

	/**
	 * Sets the LED from presence state and returns false only when presence is null. State 1 is
	 * red, or the ringing arrow for QPICKUP; state 0 is online, or hidden for QPICKUP; state 2 is
	 * yellow; any other state is styled by UiUtilsKt.
	 */
	public static boolean getColleagueStatusDrawableResIdAlt(ColleaguePresence lpresence, TextView textStatusIcon, TextView statusBackground, Colleague colleague, Context context) {
		if(lpresence==null) {
			LinphoneActivity.presenceOffline(textStatusIcon);
			return false;
		}

		statusBackground.setRotation(0);
		if(lpresence.state == 1) {
			if("QPICKUP".equals(colleague.getGroup())) {
				statusBackground.setText("\uf0d7");
				statusBackground.setRotation(45);
				statusBackground.setTextColor(Color.RED);
				LinphoneActivity.presenceIncoming(textStatusIcon);
				Animation alphaAnimation = AnimationUtils.loadAnimation(context, R.anim.incoming);
				if (alphaAnimation != null) statusBackground.startAnimation(alphaAnimation);
			}
			else LinphoneActivity.presenceOnlineRed(textStatusIcon);
		}
		else if (lpresence.state == 0) {

			if(!"QPICKUP".equals(colleague.getGroup()))
				LinphoneActivity.presenceOnline(textStatusIcon);
			else {
				textStatusIcon.setVisibility(View.INVISIBLE);
				statusBackground.setVisibility(View.INVISIBLE);
			}
		}
		else if (lpresence.state == 2) {
			LinphoneActivity.presenceOnlineYellow(textStatusIcon);
		}
		else {
			UiUtilsKt.setColleagueStatusLed(lpresence, textStatusIcon);
			UiUtilsKt.setStatusLedBackgroundVisibility(lpresence, statusBackground);
		}
		return true;
	}
}
