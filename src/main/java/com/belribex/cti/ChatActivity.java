/*
 * Runs the screen for one open chat, with a colleague or with a group. onCreate resolves the chat,
 * either from a parcelable extra or by fetching a colleague for an extension on a worker thread.
 * setupChat then wires the views, a Koin-built ChatViewModel and a ChatPresenter, loads the stored
 * messages and requests server history. Messages, history pages and delivery or read markers come
 * in through listener callbacks on any thread and are posted to the UI thread. There addMessage
 * keeps the messages list time-ordered and free of duplicates, and MessagesAdapter draws from that
 * list and readIds. The static instance and the two static collections let other code reach the
 * open screen and the per-login state.
 */
package com.belribex.cti;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.core.ContextHelper;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.ColleaguesDataSource;
import com.belribex.cti.data.Message;
import com.belribex.cti.data.MessagesDataSource;
import com.belribex.cti.data.chat.GroupChat;
import com.belribex.cti.data.chat.IChat;
import com.belribex.cti.data.source.groupchat.GroupChatsRemoteDataSource;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.ui.chat.ChatPresenter;
import com.belribex.cti.ui.chat.ChatView;
import com.belribex.cti.ui.chat.ChatViewModel;
import com.belribex.cti.ui.colleaguedetails.ColleagueDetailsActivity;
import com.belribex.cti.ui.editgroupchat.EditGroupChatActivity;
import com.belribex.cti.ui.widget.MediaChooserView;
import com.belribex.cti.util.FileUtils;
import com.belribex.cti.util.glide.GliderExtKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.processors.PublishProcessor;

import org.koin.core.parameter.ParametersHolderKt;
import org.koin.java.KoinJavaComponent;
import org.linphone.LinphoneManager;
import org.linphone.chat.common.ObserverActivity;
import org.linphone.ui.FilePreviewActivity;

/**
 * The chat screen for one chat (layout "chat"): a colleague or a group chat. It shows the stored
 * messages, asks the server for the history since the newest of them, sends text and files,
 * receives the chat's messages while open, marks them read (displayed marker) and shows delivery
 * and read state of the outgoing ones. A long press copies a message.
 */
public class ChatActivity extends ObserverActivity implements View.OnClickListener, ChatView,
		MediaChooserView.ChatUIInterface {
	/**
	 * Intent extra keys. onCreate prefers a parcelable IChat under EXTRA_CHAT and falls back to a
	 * colleague extension string.
	 */
	public static final String EXTRA_CHAT = "chat";
	public static final String EXTRA_EXTENSION = "extension";
	/**
	 * Request codes that onActivityResult tells apart: a document picked in the system picker, or
	 * a picture confirmed in the preview screen.
	 */
	private static final int FILE_REQUEST = 3101;
	private static final int MEDIA_REQUEST = 3102;
	private static final int PREVIEW_REQUEST = 3103;

	/**
	 * The screen that was last created or resumed. onDestroy clears it only while it still points
	 * to that screen, so an older screen being destroyed never unsets a newer one.
	 */
	private static ChatActivity instance;

	/**
	 * When the history of each chat (by jid) was last requested; the history exchange stores it
	 * as the chat's last sync once the answer is complete.
	 */
	public static final Map<String, Long> updateHistoryTime = new ConcurrentHashMap<>();
	/** Colleagues (by extension) subscribed to from a chat since the login. */
	public static final Set<String> addNewExt = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * Null until setupChat runs. When only an extension is given, the colleague arrives later,
	 * which is why the callbacks check this first.
	 */
	private IChat chat;
	private ChatViewModel viewModel;
	private ChatPresenter presenter;
	/**
	 * What the list shows, kept in time order by addMessage. It is changed only on the UI thread,
	 * so the adapter never sees it mid-update.
	 */
	private final List<Message> messages = new ArrayList<>();
	/**
	 * Ids that onMessageRead reported as read. For outgoing messages the adapter prefers this over
	 * the delivered flag.
	 */
	private final Set<String> readIds = new HashSet<>();
	/**
	 * Handed to the view model in setupChat. markDisplayed pushes the newest incoming message of a
	 * one-to-one chat into it.
	 */
	private final PublishProcessor<Message> displayed = PublishProcessor.create();
	private MessagesAdapter adapter;
	private ListView messagesList;
	private EditText sendEditText;
	private TextView nameView, typingView;
	private View progress;
	private MediaChooserView mediaChooser;
	/**
	 * The picture chosen in the media chooser, kept until clearCachePreview is called.
	 */
	private Drawable cachePreview;

	public static ChatActivity getInstance() {
		return instance;
	}

	public static void start(Context context, IChat chat) {
		Intent intent = new Intent(context, ChatActivity.class).putExtra(EXTRA_CHAT, chat);
		// Starting an activity from a context that is not an activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** The chat with the colleague of this extension. */
	public static void start(Context context, String extension) {
		Intent intent = new Intent(context, ChatActivity.class).putExtra(EXTRA_EXTENSION, extension);
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** Forgets the per-login chat state. */
	public static void clearCache() {
		updateHistoryTime.clear();
		addNewExt.clear();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the layout is inflated, so a lookup through getInstance during setup already
		// finds this screen.
		instance = this;
		App.getInstance().setActiveChatActivity(this);
		setContentView(R.layout.chat);
		IChat given = getIntent().getParcelableExtra(EXTRA_CHAT);
		final String extension = getIntent().getStringExtra(EXTRA_EXTENSION);
		if (given != null) {
			setupChat(given);
		} else if (extension != null) {
			// The colleague may have to be fetched from the PBX, off the main thread.
			new Thread(() -> {
				final Colleague colleague = ColleaguesDataSource.getInstance(this).getColleague(extension, true);
				runOnUiThread(() -> {
					// Applied on the UI thread. A missing colleague closes the screen, and a
					// screen that is already finishing is left alone.
					if (colleague != null && !isFinishing()) setupChat(colleague); else finish();
				});
			}).start();
		} else {
			finish();
		}
	}

	/**
	 * Called once per screen. The adapter is set before the view model observers, because those
	 * call adapter.notifyDataSetChanged.
	 */
	private void setupChat(IChat chatToShow) {
		chat = chatToShow;
		nameView = findViewById(R.id.collocutor_name_text_view);
		typingView = findViewById(R.id.typing);
		progress = findViewById(R.id.progress_history_loading);
		messagesList = findViewById(R.id.messages_list);
		sendEditText = findViewById(R.id.send_edit_text);
		mediaChooser = findViewById(R.id.media_chooser);
		mediaChooser.setChatUIInterface(this);
		adapter = new MessagesAdapter();
		messagesList.setAdapter(adapter);
		messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A list position is an index into messages, because the adapter's getItem reads
				// the same list.
				onMessageClick(messages.get(position));
			}
		});
		messagesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press copies just that one message. The presenter builds the text and
				// calls onCopiedMessagesStringGenerated, and returning true consumes the press so
				// the click handler does not also run.
				Set<Message> selected = new HashSet<>();
				selected.add(messages.get(position));
				presenter.generateCopiedMessagesString(selected);
				return true;
			}
		});
		// Every id here is routed to onClick. Each one must exist in the "chat" layout, or
		// findViewById returns null and setting the listener throws.
		for (int id : new int[]{R.id.backButton, R.id.send_button, R.id.add_file_but, R.id.media_button,
				R.id.more_image_button, R.id.chat_image, R.id.collocutor_name_text_view, R.id.menu_item_close_kite_chat}) {
			findViewById(id).setOnClickListener(this);
		}

		final IChat current = chat;
		// The factory runs only when the ViewModelProvider has no ChatViewModel stored for this
		// screen yet; Koin then builds one with the current chat as its parameter.
		viewModel = new ViewModelProvider(this, new ViewModelProvider.Factory() {
			@NonNull
			@Override
			@SuppressWarnings("unchecked")
			public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
				return (T) KoinJavaComponent.get(ChatViewModel.class, null, () -> ParametersHolderKt.parametersOf(current));
			}
		}).get(ChatViewModel.class);
		// Any change in the sender data simply redraws the whole list.
		viewModel.getMessageSenderData().observe(this, pair -> adapter.notifyDataSetChanged());
		viewModel.publishSingleChatDisplayedMessages(displayed);
		presenter = new ChatPresenter(ColleaguesDataSource.getInstance(this));
		presenter.attachView(this);

		showChat();
		// onResume loads the stored messages; a chat set up after it (a colleague fetched first) loads here.
		if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) loadMessages();
		// History is requested on every setup, whether or not stored messages exist.
		requestHistory();
		// The open room is joined as the active one, so its messages and renames arrive live.
		if (chat.isGroupChat()) GroupChatsRemoteDataSource.INSTANCE.joinRoomAsync(chat.getJid(), true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		instance = this;
		App.getInstance().setActiveChatActivity(this);
		// What was stored while the screen was behind another (its listener is off then) shows on return.
		if (chat != null) loadMessages();
	}

	@Override
	protected void onDestroy() {
		if (presenter != null) presenter.detachView();
		if (chat != null && chat.isGroupChat()) GroupChatsRemoteDataSource.INSTANCE.leaveRoomAsync(chat.getJid(), true);
		if (instance == this) {
			instance = null;
			if (App.getInstance().getActiveChatActivity() == this) App.getInstance().setActiveChatActivity(null);
		}
		super.onDestroy();
	}

	private boolean isKiteChat() {
		// Group chats return false before the cast, so only colleague chats reach it; a chat is a
		// "Kite" chat when its colleague group has exactly that name.
		return !chat.isGroupChat() && "Kite".equals(((Colleague) chat).getGroup());
	}

	private void showChat() {
		nameView.setText(chat.getName());
		ImageView avatar = findViewById(R.id.chat_image);
		if (chat.isGroupChat()) {
			avatar.setImageResource(R.drawable.group_chat_avatar);
		} else {
			Colleague colleague = (Colleague) chat;
			// The avatar is loaded by the colleague's extension; group chats show a fixed drawable
			// instead.
			GliderExtKt.loadAvatar(avatar, colleague.getExtension());
			// A colleague chatted with is subscribed to once per login, so presence follows.
			if (addNewExt.add(colleague.getExtension())) {
				// addNewExt.add returns false for an extension that is already in the set, so the
				// subscription is sent once until clearCache empties the set.
				PbxHelper.subscribeAsync(this, colleague, false);
			}
		}
		// The more button opens group editing and the close button closes a Kite chat, so each is
		// shown only for its kind of chat.
		findViewById(R.id.more_image_button).setVisibility(chat.isGroupChat() ? View.VISIBLE : View.GONE);
		findViewById(R.id.menu_item_close_kite_chat).setVisibility(isKiteChat() ? View.VISIBLE : View.GONE);
	}

	/** The stored messages not shown yet, each in time order; those shown stay as they are. */
	private void loadMessages() {
		// Captures the chat so that the worker thread reads the one this call was made for.
		final IChat current = chat;
		new Thread(() -> {
			// The database read runs off the main thread; only the merge into the list runs on the
			// UI thread.
			final List<Message> stored = MessagesDataSource.getInstance().getMessages(current);
			runOnUiThread(() -> {
				// A HashSet makes each contains check constant-time, where messages.indexOf would
				// scan the list for every stored message.
				Set<Message> shown = new HashSet<>(messages);
				for (Message m : stored) if (!shown.contains(m)) addMessage(m);
				adapter.notifyDataSetChanged();
				messagesList.setSelection(messages.size() - 1);
				// Marks the newest incoming message after the merge, so messages that arrived
				// while the screen was away count as read on return.
				markDisplayed();
			});
		}).start();
	}

	private void requestHistory() {
		// The archive from its start (deppSeconds -1): HistoryExchangeManager pages the answers; 0 would ask a single shot.
		updateHistoryTime.put(chat.getJid(), System.currentTimeMillis());
		// The progress stays visible until onHistoryComplete, onNoMoreHistory or
		// onHistoryReceivedError, or until sync runs without a reconnect.
		progress.setVisibility(View.VISIBLE);
		MessagesDataSource.getInstance().requestHistory(chat, 0, -1);
	}

	/** The XMPP connection came back (true) or was lost (false). */
	public void sync(boolean connected) {
		if (chat == null) return;
		// Only a connection that was lost asks again: a second request while the first pages would break its paging.
		boolean cameBack = connected && !findViewById(R.id.send_button).isEnabled();
		findViewById(R.id.send_button).setEnabled(connected);
		if (cameBack) {
			loadMessages();
			requestHistory();
		} else {
			progress.setVisibility(View.GONE);
		}
	}

	/** The observer service was (re)created while this screen is open. */
	public void init(ObserverService service) {
		// Posted to the UI thread because sync touches views.
		runOnUiThread(() -> sync(service.isXmppConnected()));
	}

	public void setGroupChatName(String roomJid, String name) {
		// Only the room shown on this screen is renamed, and the view is changed on the UI thread.
		if (chat != null && chat.isGroupChat() && chat.getJid().equals(roomJid)) {
			runOnUiThread(() -> nameView.setText(name));
		}
	}

	// ---- messages on screen

	private boolean belongsHere(Message m) {
		// A group message belongs when its room jid matches. A one-to-one message must have no
		// room and must match the colleague by extension or by colleague id.
		if (chat.isGroupChat()) return chat.getJid().equals(m.getGroupChatJid());
		return m.getGroupChatJid() == null
				&& (((Colleague) chat).getExtension().equals(m.getExctension()) || ((Colleague) chat).getId() == m.getColId());
	}

	/** Adds the message in time order, or replaces the one with its id. */
	private void addMessage(Message m) {
		// indexOf relies on Message.equals, and a replaced message keeps its place in the list.
		int index = messages.indexOf(m);
		if (index >= 0) {
			messages.set(index, m);
			return;
		}
		// Walks back from the end past every message strictly newer than m, so m lands after any
		// message with the same time. A null time on either side stops the walk. Example: times
		// 10, 20, 30 with m at 25: i goes from 3 to 2, and m is inserted at 2, giving 10, 20, 25,
		// 30.
		int i = messages.size();
		while (i > 0 && m.getWhen() != null && messages.get(i - 1).getWhen() != null
				&& messages.get(i - 1).getWhen().after(m.getWhen())) {
			i--;
		}
		messages.add(i, m);
	}

	/** Shows a message of this chat, e.g. a file just sent; callable from any thread. */
	public void displayMessage(final Message m) {
		// Ignored before setupChat, for instance while a colleague is still being fetched.
		if (adapter == null) return;
		runOnUiThread(() -> {
			addMessage(m);
			adapter.notifyDataSetChanged();
			messagesList.setSelection(messages.size() - 1);
		});
	}

	/** A shown message changed (a file transfer progressed or ended). */
	public void updateItem(final Message m) {
		if (adapter == null) return;
		runOnUiThread(() -> {
			// Only messages already shown are replaced. Unlike displayMessage, this never adds a
			// message.
			int index = messages.indexOf(m);
			if (index >= 0) {
				messages.set(index, m);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/** The newest incoming message is marked displayed, which marks the chat read. */
	private void markDisplayed() {
		if (messages.isEmpty()) return;
		Message latest = null;
		// Keeps the last incoming message, which is the newest one because addMessage keeps the
		// list in time order.
		for (Message m : messages) {
			if (m.getDir() == Message.Direction.INCOMING) latest = m;
		}
		if (latest == null) return;
		// Group chats report through the data source at once, while one-to-one chats go through
		// the processor handed to the view model.
		if (chat.isGroupChat()) {
			MessagesDataSource.getInstance().sendDeliveredMarkersSupport(chat, latest);
		} else {
			displayed.onNext(latest);
		}
	}

	// ---- MessageListener (registered by ObserverActivity while shown)

	@Override
	public boolean onMessageReceived(IChat from, final Message message) {
		// Messages for other chats are ignored. This check runs on the caller's thread and only
		// reads the chat and the message.
		if (chat == null || !belongsHere(message)) return false;
		runOnUiThread(() -> {
			addMessage(message);
			adapter.notifyDataSetChanged();
			messagesList.setSelection(messages.size() - 1);
			// Only incoming messages are marked. Kite chats also report the message id as
			// delivered through the view model.
			if (message.getDir() == Message.Direction.INCOMING) {
				if (isKiteChat()) viewModel.sendKiteIncomingMessageDelivered(chat, message.getId());
				markDisplayed();
			}
		});
		return false;
	}

	@Override
	public void onHistoryReceived(IChat from, final List<Message> history) {
		// History pages for other chats, matched by jid, are ignored.
		if (chat == null || from == null || !chat.getJid().equals(from.getJid())) return;
		runOnUiThread(() -> {
			// Each page goes through addMessage, so a message that is both stored and in the
			// history replaces the shown copy instead of appearing twice.
			for (Message m : history) addMessage(m);
			adapter.notifyDataSetChanged();
			messagesList.setSelection(messages.size() - 1);
			markDisplayed();
		});
	}

	@Override
	public void onHistoryReceivedError() {
		if (chat == null) return;
		runOnUiThread(() -> {
			// Each of the three ways history can end hides the progress that requestHistory
			// showed.
			progress.setVisibility(View.GONE);
			Toast.makeText(this, R.string.message_chat_history_error, Toast.LENGTH_SHORT).show();
		});
	}

	@Override
	public void onHistoryComplete(String jid, boolean isNewMessage) {
		if (chat == null) return;
		runOnUiThread(() -> progress.setVisibility(View.GONE));
	}

	@Override
	public void onNoMoreHistory(String jid) {
		if (chat == null) return;
		runOnUiThread(() -> progress.setVisibility(View.GONE));
	}

	@Override
	public void onMessageDelivered(final String id) {
		runOnUiThread(() -> {
			// Every shown message with that id gets the flag; the tick appears when the adapter
			// redraws.
			for (Message m : messages) {
				if (m.getId().equals(id)) m.setReceived(true);
			}
			if (adapter != null) adapter.notifyDataSetChanged();
		});
	}

	@Override
	public void onMessageRead(final String id) {
		// The base class handles the marker first; the id is then recorded for the "seen" text.
		super.onMessageRead(id);
		runOnUiThread(() -> {
			readIds.add(id);
			if (adapter != null) adapter.notifyDataSetChanged();
		});
	}

	// ---- ChatView

	@Override
	public void showTypingColleagueName(@NonNull String name, @NonNull String extension) {
		// The typing line shows the colleague's name followed by the typing string.
		typingView.setText(name + " " + getString(R.string.typing));
		typingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCopiedMessagesStringGenerated(@NonNull String copiedText) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// With no clipboard service nothing is copied, but the toast is still shown. The chat name
		// becomes the clip label.
		if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(chat.getName(), copiedText));
		Toast.makeText(this, R.string.message_copied, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showError(@NonNull Throwable error) {
	}

	@Override
	public void showProgress(boolean show) {
	}

	// ---- sending

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.backButton) {
			finish();
		} else if (id == R.id.send_button) {
			// The text is trimmed, so whitespace alone is never sent. sendMessage returns the
			// message, which is shown at once, and the field is cleared after it.
			String text = sendEditText.getText().toString().trim();
			if (TextUtils.isEmpty(text)) return;
			displayMessage(viewModel.sendMessage(text));
			sendEditText.setText("");
		} else if (id == R.id.add_file_but) {
			// Accepts any MIME type, limited to openable documents; the chosen URI comes back
			// under FILE_REQUEST.
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
			startActivityForResult(intent, FILE_REQUEST);
		} else if (id == R.id.media_button) {
			// The chooser is filled with the device's image paths, and a choice comes back through
			// onSelected.
			mediaChooser.show(FileUtils.getAllShownImagesPath(this));
		} else if (id == R.id.more_image_button && chat instanceof GroupChat) {
			EditGroupChatActivity.start(this, (GroupChat) chat);
		} else if ((id == R.id.chat_image || id == R.id.collocutor_name_text_view) && !chat.isGroupChat()) {
			// Colleague details open only for one-to-one chats.
			ColleagueDetailsActivity.Companion.start(this, chat);
		} else if (id == R.id.menu_item_close_kite_chat && LinphoneManager.isInstanciated()) {
			// Runs only when the LinphoneManager exists, and passes the user's own extension; the
			// screen then closes.
			viewModel.closeKiteChat(LinphoneManager.getInstance().mDetails.getExtension());
			finish();
		}
	}

	/** A picture chosen in the media chooser is shown for confirmation before it is sent. */
	@Override
	public void onSelected(String path) {
		mediaChooser.dismiss();
		cachePreview = Drawable.createFromPath(path);
		// The confirmed picture comes back through onActivityResult under PREVIEW_REQUEST.
		startActivityForResult(FilePreviewActivity.getStartIntent(this, path), PREVIEW_REQUEST);
	}

	@Override
	public Context getChatUI() {
		return this;
	}

	public Drawable getCachePreview() {
		return cachePreview;
	}

	public void clearCachePreview() {
		cachePreview = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results, and results without data, are dropped.
		if (resultCode != RESULT_OK || data == null) return;
		String picked = null;
		if (requestCode == FILE_REQUEST && data.getData() != null) {
			picked = data.getData().toString();
		} else if (requestCode == PREVIEW_REQUEST) {
			picked = data.getStringExtra(FilePreviewActivity.FILE_PREVIEW_PATH);
			if (picked != null && !picked.contains("://")) picked = Uri.fromFile(new java.io.File(picked)).toString();
		}
		if (picked != null) PbxHelper.sendFile(chat, picked, this);
	}

	@Override
	public void onBackPressed() {
		// Back first closes a visible media chooser and only then leaves the screen.
		if (mediaChooser != null && mediaChooser.getVisibility() == View.VISIBLE) {
			mediaChooser.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	/** A file message opens its file once downloaded, else starts the download. */
	private void onMessageClick(Message m) {
		if (!m.isFile()) return;
		String path = m.getFileSavePath();
		// A path counts as local when it is a URI or an existing file. Without one, a download
		// starts if the message has both a URL and a file name, and with neither nothing happens.
		if (path != null && !path.isEmpty() && (path.contains("://") || new java.io.File(path).exists())) {
			ContextHelper.openFile(this, path);
		} else if (m.getUrl() != null && !m.getUrl().isEmpty() && m.getFileNname() != null) {
			String target = PbxHelper.getFullSavePath(this, m.getFileNname());
			PbxHelper.startDownloadTransferFile(this, target, m.getUrl(), null, m, MessagesDataSource.getInstance(), null, null);
			Toast.makeText(this, R.string.download, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads messages and readIds directly; an item's id is its position.
	 */
	private class MessagesAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Message getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// The two view types keep recycled incoming rows apart from outgoing rows. getView
			// relies on this when it picks the layout only for a new view.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).getDir() == Message.Direction.INCOMING ? 0 : 1;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Message m = getItem(position);
			boolean incoming = m.getDir() == Message.Direction.INCOMING;
			if (view == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(
						incoming ? R.layout.chat_message_incoming : R.layout.chat_message_outgoing, parent, false);
			}
			// Both branches set every field, so a recycled row keeps nothing from the message it
			// showed before.
			TextView body = view.findViewById(R.id.body);
			View fileContainer = view.findViewById(R.id.layout_file_container);
			if (m.isFile()) {
				body.setVisibility(View.GONE);
				fileContainer.setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.txt_file_name)).setText(m.getFileNname());
				((TextView) view.findViewById(R.id.txt_file_size)).setText(m.getSize());
			} else {
				body.setVisibility(View.VISIBLE);
				fileContainer.setVisibility(View.GONE);
				// The body is passed through moduleChatFileLinkToStr and then rendered as HTML.
				body.setText(android.text.Html.fromHtml(Message.moduleChatFileLinkToStr(m.getBody())));
			}
			Date when = m.getWhen();
			((TextView) view.findViewById(R.id.time)).setText(when == null ? ""
					: DateFormat.getDateFormat(view.getContext()).format(when) + " " + DateFormat.getTimeFormat(view.getContext()).format(when));
			if (incoming) {
				TextView sender = view.findViewById(R.id.name);
				// The sender name is shown only in group chats, through the view model's colleague
				// lookup. It is hidden otherwise, or when no colleague is found.
				Colleague colleague = chat.isGroupChat() ? viewModel.getOrLoadColleague(m) : null;
				sender.setVisibility(colleague != null ? View.VISIBLE : View.GONE);
				if (colleague != null) sender.setText(colleague.getName());
			} else {
				TextView seen = view.findViewById(R.id.txtMessageSeen);
				// An outgoing message shows the seen text when its id is in readIds, otherwise a
				// check mark once it is delivered, otherwise nothing.
				seen.setText(readIds.contains(m.getId()) ? getString(R.string.text_message_seen) : m.isReceived() ? "\u2713" : "");
			}
			return view;
		}
	}
}
