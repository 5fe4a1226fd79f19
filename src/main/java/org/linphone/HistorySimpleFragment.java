/*
 * Shows the PBX call log in section tabs, with actions for each entry. loadHistory fetches one
 * page on a background thread whenever the screen resumes or is unhidden. It stores the page in
 * the static historyCache and calls showSection, which fills shownLogs with all entries or only
 * missed ones and toggles the three containers. Archive and delete run on background threads and,
 * when done, drop the entry from a copy of the cache before redrawing. Rows, actions and details
 * all take the other party's number from remoteNumber.
 */
package org.linphone;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.core.ContextHelper;
import com.belribex.cti.data.CallLogInfo;
import com.belribex.cti.data.HistoryContactDetails;
import com.belribex.cti.data.HistoryDownloadDetails;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti.ui.contactdetail.HistoryContactDetailsFragment;
import com.belribex.cti.ui.history.CallGroupsFragment;
import com.belribex.cti.util.PhoneUtilsKt;
import com.belribex.cti.util.UiUtilsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.linphone.core.Call;

/**
 * Call history (layout "history_simple") with four sections: all calls, missed calls, voicemail
 * (VoiceMailFragment) and call groups (CallGroupsFragment). The call log comes from the PBX. A
 * tap calls back; a long press offers call, archive and delete; the info item opens the
 * contact's call-log details, where recordings and faxes can be downloaded.
 */
public class HistorySimpleFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Only the first 100 entries, at offset 0, are fetched; older calls do not appear.
	 */
	private static final int PAGE_SIZE = 100;
	/**
	 * Order matters: showSection treats every value up to SECTION_MISSED as the call list
	 * container.
	 */
	private static final int SECTION_ALL = 0, SECTION_MISSED = 1, SECTION_VOICEMAIL = 2, SECTION_CALL_GROUPS = 3;

	private static HistorySimpleFragment instance;
	/** The last call log loaded, shown at once when the screen opens again. */
	private static List<SyntheticCallLog> historyCache = new ArrayList<>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Entries of the current section, indexed by list position. The click handlers look positions
	 * up here, so it must match what the adapter last drew.
	 */
	private final List<SyntheticCallLog> shownLogs = new ArrayList<>();
	private int section = SECTION_ALL;
	private ListView listHistory;
	private TextView noCallHistory;
	private View historyContainer, voiceMailContainer, callGroupsContainer;
	private HistoryAdapter adapter;

	public static HistorySimpleFragment instance() {
		return instance;
	}

	public static void clearHistoryCache() {
		historyCache = new ArrayList<>();
		// Redraws the empty cache when a fragment is live; without a view, showSection only
		// records the section.
		if (instance != null) instance.showSection(instance.section);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		instance = this;
		View view = inflater.inflate(R.layout.history_simple, container, false);
		listHistory = view.findViewById(R.id.list_history);
		noCallHistory = view.findViewById(R.id.text_no_call_history);
		historyContainer = view.findViewById(R.id.history_list_container);
		voiceMailContainer = view.findViewById(R.id.voice_mail_container);
		callGroupsContainer = view.findViewById(R.id.call_groups_container);
		view.findViewById(R.id.button_all_calls).setOnClickListener(this);
		view.findViewById(R.id.button_missed_calls).setOnClickListener(this);
		view.findViewById(R.id.button_voice_mail).setOnClickListener(this);
		view.findViewById(R.id.button_call_groups).setOnClickListener(this);

		adapter = new HistoryAdapter();
		listHistory.setAdapter(adapter);
		listHistory.setOnItemClickListener(this);
		listHistory.setOnItemLongClickListener(this);

		// Child fragments are added only on first creation; after recreation the child manager
		// restores them, and adding them again would stack copies.
		if (savedInstanceState == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.voice_mail_container, new VoiceMailFragment())
					.add(R.id.call_groups_container, new CallGroupsFragment())
					.commit();
		}
		// Draws the cached log at once, before the fetch on resume replaces it.
		showSection(section);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		instance = this;
		// Refetches on every resume.
		loadHistory();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// A hidden-to-shown change through a fragment transaction does not run onResume, so the
		// log is reloaded here too.
		if (!hidden) loadHistory();
	}

	@Override
	public void onDestroyView() {
		if (instance == this) instance = null;
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_all_calls) {
			showSection(SECTION_ALL);
		} else if (id == R.id.button_missed_calls) {
			showSection(SECTION_MISSED);
		} else if (id == R.id.button_voice_mail) {
			showSection(SECTION_VOICEMAIL);
		} else if (id == R.id.button_call_groups) {
			showSection(SECTION_CALL_GROUPS);
		}
	}

	public void showVoiceMail() {
		showSection(SECTION_VOICEMAIL);
	}

	private void showSection(int which) {
		section = which;
		// section is stored even without a view, so the chosen tab applies when the view is built.
		if (getView() == null) return;
		getView().findViewById(R.id.button_all_calls).setSelected(which == SECTION_ALL);
		getView().findViewById(R.id.button_missed_calls).setSelected(which == SECTION_MISSED);
		getView().findViewById(R.id.button_voice_mail).setSelected(which == SECTION_VOICEMAIL);
		getView().findViewById(R.id.button_call_groups).setSelected(which == SECTION_CALL_GROUPS);
		// All calls and missed calls share one list container; only the filter below differs.
		historyContainer.setVisibility(which <= SECTION_MISSED ? View.VISIBLE : View.GONE);
		voiceMailContainer.setVisibility(which == SECTION_VOICEMAIL ? View.VISIBLE : View.GONE);
		callGroupsContainer.setVisibility(which == SECTION_CALL_GROUPS ? View.VISIBLE : View.GONE);
		// The voicemail screen is told to refresh each time its tab is chosen.
		if (which == SECTION_VOICEMAIL) VoiceMailFragment.updateFragment();

		shownLogs.clear();
		for (SyntheticCallLog log : historyCache) {
			// Missed keeps only entries with status Missed. Every other section copies the whole
			// cache, so the voicemail and call group tabs also fill the hidden list.
			if (which != SECTION_MISSED || log.getStatus() == Call.Status.Missed) shownLogs.add(log);
		}
		adapter.notifyDataSetChanged();
		noCallHistory.setText(which == SECTION_MISSED ? R.string.no_missed_call_history : R.string.no_call_history);
		// The empty message shows only for an empty filtered list, with wording for the section.
		noCallHistory.setVisibility(shownLogs.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** Fetches the call log from the PBX, then shows it in the current section. */
	private void loadHistory() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<SyntheticCallLog> logs = null;
				try {
					// An exception or a null answer leaves the cache and screen as they were, with
					// no message.
					logs = PbxHelper.getCallLogs(PAGE_SIZE, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (logs == null) return;
				final List<SyntheticCallLog> loaded = logs;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Cache replaced and redrawn on the main thread, so the adapter does not
						// see it change during a draw.
						historyCache = loaded;
						showSection(section);
					}
				});
			}
		}).start();
	}

	/** The colleagues' presence (kept with the function keys) changed: the rows' LEDs follow. */
	public void updateFunctionKeys() {
		// Only redraws; each row reads presence anew from LinphoneManager.lastPresence.
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	private static String remoteNumber(SyntheticCallLog log) {
		// Outgoing: the called number. Any other direction: the caller.
		return log.getDir() == Call.Dir.Outgoing ? log.getDst() : log.getSrc();
	}

	private static String displayName(SyntheticCallLog log) {
		String name = log.getName();
		// A null name, an empty name or the text "null" falls back to the number.
		return name == null || name.isEmpty() || "null".equals(name) ? remoteNumber(log) : name;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SyntheticCallLog log = shownLogs.get(position);
		// A tap calls the other party at once, with the name the row shows.
		PhoneUtilsKt.call(getContext(), remoteNumber(log), displayName(log));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final SyntheticCallLog log = shownLogs.get(position);
		CallTypeDialog dialog = new CallTypeDialog(getContext(), CallTypeDialog.DLG_CALLLIST_HISTORY);
		dialog.setCallTo(remoteNumber(log));
		dialog.setContactName(displayName(log));
		dialog.setItemId(log.getLogId());
		dialog.setOnDialogClickListener(new CallTypeDialog.OnDialogClickListener() {
			@Override
			public void onCallClick(int result, String callTo) {
				// Other dialog results are ignored.
				if (result == CallTypeDialog.BUT_CALL) {
					PhoneUtilsKt.call(getContext(), remoteNumber(log), displayName(log));
				} else if (result == CallTypeDialog.BUT_ARCHIVE) {
					archive(log);
				} else if (result == CallTypeDialog.BUT_REMOVE) {
					confirmDelete(log);
				}
			}

			@Override
			public void onClickEvent(int position, int requestCode) {
			}

			@Override
			public void onSmsConversationClick(String phone) {
			}
		});
		dialog.show();
		return true;
	}

	private void archive(final SyntheticCallLog log) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The entry leaves the list once the request returns, whatever its outcome.
				PbxHelper.historyItemArchived(String.valueOf(log.getLogId()));
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeLog(log);
					}
				});
			}
		}).start();
	}

	private void confirmDelete(final SyntheticCallLog log) {
		// The dialog asks for confirmation; nothing is sent unless the answer is yes.
		NoServiceDialog dialog = new NoServiceDialog(getContext(), null, null, NoServiceDialog.MODE_REQUEST_DELETE_HIST);
		dialog.setOnDialogClickListener(new NoServiceDialog.OnDialogClickListener() {
			@Override
			public void onCallClick(int res, LinphoneManager.CallParamContainer.Address callTo) {
				if (res != NoServiceDialog.DLG_RES_YES) return;
				final Context context = getContext().getApplicationContext();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Only status 200 removes the entry. Any other status keeps it and shows
						// that deleting is not permitted.
						final int status = PbxHelper.historyItemDelete(String.valueOf(log.getLogId()));
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (status == 200) {
									removeLog(log);
								} else {
									Toast.makeText(context, R.string.call_deleting_is_not_permitted, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}).start();
			}
		});
		dialog.show();
	}

	private void removeLog(SyntheticCallLog log) {
		// The list is copied, then the copy replaces the cache, so lists handed out earlier stay
		// as they were. remove drops the first entry equal to log.
		List<SyntheticCallLog> logs = new ArrayList<>(historyCache);
		logs.remove(log);
		historyCache = logs;
		showSection(section);
	}

	/** The contact's call-log details, with the calls to and from the same number. */
	private void openDetails(SyntheticCallLog log) {
		// Gathers every cached entry with the same remote number, in cache order. Each becomes a
		// status, a formatted time and the start time in milliseconds as text.
		String number = remoteNumber(log);
		List<CallLogInfo> infos = new ArrayList<>();
		for (SyntheticCallLog l : historyCache) {
			if (!number.equals(remoteNumber(l))) continue;
			// Missed takes precedence over direction: a missed outgoing call is listed as missed.
			CallLogInfo.CallStatus status = l.getStatus() == Call.Status.Missed ? CallLogInfo.CallStatus.MISSED
					: l.getDir() == Call.Dir.Outgoing ? CallLogInfo.CallStatus.OUTGOING : CallLogInfo.CallStatus.INCOMING;
			Date date = new Date(l.getStartDate());
			infos.add(new CallLogInfo(status, DateFormat.getTimeFormat(getContext()).format(date),
					String.valueOf(l.getStartDate())));
		}
		HistoryContactDetails details = new HistoryContactDetails(number,
				log.getOrganization() == null ? "" : log.getOrganization(), infos.toArray(new CallLogInfo[0]));
		details.setDisplayName(displayName(log));
		Bundle args = new Bundle();
		args.putParcelable(HistoryContactDetailsFragment.KEY_HISTORY_CONTACT_DETAILS, details);
		args.putParcelable(HistoryContactDetailsFragment.KEY_HISTORY_DOWNLOAD_DETAILS, HistoryDownloadDetails.CREATOR.from(log, getContext()));
		LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.HISTORY_DETAIL, args);
	}

	// ---- recordings and faxes

	/** Lets the user pick one part of a recording split in several parts ({url, label} each). */
	public void showRecordsDialod(List<String[]> records) {
		CallTypeDialog dialog = new CallTypeDialog(getContext(), CallTypeDialog.DLG_AUDIO_RECORDS);
		dialog.setAudioRecordsData(records);
		dialog.setOnDialogClickListener(new CallTypeDialog.OnDialogClickListener() {
			@Override
			public void onCallClick(int result, String url) {
				// A null url means nothing was picked.
				if (url != null) startDownload(url);
			}

			@Override
			public void onClickEvent(int position, int requestCode) {
			}

			@Override
			public void onSmsConversationClick(String phone) {
			}
		});
		dialog.show();
	}

	/** Downloads a recording or fax from the PBX (with the session) and opens it. */
	public void startDownload(final String url) {
		final Context context = getContext().getApplicationContext();
		Toast.makeText(context, R.string.download, Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String path = null;
				HttpURLConnection connection = null;
				try {
					connection = PbxHelper.openPbxConnection(url);
					// Any status other than 200 leaves path null and ends in the failure message.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// The file name is the url's text after its last slash, for example
						// "a/b/c.pdf" gives "c.pdf".
						String target = PbxHelper.getFullSavePath(context, url.substring(url.lastIndexOf('/') + 1));
						try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(new File(target))) {
							// Copies in 8 KB chunks until read returns -1 at end of stream; both
							// streams close even when an error is thrown.
							byte[] buffer = new byte[8192];
							int n;
							while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
						}
						// path is set only after the copy finished, so an interrupted transfer
						// counts as failed.
						path = target;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The connection is released whether or not the download worked.
					if (connection != null) connection.disconnect();
				}
				final String downloaded = path;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (downloaded == null) {
							Toast.makeText(context, R.string.failed_no_file, Toast.LENGTH_SHORT).show();
						} else if (getActivity() != null) {
							ContextHelper.openFile(getActivity(), downloaded);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Rows for shownLogs. The item id is just the position.
	 */
	private class HistoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return shownLogs.size();
		}

		@Override
		public SyntheticCallLog getItem(int position) {
			return shownLogs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows keep their old views, so the fields below are written again for the
			// new entry.
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_cell_simple, parent, false);
			}
			final SyntheticCallLog log = getItem(position);
			TextView callStatus = view.findViewById(R.id.callStatus);
			boolean missed = log.getStatus() == Call.Status.Missed;
			// Icon-font arrows: outgoing, incoming; missed calls in red; faxes with their own glyph.
			callStatus.setText(SyntheticCallLog.TYPE_FAX.equals(log.getType()) ? "\uf1ac"
					: log.getDir() == Call.Dir.Outgoing ? "\uf062" : "\uf063");
			callStatus.setTextColor(view.getResources().getColor(missed ? R.color.red : R.color.chathams_blue));
			TextView name = view.findViewById(R.id.name);
			name.setText(displayName(log));
			name.setTextColor(view.getResources().getColor(missed ? R.color.red : R.color.text_default));
			Date date = new Date(log.getStartDate());
			((TextView) view.findViewById(R.id.date)).setText(DateFormat.getDateFormat(view.getContext()).format(date)
					+ " " + DateFormat.getTimeFormat(view.getContext()).format(date));
			((TextView) view.findViewById(R.id.duration)).setText(LinphoneUtils.secToStringTime(log.getDuration()));

			TextView statusLed = view.findViewById(R.id.statusLed);
			// The LED is shown only for numbers with a known presence; otherwise INVISIBLE hides
			// it but keeps its space.
			ColleaguePresence presence = LinphoneManager.lastPresence == null ? null : LinphoneManager.lastPresence.get(remoteNumber(log));
			if (presence != null) {
				UiUtilsKt.setColleagueStatusLed(presence, statusLed);
			} else {
				statusLed.setVisibility(View.INVISIBLE);
			}
			// The listener is replaced each time a row is bound, so it opens the entry now drawn,
			// not one the row showed before.
			view.findViewById(R.id.info).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openDetails(log);
				}
			});
			return view;
		}
	}
}
