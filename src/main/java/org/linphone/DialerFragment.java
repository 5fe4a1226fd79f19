/*
 * Runs the dialer screen. Typed text drives a delayed search of colleagues and contacts, the
 * numpad's call type item shows a stored preference, and the call item either calls or, in
 * transfer mode, transfers the current call. Text changes go to scheduleSearch, which posts search
 * after a quiet period; search fetches on a new thread and posts the result back, where searchTime
 * drops any answer that is not the newest. The static instance and transfer flag let other screens
 * reach the dialer. The presenter reports chat and colleague lookups back through the DialerView
 * methods.
 */
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.UserDetails;
import com.belribex.cti.ChatActivity;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.data.chat.IChat;
import com.belribex.cti.ui.dialer.DialerPresenter;
import com.belribex.cti.ui.dialer.DialerView;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.RegistrationState;
import org.linphone.ui.AddressText;
import org.linphone.ui.DrawNumpad;
import org.linphone.ui.FastSearchItem;
import org.linphone.ui.ListViewFastSearch;

/**
 * The dialer (layout "dialer"), page 0 of DialerContainer: the address field, the numpad with the
 * call type, call and erase items, and a live search of colleagues and PBX contacts for what is
 * typed. In transfer mode (opened from the call screen) the call item transfers the call to the
 * typed number instead of calling it.
 */
public class DialerFragment extends Fragment implements DialerView, DrawNumpad.DrawItemClickListener {
	/**
	 * Request code that ties the document picker's result to onActivityResult.
	 */
	private static final int FAX_FILE_REQUEST = 471;
	/**
	 * Quiet period after the last keystroke: typing 1, 2 and 3 within half a second runs a single
	 * search for "123".
	 */
	private static final long SEARCH_DELAY_MS = 500;

	/**
	 * Set on view creation and on resume. It is cleared on view destruction only if it still
	 * points here, so a newer fragment's reference is not wiped.
	 */
	private static DialerFragment instance;
	/**
	 * Static, so it outlives the view; resetLayout in onCreateView applies it again to the new
	 * call item.
	 */
	private static boolean isCallTransferOngoing = false;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private AddressText mAddress;
	private DrawNumpad numpad;
	private DrawNumpad.DrawItem callTypeText;
	private DrawNumpad.DrawItemCallButton callButton;
	private ListViewFastSearch searchList;
	private View progress;
	private DialerPresenter presenter;
	private Runnable searchRunnable;
	/**
	 * Start time of the newest search, or 0 after listSearchHide. A result that carries a
	 * different time is dropped.
	 */
	private long searchTime;

	public static DialerFragment instance() {
		return instance;
	}

	/** True while the dialer picks the destination of a call transfer. */
	public static boolean isIsCallTransferOngoing() {
		return isCallTransferOngoing;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		instance = this;
		View view = inflater.inflate(R.layout.dialer, container, false);
		presenter = new DialerPresenter(ColleaguesDataSource.getInstance(getContext()));
		presenter.attachView(this);

		mAddress = view.findViewById(R.id.Adress);
		progress = view.findViewById(R.id.progress);
		numpad = view.findViewById(R.id.drawNumpad);
		numpad.setMode(DrawNumpad.MODE_MAIN);
		numpad.setAddressWidget(mAddress);
		((DrawNumpad.DrawItemEraseButton) numpad.getViewById("Erase")).setAddressWidget(mAddress);
		callTypeText = numpad.getViewById("callTypeText");
		callTypeText.setOnClickListener(this);
		callButton = (DrawNumpad.DrawItemCallButton) numpad.getViewById("Call");
		callButton.setCallTypeWidget(callTypeText);

		searchList = view.findViewById(R.id.fastContactList);
		searchList.setHostFragment(this);
		searchList.setChatActionListener(new ListViewFastSearch.ChatActionListener() {
			@Override
			public void onChatClick(String extension) {
				presenter.loadColleague(extension);
			}
		});
		searchList.setTwoWaySmsActionListener(new ListViewFastSearch.SmsConversationActionListener() {
			@Override
			public void onSmsConversationClick(String phone) {
				presenter.startSmsConversation(phone);
			}
		});

		mAddress.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed, so spaces alone count as empty: they hide the list instead
				// of searching.
				scheduleSearch(s.toString().trim());
			}
		});

		// resetLayout clears the address, which fires the watcher above and hides the search list.
		updateCallType();
		resetLayout(isCallTransferOngoing);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		// Rereads the stored call type each time the screen comes back.
		updateCallType();
	}

	@Override
	public void onDestroyView() {
		// Cancels a pending delayed search and any pending re-enable of the call item.
		handler.removeCallbacksAndMessages(null);
		presenter.detachView();
		if (instance == this) instance = null;
		super.onDestroyView();
	}

	// ---- call type, registration

	/** Shows the stored call type on the numpad's call type item. */
	public void updateCallType() {
		// Returns early before onCreateView has found the item, or once the fragment is detached,
		// because getString needs a context.
		if (callTypeText == null || getContext() == null) return;
		LinphonePreferences prefs = LinphonePreferences.instance();
		String text;
		// Values 3 to 7 pick a fixed label or the stored device name. Any other value shows VoIP,
		// or the VoIP-unavailable label when the core is not registered and SIP-disable mode is
		// off.
		switch (prefs.getCallTupe()) {
			case 3: text = getString(R.string.callback); break;
			case 4: text = getString(R.string.direct_call); break;
			case 5: text = getString(R.string.fax); break;
			case 6: text = prefs.getGenerateCallTypeDeviceName(); break;
			case 7: text = getString(R.string.any); break;
			default:
				boolean registered = LinphoneManager.isInstanciated()
						&& LinphoneManager.getInstance().getCurState() == RegistrationState.Ok;
				text = getString(registered || prefs.isSipDisableMode()
						? R.string.content_description_call_type_voip : R.string.voip_uavailable);
				break;
		}
		callTypeText.setText(text);
		numpad.invalidate();
	}

	public void onRegistrationStateChanged(RegistrationState state) {
		updateCallType();
	}

	@Override
	public void onDIClickEvent(String id) {
		if ("callTypeText".equals(id)) {
			CallTypeDialog dialog = new CallTypeDialog(getContext(), CallTypeDialog.DLG_CALL_DIRECTION);
			// The call type is reread when the dialog closes, whether or not a new type was
			// chosen.
			dialog.setOnDismissListener(d -> updateCallType());
			dialog.show();
		}
	}

	@Override
	public void onDILongClickEvent(String id) {
	}

	// ---- address and live search

	private void scheduleSearch(final String query) {
		// Each change cancels the previous pending search, so only the last text waits out the
		// delay.
		if (searchRunnable != null) handler.removeCallbacks(searchRunnable);
		if (query.isEmpty()) {
			// Empty text also zeroes searchTime, so a search already running is ignored when it
			// returns.
			listSearchHide();
			return;
		}
		searchRunnable = new Runnable() {
			@Override
			public void run() {
				search(query);
			}
		};
		handler.postDelayed(searchRunnable, SEARCH_DELAY_MS);
	}

	/** Colleagues and PBX contacts matching the typed text, searched on the PBX. */
	private void search(final String query) {
		// Without a running manager and user details nothing is fetched, and the progress view is
		// left as it was.
		if (!LinphoneManager.isInstanciated() || LinphoneManager.getInstance().mDetails == null) return;
		final UserDetails details = LinphoneManager.getInstance().mDetails;
		final String host = LinphonePreferences.instance().getCurrentHost();
		final String port = LinphonePreferences.instance().getCurrentPort();
		final boolean chatEnabled = !getResources().getBoolean(R.bool.disable_chat);
		final android.content.Context context = getContext().getApplicationContext();
		final long requestTime = System.currentTimeMillis();
		// Recorded before the thread starts. The posted result compares against it to tell whether
		// a newer search or listSearchHide came in between.
		searchTime = requestTime;
		progress.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<FastSearchItem> result = new ArrayList<>();
				// One try covers both fetches: if the contact fetch throws, the colleagues already
				// added are still shown.
				try {
					result.addAll(PbxHelper.getSearchColleagues(context, host, port, details, query, chatEnabled));
					result.addAll(PbxHelper.getSearchContacts(context, host, port, details, query));
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Only the newest search is shown, and only while its text is still typed.
						if (searchTime != requestTime || mAddress == null) return;
						progress.setVisibility(View.GONE);
						// Progress hides even when the text has changed since, because this was
						// still the newest search; the list is then left untouched.
						if (!query.equals(mAddress.getText().toString().trim())) return;
						searchList.setSearchResult(result, query);
						// An empty result hides the list rather than showing it empty.
						searchList.setVisibility(result.isEmpty() ? View.GONE : View.VISIBLE);
					}
				});
			}
		}).start();
	}

	public void listSearchHide() {
		searchTime = 0;
		// searchTime is zeroed before the view check, so a late result is dropped even when there
		// is no view.
		if (searchList == null) return;
		progress.setVisibility(View.GONE);
		searchList.clear();
		searchList.setVisibility(View.GONE);
	}

	public void adressClear() {
		if (mAddress != null) mAddress.setText("");
	}

	// ---- transfer, call button

	/**
	 * Back to the plain dialer (transfer false) or into transfer mode (true): the address is
	 * cleared and the call item then transfers the current call to the typed number.
	 */
	public void resetLayout(boolean transfer) {
		// Stored before the view check, so a call made before onCreateView takes effect when the
		// view is built.
		isCallTransferOngoing = transfer;
		if (callButton == null) return;
		adressClear();
		listSearchHide();
		if (transfer) {
			callButton.setExternalClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The address is read at click time. An empty address does nothing and stays
					// in transfer mode.
					String to = mAddress.getText().toString().trim();
					if (to.isEmpty()) return;
					LinphoneUtils.tryTransfer(to);
					// Leaves transfer mode once the transfer is requested, which also clears the
					// address, then returns to the call screen if the call is still running.
					resetLayout(false);
					if (LinphoneActivity.isInstanciated()) {
						LinphoneActivity.instance().resetClassicMenuLayoutAndGoBackToCallIfStillRunning();
					}
				}
			});
		} else {
			callButton.resetClickListener();
		}
	}

	/** Keeps the call item disabled for a moment, e.g. right after a hang-up. */
	public void disableCallButtonDelay(int delayMs) {
		// Before onCreateView there is no call item, and nothing is scheduled.
		if (callButton == null) return;
		callButton.setEnabled(false);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				callButton.setEnabled(true);
			}
		}, delayMs);
	}

	// ---- fax

	/** Fax call type: picks the document to fax to the typed number. */
	public void onFaxSelected() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "image/*"});
		try {
			// A failure, such as no app handling the intent, is printed and nothing else happens.
			startActivityForResult(intent, FAX_FILE_REQUEST);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Continues only for this fragment's request, a successful pick and a document URI.
		if (requestCode != FAX_FILE_REQUEST || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
		final Uri uri = data.getData();
		// The destination is whatever is typed when the document comes back, not when the picker
		// opened.
		final String dest = mAddress.getText().toString().trim();
		final android.content.Context context = getContext().getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean sent = false;
				try {
					// Upload then send; an exception in either step counts as not sent.
					sent = PbxHelper.sendFax(PbxHelper.uploadFaxFile(context, uri), dest);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean ok = sent;
				handler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, ok ? R.string.done : R.string.error, Toast.LENGTH_SHORT).show();
						// On failure the typed number stays in the field.
						if (ok) adressClear();
					}
				});
			}
		}).start();
	}

	// ---- DialerView

	@Override
	public void showColleagueLoaded(Colleague colleague) {
		// The search is hidden and the address cleared before the chat opens, so the dialer is
		// empty on return.
		listSearchHide();
		adressClear();
		ChatActivity.start(getContext(), colleague);
	}

	@Override
	public void showNoColleagueLoaded() {
		if (getContext() != null) Toast.makeText(getContext(), R.string.no_contact, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void startChat(IChat chat) {
		listSearchHide();
		adressClear();
		ChatActivity.start(getContext(), chat);
	}

	@Override
	public void showProgress(boolean show) {
		if (progress != null) progress.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void showError(Throwable error) {
		if (getContext() != null) Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
	}
}
