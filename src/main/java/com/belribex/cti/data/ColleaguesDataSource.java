/*
 * Keeps a local SQLite table of colleague records and refills it from the PBX server on demand,
 * looking colleagues up by id, extension, mobile number or jid. A read returns the cached row.
 * When the row is missing or stale (by default older than a day), the lookup queues a request. A
 * 500 ms debounce timer, or a batch reaching 100 entries, sends the queue on a background thread;
 * that thread stores the results and notifies listeners on the UI thread. Blocking callers off the
 * UI thread register a single-shot entry and poll it every 100 ms for up to 45 s, until
 * fireColleagueChanged fills it in. XMPP connection, roster and presence events feed an in-memory
 * presence map keyed by extension, and listeners hear of each change; init must run first so the
 * XMPP service and listener are in place.
 */
package com.belribex.cti.data;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.text.format.DateUtils;

import com.belribex.PbxHelper;
import com.belribex.R;
import com.belribex.UserDetails;
import com.belribex.cti.App;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti.service.xmpp.SimpleConnectionListener;
import com.belribex.cti.service.xmpp.XMPPService;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneUtils;
import org.linphone.UIThreadDispatcher;
import org.linphone.oldmediastream.Log;

/**
 * This class manages colleagues. It provides methods to get all the colleagues, get a
 * single colleague by id or extension and notifies registered listeners whenever colleagues list is changed.
 */
public class ColleaguesDataSource {

    public static final String TABLE_NAME = "colleagues";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_EXTENSION = "extension";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_MOBILE_NUMBER = "mobile_number";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_GROUP = "group_name";
    public static final String COLUMN_SUBSCRIPTION = "subscription";
    public static final String COLUMN_JID = "jid";
    /**
     * A jid ending in "@" plus this domain is treated by getColleagueByJID as an SMS contact,
     * which is created locally, instead of being resolved as an extension.
     */
    public static final String SMS_USER_DOMAIN = "sms.vendor.example";

    /**
     * getColleagueFromCursor reads columns by position (0 id through 7 jid), so this order must
     * match the indexes used there.
     */
    private static final String[] COLUMNS = {
        COLUMN_ID, //0
        COLUMN_EXTENSION, //1
        COLUMN_NAME, //2
        COLUMN_GROUP,//3
        COLUMN_MOBILE_NUMBER, //4
        COLUMN_EMAIL, //5
        COLUMN_SUBSCRIPTION, //6
        COLUMN_JID //7
    };

    /**
     * The subscription column holds whole seconds: insertColleagues divides milliseconds by 1000
     * before storing, and getColleagueFromCursor multiplies by 1000 when reading.
     */
    public static final String TABLE_DLL =
            "create table " + TABLE_NAME +
                    "(" +
                    COLUMN_ID + " integer primary key, " +
                    COLUMN_EXTENSION + " text not null," +
                    COLUMN_NAME + " text not null," +
                    COLUMN_MOBILE_NUMBER + " text," +
                    COLUMN_EMAIL + " string," +
                    COLUMN_GROUP + " string not null," +
                    COLUMN_SUBSCRIPTION + " integer not null," +
                    COLUMN_JID + " string);";

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    public static ColleaguesDataSource instance;

    public static final String TAG = "ColleaguesDataSource";



    private final SQLiteDatabase database;
    private final Application context;

    /**
     * Last presence seen per extension. Access is guarded by synchronizing on the map itself, and
     * presenceChanged only fires when a new presence differs from the stored one.
     */
    private final HashMap<String, ColleaguePresence> presences = new HashMap<>();

    /**
     * addListener removes before adding, so a listener is never held twice and moves to the end of
     * the notification order.
     */
    private final List<ColleaguesListener> listeners = Collections.synchronizedList(new ArrayList<ColleaguesListener>());

    /**
     * Set in init on the calling thread's looper. If init has not run, getHandler falls back to
     * the activity's handler.
     */
    private Handler handler;
    /**
     * Slot indexes into each single-shot Object[] entry: registration time in ms, extension (null
     * for id-based entries), colleague id (0 for extension-based ones), listener (null for
     * blocking waits), and the colleague that fireColleagueChanged fills in.
     */
    private final static int INDX_SINGLE_SHOT_LISTENER_TIME = 0;
    private final static int INDX_SINGLE_SHOT_LISTENER_EXTENSION = 1;
    private final static int INDX_SINGLE_SHOT_LISTENER_COLLEAGUE_ID = 2;
    private final static int INDX_SINGLE_SHOT_LISTENER = 3;
    private final static int INDX_SINGLE_SHOT_LISTENER_COLLEAGUE = 4;

    /**
     * Copy-on-write, so blocking pollers can iterate while the UI thread adds, purges or fills
     * entries without a ConcurrentModificationException.
     */
    private final List<Object[]> singleShotListeners = new CopyOnWriteArrayList<>();

    /**
     * One pending debounce timer per queue. Each new request cancels and replaces it, so a batch
     * goes out 500 ms after the last request added to it.
     */
    private Timer getColleaguesTimer;
    private Timer getColleaguesUiIdTimer;
    private Timer getColleaguesSubscribeTimer;

    /**
     * When this many extensions or ids are pending, the batch is sent at once instead of waiting
     * for the timer.
     */
    public static final int REQUEST_COLLEAGUE_LIMIT = 100;

    /**
     * Time of the last request per extension. Entries older than 45 s are pruned on the next
     * request, so one extension is asked for at most once per 45 s window.
     */
    private final Map<String, Long> extensionsRequestingLastTimeMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Same window for subscriptions, but the subscribe timer also clears this map when it fires.
     */
    private final Map<String, Long> extensionsRequestingSubscribeLatTimeMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Same 45 s window, keyed by colleague id for the id-based queue.
     */
    private final Map<Long, Long> extensionsRequestingLatTimeMapUiId = Collections.synchronizedMap(new HashMap<>());
    /**
     * Extensions waiting for the next batch. The set is copied and cleared before sending, so
     * requests made later start a new batch.
     */
    private final Set<String> extensionsRequesting = Collections.synchronizedSet(new HashSet<>());
    private final Set<Long> extensionsRequestingUiId = Collections.synchronizedSet(new HashSet<>());
    private XMPPService xmppService = null;
    private final XmppListener xmppListener = new XmppListener();
    private final Set<String> extensionsSubscribeRequesting = Collections.synchronizedSet(new HashSet<>());

    /**
     * Synchronized so racing first calls build only one instance. The application context is kept,
     * never the caller's.
     */
    public static synchronized ColleaguesDataSource getInstance(Context context) {
        if (instance == null) {
            Log.i("new ColleaguesDataSource");
            instance = new ColleaguesDataSource((Application) context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Must be called on a thread with a Looper, because new Handler() binds to the current
     * thread's looper. Registering xmppListener is what later attaches the roster and presence
     * hooks on connect.
     */
    public void init(ObserverService observerService){
        handler = new Handler();
        xmppService = observerService.getXMPPService();
        xmppService.addSimpleConnectionListener(xmppListener);
    }

    public XMPPService getXMPPService(){
        return xmppService;
    }

    /**
     * Opens the writable database once. Every later query and insert shares this handle.
     */
    private ColleaguesDataSource(Application context) {
        DbHelper dbHelper = DbHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
        this.context = context;
    }

    /**
     * Purges entries registered more than 120 s ago. For example, an entry added at t=0 goes on
     * the first cleanup after t=120001 ms, which is well past the 45 s that a blocking wait polls.
     */
    private void clearSingleShotColleagueListener(){
        android.util.Log.i(TAG, "clearSingleShotColleagueListener");
        List<Object[]> deleteSingleShotListeners = new ArrayList<>();
        long currentTime = System.currentTimeMillis();
        for (Object[] singleShotListener :
                singleShotListeners) {
            long time = (Long) singleShotListener[INDX_SINGLE_SHOT_LISTENER_TIME];
            if (currentTime - time > 120_000){
                deleteSingleShotListeners.add(singleShotListener);
            }
        }
        singleShotListeners.removeAll(deleteSingleShotListeners);
    }

    /**
     * A null or empty extension registers nothing, but the stale-entry purge still runs first. The
     * id slot is set to 0 because matching goes by extension.
     */
    public void setSingleShotColleagueListener(String extension,SingleShotColleagueListener singleShotColleagueListener){
        android.util.Log.i(TAG, "setSingleShotColleagueListener extension: " + extension + " listener: " + singleShotColleagueListener);
        clearSingleShotColleagueListener();
        if (extension == null)
            return;
        if (extension.isEmpty())
            return;
        singleShotListeners.add(new Object[]{System.currentTimeMillis(),extension, 0, singleShotColleagueListener, null});
    }

    /**
     * The extension slot stays null, which is how fireColleagueChanged knows to match this entry
     * by id instead.
     */
    public void setSingleShotColleagueListener(long id,SingleShotColleagueListener singleShotColleagueListener){
        clearSingleShotColleagueListener();
        singleShotListeners.add(new Object[]{System.currentTimeMillis(),null, id, singleShotColleagueListener, null});
    }

    /**
     * Removes only the first entry whose extension is equal and whose listener is the same
     * instance (reference comparison). Id-based entries are skipped.
     */
    public void removeSingleShotColleagueListener(String extension , SingleShotColleagueListener listener){
        android.util.Log.i(TAG, "removeSingleShotColleagueListener extension: " + extension + " listener: " + listener);
        for (int i = 0; i < singleShotListeners.size(); i++) {
            Object[] singleShotListener = singleShotListeners.get(i);
            if (singleShotListener[INDX_SINGLE_SHOT_LISTENER_EXTENSION] == null)
                continue;
            if (singleShotListener[INDX_SINGLE_SHOT_LISTENER_EXTENSION].equals(extension)){
                if (listener == singleShotListener[INDX_SINGLE_SHOT_LISTENER]){
                    singleShotListeners.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Returns the cached row. A missing or day-old row queues an id request, but a stale row is
     * still returned at once and refreshed in the background. Only when nothing is cached and
     * waiting is allowed does it poll slot 4 of the single-shot entries for a matching id. On
     * timeout it returns null, and any exception, including an interrupted sleep, is logged and
     * yields the local value.
     */
    public Colleague getColleague(long id, boolean loadFormServerIfEmpty) {
        Colleague colleague = null;
        try {
            colleague = getColleagueLocal(id);
            if (colleague == null || System.currentTimeMillis() - colleague.getSubscription() > DateUtils.DAY_IN_MILLIS) {
                if (loadFormServerIfEmpty)
                    setSingleShotColleagueListener(id, null);
                requestColleagueUiId(id);
            }
            if (colleague == null && loadFormServerIfEmpty) {
                // Wait for 45 sec
                if (singleShotListeners.isEmpty())
                    return null;
                // 450 iterations of 100 ms each is about 45 s, the same length as the request
                // dedup window.
                for (int i = 0; i < 450; i++) {
                    Thread.sleep(100);
                    for (Object[] shot :
                            singleShotListeners) {
                        if (shot[4] != null) {
                            long colleagueIdNew = ((Colleague) shot[4]).getId();
                            if (colleagueIdNew == id)
                                return (Colleague) shot[4];
                        }
                    }
                    // removeAllColleagues clears this list, which ends any pending wait early with
                    // null.
                    if (singleShotListeners.isEmpty())
                        return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return colleague;
    }

    /**
     * Blocks for the server only when called off the UI dispatcher's looper thread; on the UI
     * thread it returns the local value immediately.
     */
    public Colleague getColleague(long id) {
        return getColleague(id,UIThreadDispatcher.getmHandler().getLooper().getThread() != Thread.currentThread());
    }

    /**
     * Runs synchronously on the calling thread, network included. Fresh cached rows come first in
     * the result, then the fetched ones, and ids the server does not return are absent. No
     * listeners are notified on this path.
     */
    public List<Colleague> getColleaguesSync(List<Long> idList) {
        List<Colleague> colleagueList = new ArrayList<>(idList.size());
        List<Long> idListRequest = new ArrayList<>(idList.size());
        for (long id :
                idList) {
            Colleague colleague = getColleagueLocal(id);
            if (colleague == null || System.currentTimeMillis() - colleague.getSubscription() > DateUtils.DAY_IN_MILLIS) {
                idListRequest.add(id);
            } else {
                colleagueList.add(colleague);
            }
        }

        if (!idListRequest.isEmpty()){
            List<Colleague> colleaguesNew = requestColleaguesByUid(idListRequest);
            colleagueList.addAll(colleaguesNew);
        }
        return colleagueList;
    }

    /**
     * Primary-key lookup; returns null when no row matches or the query fails.
     */
    public Colleague getColleagueLocal(long id) {
        Cursor cursor = database.query(TABLE_NAME, COLUMNS, COLUMN_ID + " = ?",
                new String[]{Long.toString(id)}, null, null, null);
        Colleague colleague = null;
        try {
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                colleague = getColleagueFromCursor(cursor);
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return colleague;
    }

    /**
     * Returns the first row with this extension. insertColleagues drops older rows that reuse an
     * extension under another id, so normally there is at most one.
     */
    public Colleague getColleagueLocal(String extension) {
        Cursor cursor = database.query(TABLE_NAME, COLUMNS, COLUMN_EXTENSION + " = ?",
                new String[]{extension}, null, null, null);
        Colleague colleague = null;
        try {
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                colleague = getColleagueFromCursor(cursor);
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return colleague;
    }

    /**
     * Defaults to a blocking lookup, which waits for the server only when the colleague is not
     * cached.
     */
    public Colleague getColleagueByJID(String jid) {
        return getColleagueByJID(jid,true);
    }

    /**
     * split drops trailing empty strings, so a jid made only of "@" characters (e.g. "@@") gives
     * an empty array and is rejected. Otherwise the local part is looked up as an extension, with
     * isBlockingRequest deciding whether to wait for the server.
     */
    public Colleague getColleagueByJID(String jid, boolean isBlockingRequest) {
        String[] parsJid = jid.split("@");
        if (parsJid.length < 1)
            throw new IllegalArgumentException("\"" + jid + "\"is not a valid jid.");
        if (jid.endsWith("@" + SMS_USER_DOMAIN)) { // if sms
            return getAsSMSColleague(jid);
        } else {
            return getColleague(parsJid[0],isBlockingRequest);
        }
    }

    /**
     * Finds the SMS contact by its local part, or creates and stores one. The new id is the
     * current time in ms plus the jid's digits; for example, "555@..." at t=1000 gives 1555. A jid
     * with no digits makes parseLong throw NumberFormatException, which reaches the caller.
     */
    private Colleague getAsSMSColleague(String jid){
        String[] parsJid = jid.split("@");
        Colleague colleague = getColleagueLocal(parsJid[0]);
        if (colleague == null){
            long id = System.currentTimeMillis() + Long.parseLong(jid.replaceAll("[^0-9]", ""));
            Colleague colleagueNew = new Colleague(id, parsJid[0], parsJid[0], SMS_USER_DOMAIN,
                    parsJid[0], "", 0, jid);
            insertColleagues(colleagueNew);
            return colleagueNew;
        } else {
            return colleague;
        }
    }

    /**
     * Returns early if the extension is already pending or was requested within 45 s. Otherwise it
     * records the time, adds it to the pending set and either sends now (at 100 pending) or
     * restarts the 500 ms timer. For example, "201" and "202" requested 200 ms apart go out
     * together in one batch.
     */
    private void requestColleague(String extension){
        android.util.Log.i(TAG, "requestColleague extension: " + extension);
        synchronized (extensionsRequestingLastTimeMap){
            if (extensionsRequesting.contains(extension))
                return;
            Iterator<Map.Entry<String, Long>> iter = extensionsRequestingLastTimeMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Long> entry = iter.next();
                if (System.currentTimeMillis() - entry.getValue() > 45_000)
                    iter.remove();
            }
            if (extensionsRequestingLastTimeMap.containsKey(extension))
                return;
            extensionsRequestingLastTimeMap.put(extension, System.currentTimeMillis());
            // Cancelling the old timer before adding keeps a single scheduled flush, so a steady
            // stream of requests keeps postponing the send until a 500 ms gap.
            if (getColleaguesTimer != null){
                getColleaguesTimer.cancel();
            }
            extensionsRequesting.add(extension);
            if (extensionsRequesting.size() >= REQUEST_COLLEAGUE_LIMIT){
                List<String> extensionsList = new ArrayList<>(extensionsRequesting);
                extensionsRequesting.clear();
                startRequestColleaguesExtAsync(extensionsList);
            } else {
                getColleaguesTimer = new Timer();
                getColleaguesTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The set may already be empty if a size-triggered flush or another task
                        // drained it first.
                        if (extensionsRequesting.isEmpty()) return;
                        List<String> extensionsList = new ArrayList<>(extensionsRequesting);
                        extensionsRequesting.clear();
                        startRequestColleaguesExtAsync(extensionsList);
                    }
                }, 500L);
            }
        }
    }

    /**
     * Same dedup and debounce as requestColleague, but queues colleague ids and sends them through
     * the id-based server lookup.
     */
    private void requestColleagueUiId(long id){
        synchronized (extensionsRequestingLatTimeMapUiId){
            if (extensionsRequestingUiId.contains(id))
                return;
            Iterator<Map.Entry<Long, Long>> iter = extensionsRequestingLatTimeMapUiId.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Long, Long> entry = iter.next();
                if (System.currentTimeMillis() - entry.getValue() > 45_000)
                    iter.remove();
            }
            if (extensionsRequestingLatTimeMapUiId.containsKey(id))
                return;
            extensionsRequestingLatTimeMapUiId.put(id, System.currentTimeMillis());
            if (getColleaguesUiIdTimer != null){
                getColleaguesUiIdTimer.cancel();
            }
            extensionsRequestingUiId.add(id);
            if (extensionsRequestingUiId.size() >= REQUEST_COLLEAGUE_LIMIT){
                List<Long> uidList = new ArrayList<>(extensionsRequestingUiId);
                extensionsRequestingUiId.clear();
                startRequestColleaguesUiIdAsync(uidList);
            } else {
                getColleaguesUiIdTimer = new Timer();
                getColleaguesUiIdTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (extensionsRequestingUiId.isEmpty()) return;
                        List<Long> uidList = new ArrayList<>(extensionsRequestingUiId);
                        extensionsRequestingUiId.clear();
                        startRequestColleaguesUiIdAsync(uidList);
                    }
                }, 500L);
            }
        }
    }

    /**
     * Reads host and port when the thread runs, not when the request was queued. Results are
     * stored before listeners fire, so listeners reading the table see the new rows. A null or
     * empty reply fires nothing, and blocking waiters then run until timeout.
     */
    private void startRequestColleaguesExtAsync(final List<String> extensionList){
        Thread thread = new Thread(() -> {
            try {
                String host = LinphonePreferences.instance().getCurrentHost();
                String port = LinphonePreferences.instance().getCurrentPort();
                List<Colleague> colleagues = PbxHelper.getColleagues(context, host, port,
                        extensionList, "extension");
                if (colleagues != null && !colleagues.isEmpty()) {
                    insertColleagues(colleagues);
                    fireColleagueChanged(colleagues);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    /**
     * Unlike the extension path, this fires listeners even with an empty list, since
     * requestColleaguesByUid returns an empty list rather than null on failure.
     */
    private void startRequestColleaguesUiIdAsync(final List<Long> uidList){
        Thread thread = new Thread(() -> {
            try {
                List<Colleague> colleagues = requestColleaguesByUid(uidList);
                fireColleagueChanged(colleagues);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        thread.start();
    }

    /**
     * Sends the ids as strings under the "id" key and stores whatever comes back. A null reply or
     * any exception yields an empty list, never null. It runs on the caller's thread.
     */
    private List<Colleague> requestColleaguesByUid(final List<Long> uidList) {
        try {
            String host = LinphonePreferences.instance().getCurrentHost();
            String port = LinphonePreferences.instance().getCurrentPort();
            List<String> uidListStr = new ArrayList<>();
            for (long id :
                    uidList) {
                uidListStr.add(String.valueOf(id));
            }
            List<Colleague> colleagues = PbxHelper.getColleagues(context, host, port,
                    uidListStr, "id");
            if (colleagues != null) {
                insertColleagues(colleagues);
            } else {
                colleagues = new ArrayList<>();
            }
            return colleagues;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Uses one day as the age past which a cached row counts as stale.
     */
    public Colleague getColleague(String extension, boolean loadFormServerIfEmpty) {
        return getColleague(extension,loadFormServerIfEmpty,DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Exact match on the stored mobile number; local only, with no server request.
     */
    public Colleague getColleagueByNumber(String number) {
        Cursor cursor = database.query(TABLE_NAME, COLUMNS, COLUMN_MOBILE_NUMBER + " = ?",
                new String[]{number}, null, null, null);
        Colleague colleague = null;
        try {
            cursor.moveToFirst();
            if (!cursor.isAfterLast())
                colleague = getColleagueFromCursor(cursor);
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return colleague;
    }

    /**
     * Routing: null gives null; any "+", "-" or "*" is treated as a phone number, looked up
     * locally; a "web" prefix is local only. Other rows older than timeRelevance (>=) are
     * refreshed. For example, timeRelevance 0 makes every cached row stale, so it queues a refresh
     * but still returns the cached row at once, without waiting.
     */
    public Colleague getColleague(String extension, boolean loadFormServerIfEmpty, long timeRelevance) {
        android.util.Log.i(TAG, "getColleague extension: " + extension + " isSyncMod: " + loadFormServerIfEmpty + " timeRelevance: " + timeRelevance);
        if (extension == null)
            return null;
        if (extension.contains("+") || extension.contains("-") || extension.contains("*")) {
            return getColleagueByNumber(extension);
        }
        Colleague colleague = null;
        try {
            boolean isWebColleague = extension.startsWith("web");
            colleague = getColleagueLocal(extension);
            android.util.Log.i(TAG, "getColleague local colleague: " + colleague);
            if (isWebColleague)
                return colleague;
            if (colleague == null || System.currentTimeMillis() - colleague.getSubscription() >= timeRelevance) {
                // An extension containing "_" is never requested from the server and returns null
                // even when a stale row is cached.
                if (extension.contains("_"))
                    return null;
                // The waiting entry must exist before the request is queued, or a fast reply could
                // be fired before anyone is listening for it.
                if (loadFormServerIfEmpty)
                    setSingleShotColleagueListener(extension, null);
                requestColleague(extension);
            }
            if (colleague == null && loadFormServerIfEmpty) {
                // Wait for 45 sec
                android.util.Log.i(TAG, "getColleague singleShotListeners.isEmpty(): " + singleShotListeners.isEmpty());
                if (singleShotListeners.isEmpty())
                    return null;
                // Up to about 45 s of 100 ms polls. The match is on the filled-in colleague's
                // extension, by string equality.
                for (int i = 0; i < 450; i++) {
                    Thread.sleep(100);
                    for (Object[] shot :
                            singleShotListeners) {
                        if (shot[INDX_SINGLE_SHOT_LISTENER_COLLEAGUE] != null) {
                            String extensionStr = ((Colleague) shot[INDX_SINGLE_SHOT_LISTENER_COLLEAGUE]).getExtension();
                            if (extensionStr.equals(extension))
                                return (Colleague) shot[INDX_SINGLE_SHOT_LISTENER_COLLEAGUE];
                        }
                    }
                    if (singleShotListeners.isEmpty())
                        return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return colleague;
    }

    public Maybe<Colleague> getColleagueRx(final String extension) {
        // The blocking choice in getColleague(String) is made on whichever thread subscribes. An
        // unknown colleague completes the Maybe empty.
        return Maybe.fromCallable(() -> getColleague(extension));
    }

    // Waits for the server only when called off the UI thread
    public Colleague getColleague(String extension) {
        return getColleague(extension,UIThreadDispatcher.getmHandler().getLooper().getThread() != Thread.currentThread());
    }

    /**
     * The row id is the extension's String.hashCode widened to long, so the same extension always
     * maps to the same row. An existing row is returned; otherwise, with both a nickname and a
     * jid, a row in group "Kite" is stored with the subscription in seconds, and without them the
     * method returns null.
     */
    public Colleague getColleagueKite(String extension, String NickName, String jid) {
        long id = extension.hashCode();
        String SELECT_QUERY = "SELECT * FROM " + ColleaguesDataSource.TABLE_NAME + " WHERE _id = '" + id + "'";
        Cursor cursor = database.rawQuery(SELECT_QUERY, null);
        Colleague colleague = null;
        try {
            if (cursor.moveToFirst()) { // if already exist in DB
                colleague = getColleagueFromCursor(cursor);
            } else {
                if (NickName == null || jid == null) {
                    cursor.close();
                    return null;
                }
                ContentValues values = new ContentValues();
                values.put(ColleaguesDataSource.COLUMN_ID, id);
                values.put(ColleaguesDataSource.COLUMN_EXTENSION, extension);
                values.put(ColleaguesDataSource.COLUMN_NAME, NickName);
                values.put(ColleaguesDataSource.COLUMN_GROUP, "Kite");
                values.put(ColleaguesDataSource.COLUMN_MOBILE_NUMBER, "");
                values.put(ColleaguesDataSource.COLUMN_EMAIL, "");
                values.put(ColleaguesDataSource.COLUMN_SUBSCRIPTION, System.currentTimeMillis() / 1000);
                values.put(ColleaguesDataSource.COLUMN_JID, jid);
                database.insert(ColleaguesDataSource.TABLE_NAME, null, values);

                colleague = new Colleague(id, extension, NickName, "Kite", "", "", System.currentTimeMillis(), jid);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return colleague;
    }

    //return colleagues from local DB
    public List<Colleague> getAllColleagues() {
        android.util.Log.d(TAG, "getAllColleagues from DB");
        try {
            // Rows are ordered by group and then by name. Any failure yields an empty list.
            Cursor cursor = database.query(TABLE_NAME, COLUMNS, null, null, null, null, COLUMN_GROUP + ", " + COLUMN_NAME);
            List<Colleague> colleages = new ArrayList<>(cursor.getCount());
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Colleague colleague = getColleagueFromCursor(cursor);
                colleages.add(colleague);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
            return colleages;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Forces a full roster download and scans it for the extension. Returns null when it is absent
     * or the download fails; nothing is stored in the table here.
     */
    public Colleague getColleaguesFromServer(String extension, String host, String publicIp) {
        try {
            List<Colleague> colleagues = getColleaguesFromServer(host, publicIp, true);
            for (Colleague colleague : colleagues) {
                if (colleague.getExtension().equals(extension))
                    return colleague;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Unless forced, returns the local table when the last update was less than a day ago. The
     * absolute value also covers a clock set backwards. During failover it returns an empty list
     * without any network call, and a null roster reply throws.
     */
    public List<Colleague> getColleaguesFromServer(String host, String publicIp, boolean forceReload) throws Exception {
        android.util.Log.d(TAG, "getColleaguesFromServer: isForceReload - " + forceReload);
        if (!forceReload) {
            long lastColleaguesUpdateTime = LinphonePreferences.instance().getLastColleaguesUpdateTimeMillis();
            long offlineMode = System.currentTimeMillis();
            if (Math.abs(offlineMode - lastColleaguesUpdateTime) < DateUtils.DAY_IN_MILLIS) {
                return getAllColleagues();
            }
        }
        if (LinphoneManager.isFailover) {
            return Collections.emptyList();
        }
        android.util.Log.d(TAG, "host: " + host);
        android.util.Log.d(TAG, "port: " + publicIp);

        String uid = LinphoneManager.getInstance().mDetails.getUid();
        String jid = UserDetails.getJid();
        boolean isWebRTC = jid != null;
        String contentsGroups = PbxHelper.getRosterContent(App.getInstance().getApplicationContext(), host, publicIp, isWebRTC);

        if (contentsGroups == null) {
            throw (new Exception("contentsGroups == null"));
        }
        android.util.Log.d(TAG, "getColleaguesFromServer, contentsGroups: " + contentsGroups);

        // The update time is saved before parsing, so even a reply that fails to parse suppresses
        // non-forced reloads for the next day.
        LinphonePreferences.instance().setLastColleaguesUpdateTime(System.currentTimeMillis());
        JSONObject rootObject = new JSONObject(contentsGroups);
        JSONArray colleaguesObjects;
        JSONObject result;
        result = rootObject.getJSONObject("result");
        // Accepts the list under "colleagues" or else "records"; if neither exists, the result is
        // an empty list rather than an error.
        try {
            colleaguesObjects = result.getJSONArray("colleagues");
        } catch (JSONException e) {
            try {
                colleaguesObjects = result.getJSONArray("records");
            } catch (JSONException ex) {
                return Collections.emptyList();
            }
        }

        List<Colleague> colleagues = new ArrayList<>(colleaguesObjects.length());

        for (int i = 0; i < colleaguesObjects.length(); i++) {
            JSONObject colleagueObject = colleaguesObjects.getJSONObject(i);
            long id = Long.parseLong(colleagueObject.getString("id"));
            String name = colleagueObject.getString("name");
            String extension = colleagueObject.getString("extension");
            String mobilePhone = colleagueObject.getString("mobilePhone");
            String email = colleagueObject.getString("email");
            String group = colleagueObject.getString("groupDn");
            long subscribed = System.currentTimeMillis();
            // Excludes the logged-in user. parseLong throws if the uid is null or not numeric, and
            // that exception propagates out of the method.
            if (id != Long.parseLong(uid)) {
                String jidNew;
                // Prefers the jid sent by the server and falls back to one derived from the
                // extension.
                if (colleagueObject.has("jid")) {
                    jidNew = colleagueObject.getString("jid");
                } else {
                    jidNew = UserDetails.getJidFromExtension(extension);
                }
                colleagues.add(new Colleague(id, extension, name, group, mobilePhone, email, subscribed, jidNew));
            }
        }
        return colleagues;
    }

    /**
     * Reads by position in COLUMNS and turns stored seconds back into milliseconds. A null jid
     * column is filled with one derived from the extension; an exception there is logged and
     * leaves jid null.
     */
    private Colleague getColleagueFromCursor(Cursor cursor) {
        long subscription = cursor.getInt(6) * 1000L;
        String extension = cursor.getString(1);
        String jid = null;
        try {
            jid = cursor.getString(7);
            if (jid == null) {
                jid = UserDetails.getJidFromExtension(extension);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Colleague(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4), cursor.getString(5), subscription, jid);
    }

    /**
     * Each extension goes through subscribe, so repeats are deduplicated and all are sent as one
     * batch after 500 ms.
     */
    public void updateThreadSubscribePresence() {
        try {
            List<String> presenceThreadList = PbxHelper.getSubscribeThreadPresenceList();
            android.util.Log.i("ROSTER_LOG", "updateThreadSubscribePresence: " + presenceThreadList);
            for (String subscription : presenceThreadList) {
                subscribe(subscription);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same 45 s dedup and 500 ms debounce as requestColleague, with no size limit. The timer also
     * clears the time map when it fires, so an extension can be subscribed again right after its
     * batch is sent. The roster call runs on the Timer thread.
     */
    public void subscribe(String subscriptionExt) {
        synchronized (extensionsRequestingSubscribeLatTimeMap){
            if (extensionsSubscribeRequesting.contains(subscriptionExt))
                return;
            Iterator<Map.Entry<String, Long>> iter = extensionsRequestingSubscribeLatTimeMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Long> entry = iter.next();
                if (System.currentTimeMillis() - entry.getValue() > 45_000)
                    iter.remove();
            }
            if (extensionsRequestingSubscribeLatTimeMap.containsKey(subscriptionExt))
                return;
            android.util.Log.i("ROSTER_LOG", "subscribe: " + subscriptionExt);
            extensionsRequestingSubscribeLatTimeMap.put(subscriptionExt, System.currentTimeMillis());
            if (getColleaguesSubscribeTimer != null){
                getColleaguesSubscribeTimer.cancel();
            }
            extensionsSubscribeRequesting.add(subscriptionExt);
            getColleaguesSubscribeTimer = new Timer();
            getColleaguesSubscribeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (extensionsSubscribeRequesting.isEmpty()) return;
                    List<String> exSubscription = new ArrayList<>(extensionsSubscribeRequesting);
                    extensionsSubscribeRequesting.clear();
                    extensionsRequestingSubscribeLatTimeMap.clear();
                    addToRosterWidthTelephoneNumber(exSubscription);
                }
            }, 500L);
        }
    }

    private void addToRosterWidthTelephoneNumber(List<String> subscription) {
        // Credentials come from the settings preferences, with empty strings when absent, and are
        // sent together with the current host and port.
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
        String username = prefs.getString("username", "");
        String pass = prefs.getString("password", "");
        String host = LinphonePreferences.instance().getCurrentHost();
        String port = LinphonePreferences.instance().getCurrentPort();

        PbxHelper.addToRosterWidthTelephoneNumber(username, pass, host, port, subscription);
    }

    /**
     * Clearing the single-shot list makes pending blocking lookups return null. Every row is
     * deleted through the ids read by getAllColleagues.
     */
    public void removeAllColleagues() {
        android.util.Log.i(TAG, "removeAllColleagues");
        extensionsRequesting.clear();
        extensionsRequestingLastTimeMap.clear();
        singleShotListeners.clear();
        deleteColleagues(getAllColleagues());
    }

    public void insertColleagues(Colleague colleague) {
        List<Colleague> colleagueList = new ArrayList<>();
        colleagueList.add(colleague);
        insertColleagues(colleagueList);
    }

    /**
     * Holds the database lock for the whole replace. The first pass handles an extension that now
     * belongs to a different id. For example, row (id 5, ext 201) and incoming (id 9, ext 201):
     * messages move from 5 to 9 and row 5 is deleted. Then rows with the incoming ids are deleted
     * and reinserted, giving replace semantics.
     */
    protected void insertColleagues(List<Colleague> colleagues) {
        synchronized (database) {
            for (Colleague colleagueNew :
                    colleagues) {
                try {
                    Colleague colleagueOld = getColleagueLocal(colleagueNew.getExtension());
                    if (colleagueOld != null) {
                        if (colleagueOld.getId() != colleagueNew.getId()) {
                            // When an extension now belongs to a different id, existing messages
                            // are repointed to the new colleague and the old row is dropped.
                            MessagesDataSource.getInstance().updateMessagesColleague(colleagueOld, colleagueNew);
                            deleteColleagues(Collections.singletonList(colleagueOld));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            deleteColleagues(colleagues);

            // One ContentValues is reused, which works because every key is overwritten on each
            // pass.
            ContentValues values = new ContentValues();
            for (Colleague colleague : colleagues) {
                Log.i("insertColleagues: " + colleague);
                values.put(COLUMN_ID, colleague.getId());
                values.put(COLUMN_EXTENSION, colleague.getExtension());
                values.put(COLUMN_NAME, colleague.getName());
                values.put(COLUMN_GROUP, colleague.getGroup());
                values.put(COLUMN_MOBILE_NUMBER, colleague.getMobileNumber());
                values.put(COLUMN_EMAIL, colleague.getEmail());
                // Stored as whole seconds in an int column, matching the multiply by 1000 in
                // getColleagueFromCursor.
                values.put(COLUMN_SUBSCRIPTION, (int) (colleague.getSubscription() / 1000));
                values.put(COLUMN_JID, colleague.getJid());
                database.insert(TABLE_NAME, null, values);
            }
        }
    }

    /**
     * Builds a single "DELETE ... WHERE _id in (1, 2, 3)" statement. An empty list returns without
     * touching the database.
     */
    protected void deleteColleagues(List<Colleague> colleagues) {
        if (colleagues.size() == 0)
            return;
        StringBuilder sb = new StringBuilder();
        int size = colleagues.size();
        for (int i = 0; i < size; i++) {
            Colleague colleague = colleagues.get(i);
            sb.append(colleague.getId());
            if (i != size - 1) sb.append(", ");
        }
        database.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_ID + " in (" + sb + ")");
    }

    public boolean addListener(ColleaguesListener listener) {
        listeners.remove(listener);
        return listeners.add(listener);
    }

    public boolean removeListener(ColleaguesListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Lazily falls back to the activity's handler when init has not created one.
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = LinphoneActivity.getmHandler();
        }
        return handler;
    }

    /**
     * When called off the handler's thread it re-posts itself and returns, so listeners are only
     * called on that thread. A single try surrounds the loop, so an exception from one listener
     * skips the ones after it.
     */
    protected void firePresenceChanged(final Colleague colleague, final ColleaguePresence presence) {
        try {
            if (getHandler().getLooper().getThread() != Thread.currentThread()) {
                getHandler().post(() -> firePresenceChanged(colleague, presence));
                return;
            }
            for (ColleaguesListener listener : listeners) {
                listener.onPresenceChanged(colleague, presence);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up by extension; returns null when no presence has been seen for it.
     */
    public ColleaguePresence getColleaguePresence(Colleague colleague) {
        ColleaguePresence cp = null;
        try {
            synchronized (presences) {
                if (presences.containsKey(colleague.getExtension())) {
                    cp = presences.get(colleague.getExtension());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cp;
    }

    /**
     * Resolves the sender by username from the local table. If there is no row, it creates a Kite
     * colleague for an unavailable presence with a jid, or for one carrying a nickname. If both
     * fail, it uses an id-0 placeholder. A sender with no "@" makes substring throw, and the
     * exception is logged, so that presence is dropped.
     */
    public void presenceChanged(Presence message) {
        try {
            Colleague colleague = getColleagueLocal(LinphoneUtils.getUsernameFromAddress(message.getFrom()));
            if (colleague == null) {
                String jid = message.getFrom();
                String username = (jid != null) ? jid.substring(0, (jid.indexOf("@"))) : "";
                Object nickExtension = message.getExtension("nick", "http://jabber.org/protocol/nick");
                String nickName = (nickExtension instanceof Nick) ? ((Nick) nickExtension).getName() : null;
                if (!message.isAvailable() && jid != null) {
                    colleague = getColleagueKite(username, nickName, jid);
                } else if (jid != null && nickName != null) {
                    colleague = getColleagueKite(username, nickName, jid);
                }
                if (colleague == null) {
                    colleague = new Colleague(0, username, "", "", "", "", 0, jid);
                }
            }
            synchronized (presences) {
                ColleaguePresence colleaguePresence = new ColleaguePresence(message);

                // The equals check suppresses repeats. Firing happens before the map is updated,
                // but the fire may be posted to the handler and run later.
                if (!colleaguePresence.equals(presences.get(colleague.getExtension()))) {
                    firePresenceChanged(colleague, colleaguePresence);
                    presences.put(colleague.getExtension(), colleaguePresence);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the input order and turns each address into its username part.
     */
    private Collection<String> adressToExtensions(Collection<String> adresses) {
        Collection<String> extensions = new ArrayList<>();
        for (String addres :
                adresses) {
            extensions.add(LinphoneUtils.getUsernameFromAddress(addres));
        }
        return extensions;
    }

    /**
     * Re-dispatches itself to the UI thread, purges expired single-shots, then notifies listeners
     * one by one, each in its own try. Matching single-shot entries then receive the colleague in
     * slot 4, which pollers read, and their listener is called if one is set. Entries stay
     * registered until the 120 s purge or an explicit removal.
     */
    private void fireColleagueChanged(final List<Colleague> colleagues) {
        android.util.Log.i(TAG, "fireColleagueChanged colleagues: " + colleagues);
        if (UIThreadDispatcher.getmHandler().getLooper().getThread() != Thread.currentThread()) {
            UIThreadDispatcher.dispatch(() -> fireColleagueChanged(colleagues));
            return;
        }
        clearSingleShotColleagueListener();
        for (ColleaguesListener listener : listeners) {
            try {
                listener.onColleagueChanged(colleagues);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        for (Colleague colleague : colleagues) {
            for (Object[] shot :
                    singleShotListeners) {
                try {
                    boolean matchesExtension = colleague.getExtension().equals(shot[INDX_SINGLE_SHOT_LISTENER_EXTENSION]);
                    // Listeners registered by id have no extension
                    boolean matchesId = shot[INDX_SINGLE_SHOT_LISTENER_EXTENSION] == null
                            && Long.valueOf(colleague.getId()).equals(shot[INDX_SINGLE_SHOT_LISTENER_COLLEAGUE_ID]);
                    if (matchesExtension || matchesId) {
                        shot[INDX_SINGLE_SHOT_LISTENER_COLLEAGUE] = colleague;
                        SingleShotColleagueListener listener = (SingleShotColleagueListener) shot[INDX_SINGLE_SHOT_LISTENER];
                        if (listener != null)
                            listener.colleagueChengeEvent(colleague);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the observer service is absent, unbound or disconnected, when the roster
     * is not loaded, or when it has no entry set. Otherwise it returns the username of each roster
     * entry. It uses the XMPP service stored by init.
     */
    public List<String> getRosterExtensions() {
        List<String> roster = null;
        ObserverService observerService = App.getInstance().getObserverService();
        if (observerService != null && observerService.isXMPPServiceBounded() && observerService.isXmppConnected()) {
            Roster xRoster = Roster.getInstanceFor(xmppService.getConnection());
            if (xRoster.isLoaded()) {
                Set<RosterEntry> entries = xRoster.getEntries();
                if (entries == null)
                    return null;
                roster = new ArrayList<>(entries.size());
                for (RosterEntry entry :
                        entries) {
                    roster.add(LinphoneUtils.getUsernameFromAddress(entry.getUser()));
                }
            }
        }
        return roster;
    }

    /**
     * Bridges the XMPP connection and roster callbacks into this data source's presence handling
     * and subscription preference.
     */
    private class XmppListener implements SimpleConnectionListener, RosterListener {
        /** Stock Smack's roster tells only its entries' presences: the web visitors' come from the stream. */
        private final org.jivesoftware.smack.StanzaListener visitorPresences = p -> presenceChanged((Presence) p);

        @Override
        public void onXmppConnected() {

        }

        @Override
        public void onXmppAuthenticated() {

        }

        /**
         * Connecting is handled the same as connected, so the roster and stanza listeners are
         * attached as soon as a connection object exists.
         */
        @Override
        public void onConnecting() {
            onConnected();
        }

        /**
         * Attaches the roster listener and a stream listener for presences whose sender username
         * has the Kite prefix. It then drops cached presences for extensions starting with "web",
         * so those are rebuilt from fresh stanzas.
         */
        @Override
        public void onConnected() {
            Roster xRoster = Roster.getInstanceFor(xmppService.getConnection());
            xRoster.addRosterListener(this);
            xmppService.getConnection().addAsyncStanzaListener(visitorPresences, p -> p instanceof Presence && p.getFrom() != null
                    && LinphoneUtils.getUsernameFromAddress(p.getFrom()).startsWith(Colleague.KITE_EXTENSION_PREFIX));
            synchronized (presences) {
                Iterator<Map.Entry<String, ColleaguePresence>> iter = presences.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, ColleaguePresence> entry = iter.next();
                    if (entry.getKey().startsWith("web")) {
                        iter.remove();
                    }
                }
            }
        }

        @Override
        public void onDisconnected(String cause) {

        }

        @Override
        public void entriesAdded(Collection<String> addresses) {

        }

        @Override
        public void entriesUpdated(Collection<String> addresses) {

        }

        /**
         * Removes the deleted entries' usernames from the stored "subsription" list, logging the
         * ones that were present. The preference is written back only when something was actually
         * removed.
         */
        @Override
        public void entriesDeleted(Collection<String> addresses) {
            Collection<String> extensions = adressToExtensions(addresses);
            ArrayList<String> extensionArrayList = PbxHelper.getStringArrayPref(LinphoneManager.getContext(), "subsription");
            for (String extensionRemoved : extensions) {
                if (extensionArrayList.contains(extensionRemoved))
                    android.util.Log.i("ROSTER", "User [" + extensionRemoved + "] removed from roster");
            }
            boolean removed = extensionArrayList.removeAll(extensions);
            if (removed) {
                PbxHelper.setStringArrayPref(LinphoneManager.getContext(), "subsription", extensionArrayList);

            }
        }

        /**
         * Roster presence updates take the same path as stream presences, so comparison and firing
         * are shared.
         */
        @Override
        public void presenceChanged(Presence presence) {
            ColleaguesDataSource.this.presenceChanged(presence);
        }
    }


    /**
     * Callback for a single-shot registration. fireColleagueChanged calls it on the UI thread with
     * the colleague whose extension or id matched the entry.
     */
    public interface SingleShotColleagueListener {
        void colleagueChengeEvent(Colleague colleague);
    }
}
