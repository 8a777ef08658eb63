/*
 * Serves one IPC pair on the server side: incoming messages are either internal control strings or
 * bundles tagged with an integer "class" that are routed to registered receivers, and outgoing
 * messages go through the shared MessengerServer with an increasing track id. After a client
 * connects, a background thread pings it every second, and a failed ping or a client state report
 * feeds checkActivityStatusChange. That method runs on the main thread, folds fine state codes
 * into active, paused or destroyed, notifies every receiver of rough changes and decides whether a
 * destruction counts as a crash. Start, end and crash events go to UserLogProxy, while
 * SharedPreferences keeps Start and LastAlived entries per content and version so
 * reportAllNoEndedLog can later report sessions that never logged an end.
 */
package com.seldanix.service_server_core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import cn.seldanix.process_utils.CurrentAppVersion;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.chromium.content.browser.service_public.ConstGlobal;
import org.chromium.userlog.UserLog;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listener so that MessengerServer hands it the messages for the pair id it
 * registers under in the constructor.
 */
public class MessengerServerBase implements MessengerServer.MessageListener {
    private static final String TAG = "MessengerServerBase";
    /**
     * Start, end and living-time logging runs only when the revision parsed from mApkVersionName
     * is below this value or equals CONST_NO_LOG_LIVETV_VERSION.
     */
    private static int CONST_NO_LOG_VERSION = 4903;
    private static int CONST_NO_LOG_LIVETV_VERSION = 9999;
    /**
     * Shared by every instance and by the static reporter; keys have the form
     * "Start||main||content||version" or "LastAlived||main||content||version".
     */
    private static String PREFS_FILE = "seldanix_service_sdk_start_log";
    private String mApkVersionName;

    public static final int CMD_ID_invalid = -1;

    /**
     * A receiver gets the server through SetMessengerServer (null when it is replaced), gets
     * class-tagged bundles whose return value becomes the reply of onIpcMessage, and hears every
     * rough state change.
     */
    public interface AsyncIpcMessageReceiver {
        public void SetMessengerServer(MessengerServerBase server);

        public Bundle OnControlMessage(Bundle ipc_obj);

        public void OnLinkedActivityStatusChange(int old_rough_state, int new_rough_state);
    }

    private Context mContext;
    private MessengerServer mMessengerServer;
    /**
     * Incremented before each send, so the first message carries track id 1.
     */
    private int mTrackId;
    private String mIpcPairId;
    /**
     * Keyed by the "class" int of incoming bundles; holds at most one receiver per id.
     */
    private SparseArray<AsyncIpcMessageReceiver> mMessageReceivers;

    private ReceiverDispatcherServerSite mReceiverDispatcherServerSite;
    private DownloaderServerSite mDownloaderServerSite;
    private SettingsServerSite mSettingsServerSite;

    /**
     * Field initializers declared further down, such as the main-thread handler,
     * mContentStartTimeStamp = -1 and mCrashPrevStates = "", run before this body.
     */
    public MessengerServerBase(Context ctx, MessengerServer ms, String content_id, String main_content_id,
            String ipc_pair_id) {
        mApkVersionName = "0.0.0.0";
        mTrackId = 0;
        mMessageReceivers = new SparseArray<AsyncIpcMessageReceiver>();
        mReceiverDispatcherServerSite = null;
        mDownloaderServerSite = null;
        mSettingsServerSite = null;
        Log.i(TAG, "MessengerServerBase(): content_id=" + content_id + " ipc_pair_id=" + ipc_pair_id);
        mContext = ctx;
        mMessengerServer = ms;
        mIpcPairId = ipc_pair_id;
        mContentId = content_id;
        mMainContentId = main_content_id;
        // From here MessengerServer can deliver messages for mIpcPairId to this object.
        mMessengerServer.RegisterListener(mIpcPairId, this);
        mSaveLogPrefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (mSaveLogPrefs == null) {
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0f, "EMPTY", "EMPTY",
                    "{\"ERROR\":\"SaveLogPerfs is null\"}", true);
            Log.e(TAG, "MessengerServerBase(): load prefs file failed");
        }
        mLogStartTag = "Start||" + mMainContentId + "||" + mContentId + "||";
        mLogLastAlivedTag = "LastAlived||" + mMainContentId + "||" + mContentId + "||";

        if (CastLinkerSocketReceiver.getInstance() != null) {
            mReceiverDispatcherServerSite = new ReceiverDispatcherServerSite(ctx,
                    CastLinkerSocketReceiver.getInstance());
        }
        else {
            Log.e(TAG, "MessengerServerBase(): initial ReceiverDispatcherServerSite failed");
        }
        mDownloaderServerSite = new DownloaderServerSite(ctx, content_id, ms.GetBackgroundDownloadManager());
        mSettingsServerSite = new SettingsServerSite(ctx);
        // If the dispatcher could not be built, registering null only clears slot 72 and leaves it
        // without a receiver. Each call also invokes setMessengerServerImpl, so a subclass
        // override runs before the subclass's own constructor body.
        RegisterMessageReceiver(72, mReceiverDispatcherServerSite);
        RegisterMessageReceiver(63, ActivityLifeStatusReceiverPin.getInstance().createReceiver(
                mContentId, this));
        RegisterMessageReceiver(82, mDownloaderServerSite);
        RegisterMessageReceiver(92, mSettingsServerSite);
    }

    /**
     * Only stops the ping thread; the recorded activity state is left as it is.
     */
    public void onClientManualDisable() {
        Log.i(TAG, "onClientManualDisable(): enter");
        stopActivityMonitor();
    }

    public void setApkVersionName(String apk_ver_name) {
        mApkVersionName = apk_ver_name;
    }

    /**
     * Static, so it can run before any instance exists; it pairs each Start entry with its
     * LastAlived entry and reports the session as an unexpected end.
     */
    public static void reportAllNoEndedLog(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            Map<String, ?> records = prefs.getAll();
            for (String records_name: records.keySet()) {
                // Only keys that begin with "Start||" drive the scan; LastAlived keys are looked
                // up from them.
                if (records_name.indexOf("Start||") != 0) {
                    continue;
                }
                String content_last_alive_token = "LastAlived||" + records_name.substring("Start||".length());
                if (records.containsKey(content_last_alive_token)) {
                    String[] log_name_parts = content_last_alive_token.split("\\|\\|");
                    if (log_name_parts.length == 4) {
                        String debug_info_string;
                        try {
                            JSONObject debug_info = new JSONObject();
                            debug_info.put("Action", UserLog.USER_ACTION_TV_SERVICE_CLIENT_END);
                            debug_info.put("unexpectedEnd", true);
                            debug_info.put("MainContent", log_name_parts[1]);
                            debug_info.put("Content", log_name_parts[2]);
                            debug_info.put("Ver", log_name_parts[3]);
                            debug_info.put("PID", android.os.Process.myPid());
                            debug_info_string = debug_info.toString();
                        }
                        catch (JSONException e) {
                            Log.e(TAG, "packDebugInfo(): JSON error");
                            debug_info_string = "{}";
                        }

                        Log.i(TAG, "reportAllNoEndedLog(): report mainContent=" + log_name_parts[1] + " time_elapsed(ms)="
                                + prefs.getLong(content_last_alive_token, 0));
                        // The stored value is elapsed milliseconds, so 125400 is reported as 125
                        // after integer division.
                        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END,
                                prefs.getLong(content_last_alive_token, 0) / 1000, log_name_parts[3], log_name_parts[2],
                                log_name_parts[1], true);
                        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0f, "EMPTY", "EMPTY",
                                debug_info_string, true);
                    }
                    else {
                        Log.e(TAG, "reportAllNoEndedLog(): parts mismatch");
                        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0f, "EMPTY", "EMPTY",
                                "{\"ERROR\":\"reportAllNoEndedLog(): parts mismatch\"}", true);
                    }
                }
            }
            // Clears every entry, including unpaired Start entries, so each stored session is
            // reported at most once.
            prefs.edit().clear().commit();
        }
        else {
            Log.e(TAG, "reportAllNoEndedLog(): perfs is null, and failed to created");
        }
    }

    /**
     * Returns the receiver's reply bundle, or null for internal messages and for class ids with no
     * receiver.
     */
    public Bundle onIpcMessage(Bundle ipc_obj) {
        Bundle bundle = null;
        boolean is_internal = ipc_obj.getBoolean("internalMsg", false);
        if (is_internal) {
            String internal_msg = ipc_obj.getString("cmd_str");
            handleInternalMessage(internal_msg);
        }
        else {
            // Bundle.getInt yields 0 when "class" is absent, so such messages go to a receiver
            // registered under 0, if any.
            int class_id = ipc_obj.getInt("class");
            if (mMessageReceivers.get(class_id) != null) {
                bundle = mMessageReceivers.get(class_id).OnControlMessage(ipc_obj);
            }
        }
        return bundle;
    }

    public void onIpcMessageReply(int async_msg_track_id, Bundle ipc_reply_obj) {
        String msg = ConstGlobal.SimpleUnpackString(ipc_reply_obj);
        Log.i(TAG, " Get track_id=" + async_msg_track_id + " msg=" + msg);
    }

    /**
     * Asks the client for its current state (the answer comes back as "getActStateResult") and
     * starts a new ping thread; starting one bumps the token, which ends any earlier thread.
     */
    public void onClientConnected() {
        Bundle query_msg = BuildIpcInternalBundle("getActState");
        SendIpcMessage(query_msg);
        startActivityMonitor();
    }

    /**
     * A replaced receiver is detached with SetMessengerServer(null) before removal; passing null
     * therefore just unregisters the class id.
     */
    public void RegisterMessageReceiver(int class_id, AsyncIpcMessageReceiver message_receiver) {
        AsyncIpcMessageReceiver old_one = mMessageReceivers.get(class_id);
        if (old_one != null) {
            old_one.SetMessengerServer(null);
            mMessageReceivers.remove(class_id);
        }
        if (message_receiver != null) {
            setMessengerServerImpl(message_receiver);
            mMessageReceivers.put(class_id, message_receiver);
        }
    }

    public boolean SendIpcMessage(Bundle ipc_obj) {
        ++mTrackId;
        return mMessengerServer.SendIpcMessage(mIpcPairId, mTrackId, ipc_obj);
    }

    public int GetLinkedActivityStatus() {
        return mClientActivityRoughState;
    }

    public boolean isLinkedActivityCrashed() {
        return mIsClientActivityCrashed;
    }

    /**
     * Internal bundles are recognised in onIpcMessage by the "internalMsg" flag and dispatched on
     * the "cmd_str" prefix.
     */
    public static Bundle BuildIpcInternalBundle(String cmd_str) {
        Bundle ipc_obj = new Bundle();
        ipc_obj.putBoolean("internalMsg", true);
        ipc_obj.putString("cmd_str", cmd_str);
        return ipc_obj;
    }

    /**
     * "cmd" is left out when cmd_id is CMD_ID_invalid and "params" when params is null, so
     * buildIpcBundle(82, -1, null) holds only class 82.
     */
    public static Bundle buildIpcBundle(int target_class_id, int cmd_id, Bundle params) {
        Bundle ipc_obj = new Bundle();
        ipc_obj.putInt("class", target_class_id);
        if (cmd_id != CMD_ID_invalid) {
            ipc_obj.putInt("cmd", cmd_id);
        }
        if (params != null) {
            ipc_obj.putBundle("params", params);
        }
        return ipc_obj;
    }

    public String getIpcPairId() {
        return mIpcPairId;
    }

    /**
     * The base version only logs; an override is what receives each receiver as it is registered.
     */
    protected void setMessengerServerImpl(AsyncIpcMessageReceiver message_receiver) {
        Log.e(TAG, "setMessengerServerImpl() need to be override");
    }

    public static final int ACTIVITY_active = 10;
    public static final int ACTIVITY_paused = 11;
    public static final int ACTIVITY_destroyed = 12;
    /**
     * Each start or stop increments this; a ping thread keeps running only while the value equals
     * the one it captured at start.
     */
    private final AtomicInteger mActivityMonitorToken = new AtomicInteger();
    public boolean mIsClientActivityCrashed;
    public boolean mUnderQuickShutdown;
    /**
     * Last fine-grained state code. It starts at 6, so a status 7 is not treated as a crash until
     * a code below 4 has been seen.
     */
    public int mClientActivityState = 6;
    /**
     * Rough state shown to receivers; it starts as destroyed, so the first active report counts as
     * a change.
     */
    public int mClientActivityRoughState = ACTIVITY_destroyed;

    /**
     * -1 means no start time is known; every duration computation requires a value above 0.
     */
    private long mContentStartTimeStamp = -1;
    /**
     * History of state letters and source marks, appended on each report and wrapped with a reset
     * count on each destruction.
     */
    private String mCrashPrevStates = "";
    private int mContentResetTimes;
    private long mDurationWhenCrash;
    /**
     * Counts crashes seen while no start log exists; nothing in this class resets it.
     */
    private long mShortRepeatCrashTime;
    private String mContentId;
    private String mMainContentId;
    private long mActivityStartTime;
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private SharedPreferences mSaveLogPrefs;
    private String mLogStartTag;
    private String mLogLastAlivedTag;

    private void startActivityMonitor() {
        final int current_token = mActivityMonitorToken.incrementAndGet();
        new Thread(new Runnable() {
            public void run() {
                int sleep_cnt = 0;
                // stopActivityMonitor or another start changes the token, so the loop exits after
                // at most one more ping and sleep.
                while (current_token == mActivityMonitorToken.get()) {
                    Bundle ping_msg = BuildIpcInternalBundle("ping");
                    // sleep_cnt goes 1..19 then 0, so the first living-time save happens on the
                    // 20th iteration.
                    sleep_cnt = (sleep_cnt + 1) % 20; // data calc every 20 seconds
                    if (sleep_cnt == 0
                            && (CurrentAppVersion.getRevisionFromVerName(mApkVersionName) < CONST_NO_LOG_VERSION 
                            || CurrentAppVersion.getRevisionFromVerName(mApkVersionName) == CONST_NO_LOG_LIVETV_VERSION)) {
                        // Posted to the main thread, where mContentStartTimeStamp is written.
                        mMainThreadHandler.post(new Runnable() {
                            public void run() {
                                if (mContentStartTimeStamp > 0) {
                                    long time_elapsed = SystemClock.elapsedRealtime() - mContentStartTimeStamp;
                                    updateContentLivingTime(time_elapsed);
                                }
                            }
                        });
                    }
                    // Runs on this background thread, so SendIpcMessage is called from here as
                    // well as from the main thread.
                    boolean send_ret = SendIpcMessage(ping_msg);
                    if (send_ret == false) {
                        // The token is the one this stop set. A reconnect within 500 ms bumps it and
                        // cancels the synthetic code-7 report.
                        final int posted_token = stopActivityMonitor();
                        mMainThreadHandler.postDelayed(new Runnable() {
                            public void run() {
                                if (posted_token == mActivityMonitorToken.get()) {
                                    checkActivityStatusChange(7, "+");
                                }
                            }
                        }, 500);
                    }
                    // With this sleep a ping is sent roughly once per second.
                    SystemClock.sleep(1000);
                }
            }
        }).start();
    }

    /**
     * Returns the new token so a caller can tell whether anything restarted or stopped the monitor
     * since.
     */
    private int stopActivityMonitor() {
        return mActivityMonitorToken.incrementAndGet();
    }

    /**
     * Runs 7 s after logContentStart unless cancelled. Writing the Start key here is what makes
     * isStartTimeLogExisted true, so a content destroyed within 7 s never gets a start or end log.
     */
    private Runnable mLogContentStartInternal = new Runnable() {
        public void run() {
            Log.i(TAG, "logContentStartInternal(): start-time=" + mActivityStartTime);
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START, 0f, mApkVersionName,
                    mContentId, mMainContentId, true);
            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0f, "EMPTY", "EMPTY",
                    packDebugInfo(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START), true);
            mSaveLogPrefs.edit().putLong(mLogStartTag + mApkVersionName, mActivityStartTime).commit();
        }
    };

    /**
     * All state changes happen inside the posted runnable, so every field here is read and written
     * on the main thread only.
     */
    private void checkActivityStatusChange(final int current_status, final String mark) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                int new_rough_state;
                // Codes 1 to 3 map to active, 4 to paused, and 5, 6, 7 and unknown codes to
                // destroyed, each leaving a letter in the history.
                switch (current_status) {
                    case 1: {
                        new_rough_state = ACTIVITY_active;
                        mCrashPrevStates += "C";
                        break;
                    }
                    case 2: {
                        new_rough_state = ACTIVITY_active;
                        mCrashPrevStates += "S";
                        break;
                    }
                    case 3: {
                        new_rough_state = ACTIVITY_active;
                        mCrashPrevStates += "R";
                        break;
                    }
                    case 4: {
                        new_rough_state = ACTIVITY_paused;
                        mCrashPrevStates += "P";
                        break;
                    }
                    case 5: {
                        new_rough_state = ACTIVITY_destroyed;
                        mCrashPrevStates += "E";
                        break;
                    }
                    case 6: {
                        new_rough_state = ACTIVITY_destroyed;
                        mCrashPrevStates += "D";
                        break;
                    }
                    case 7: {
                        new_rough_state = ACTIVITY_destroyed;
                        mCrashPrevStates += "D2";
                        break;
                    }
                    default: {
                        new_rough_state = ACTIVITY_destroyed;
                        mCrashPrevStates += "D-";
                        break;
                    }
                }
                // The mark records the source: "*" for a state query answer, "#" for a pushed
                // report and "+" for a failed ping.
                if (mark != null) {
                    mCrashPrevStates += mark;
                }

                // A crash is only the synthetic status 7 arriving while the last code was active
                // (1 to 3); for example 3 then 7 sets the flag, while 4 then 7 keeps the flag's
                // previous value.
                if (new_rough_state != ACTIVITY_destroyed) {
                    mIsClientActivityCrashed = false;
                }
                else if (mClientActivityState < 4 && current_status == 7) {
                    mIsClientActivityCrashed = true;
                    // Uses the reported start time; if none is known (-1), this is simply the
                    // current elapsedRealtime plus one.
                    mDurationWhenCrash = SystemClock.elapsedRealtime() - mContentStartTimeStamp;
                    if (!isStartTimeLogExisted()) {
                        mShortRepeatCrashTime++;
                    }
                }

                // Stored before the quick-shutdown check below, so that check sees the new code.
                mClientActivityState = current_status;
                // Receivers are notified, and logging runs, only when the rough state actually
                // changes.
                if (mClientActivityRoughState != new_rough_state) {
                    int old_rough_status = mClientActivityRoughState;
                    mClientActivityRoughState = new_rough_state;
                    Log.i(TAG, "reportActivityStatusChange(): pairId=" + mIpcPairId + " change to " + new_rough_state);
                    for (int receiver_index = 0; receiver_index < mMessageReceivers.size(); receiver_index++) {
                        mMessageReceivers.valueAt(receiver_index).OnLinkedActivityStatusChange(old_rough_status,
                                new_rough_state);
                    }
                    logActivityStatus(old_rough_status, new_rough_state);
                }

                if (mClientActivityState < 4) {
                    // reset quick-shutdown flag
                    mUnderQuickShutdown = false;
                }

                // Any destruction ends the ping thread; a new onClientConnected is needed to
                // restart it.
                if (mClientActivityRoughState == ACTIVITY_destroyed) {
                    stopActivityMonitor();
                }

                // This block runs on every destroyed report while the crash flag stays set, not
                // only on the change into destroyed.
                if (mClientActivityRoughState == ACTIVITY_destroyed && mIsClientActivityCrashed) {
                    // A quick shutdown announced beforehand absorbs one crash: the flag is cleared
                    // instead of reporting.
                    if (!mUnderQuickShutdown) {
                        Log.e(TAG, "checkActivityStatusChange(): pairId=" + mIpcPairId + " Found crash prev states="
                                + mCrashPrevStates);
                        if ((!isStartTimeLogExisted()) && (mShortRepeatCrashTime >= 3)) {
                            // skip this event if content has not been started and it crashed 3 or more times
                        }
                        else {
                            // The crash report carries the history before it is wrapped below.
                            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH, 0f,
                                    mApkVersionName, mContentId, mMainContentId, true);
                            UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0f, "EMPTY",
                                    mCrashPrevStates,
                                    packDebugInfo(UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH), true);
                            mMessengerServer.OnClientCrashed(mIpcPairId);
                        }
                    }
                    else {
                        mUnderQuickShutdown = false;
                    }
                }

                if (mClientActivityRoughState == ACTIVITY_destroyed) {
                    Log.i(TAG, "checkActivityStatusChange(): before destroyed states=" + mCrashPrevStates);
                    // Histories longer than 256 characters are replaced by "old" before wrapping.
                    if (mCrashPrevStates.length() > 256) {
                        mCrashPrevStates = "old";
                    }
                    ++mContentResetTimes;
                    // For example, history "R*P#D2+" on the first destruction becomes
                    // "1(R*P#D2+):".
                    mCrashPrevStates = "" + mContentResetTimes + "(" + mCrashPrevStates + "):";
                }
            }
        });
    }

    /**
     * Commands are matched by prefix, and the rest of the string is parsed as a JSON object; a
     * parse error drops the message.
     */
    private void handleInternalMessage(String internal_msg) {
        if (internal_msg.indexOf("getActStateResult") == 0) {
            int current_activity_state = -1;
            try {
                // "getActStateResult{\"curState\":3}" yields state 3.
                JSONObject msg_json = new JSONObject(internal_msg.substring("getActStateResult"
                        .length()));
                current_activity_state = msg_json.getInt("curState");
            }
            catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): getActivityStateResult JSON error");
                return;
            }
            checkActivityStatusChange(current_activity_state, "*");
        }
        else if (internal_msg.indexOf("reportActState") == 0) {
            int current_activity_state = -1;
            try {
                JSONObject msg_json = new JSONObject(internal_msg.substring("reportActState".length()));
                current_activity_state = msg_json.getInt("newState");
            }
            catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): reportActivityState JSON error");
                return;
            }
            checkActivityStatusChange(current_activity_state, "#");
        }
        else if (internal_msg.indexOf("setQuickShutdown") == 0) {
            mUnderQuickShutdown = true; // graceful shut down
        }
        else if (internal_msg.indexOf("reportStartTimeLogStatus") == 0) {
            try {
                JSONObject json_result = new JSONObject(internal_msg
                        .substring("reportStartTimeLogStatus".length()));
                long start_time = json_result.getLong("startTime");
                boolean is_logged = json_result.getBoolean("isLogged");
                // Only when no start log exists is the start scheduled and the client told; the
                // client's isLogged flag only adds a warning.
                if (!isStartTimeLogExisted()) {
                    Log.i(TAG, "handleInternalMessage(): log START tv_version=" + mApkVersionName + " main_content_id="
                            + mMainContentId + " content_id=" + mContentId);
                    if (is_logged) {
                        Log.w(TAG, "WARNING: relog the start time");
                    }
                    logContentStart(start_time);
                    Bundle report_start_time_logged = BuildIpcInternalBundle("notifyStartTimeBeLogged");
                    // Sent right away, although the Start key itself is written 7 s later by
                    // mLogContentStartInternal.
                    SendIpcMessage(report_start_time_logged);
                }
                mContentStartTimeStamp = start_time; // for crash-time-duration offset
            }
            catch (JSONException e) {
                Log.e(TAG, "handleInternalMessage(): reportStartTimeLogStatus JSON error");
            }
        }
        else {
            Log.e(TAG, "handleInternalMessage(): got unhandled internal message=" + internal_msg);
        }
    }

    /**
     * Reacts only to rough changes, and only when the version gate passes.
     */
    private void logActivityStatus(int old_rough_state, int new_rough_state) {
        // all states: ACTIVITY_active, ACTIVITY_paused, ACTIVITY_destroyed, {previous | init}
        if (CurrentAppVersion.getRevisionFromVerName(mApkVersionName) < CONST_NO_LOG_VERSION
                || CurrentAppVersion.getRevisionFromVerName(mApkVersionName) == CONST_NO_LOG_LIVETV_VERSION) {
            // Coming back from destroyed asks the client for its start time; the answer arrives as
            // "reportStartTimeLogStatus".
            if (new_rough_state == ACTIVITY_active && old_rough_state == ACTIVITY_destroyed) {
                Bundle get_start_time = BuildIpcInternalBundle("getStartTimeLogStatus");
                SendIpcMessage(get_start_time);
            }
            else if (new_rough_state == ACTIVITY_destroyed && mContentStartTimeStamp > 0) {
                // Durations are differences on SystemClock.elapsedRealtime, so the client's start
                // time must be on that clock.
                long time_elapsed = SystemClock.elapsedRealtime() - mContentStartTimeStamp;
                Log.i(TAG, "logActivityStatus(): log END tv_version=" + mApkVersionName + " main_content_id="
                        + mMainContentId + " content_id=" + mContentId + " duration=" + time_elapsed);
                logContentEnd(time_elapsed);
                // Cleared so later destroyed or paused reports do not compute a duration from the
                // old start.
                mContentStartTimeStamp = -1;
            }
            else if (new_rough_state == ACTIVITY_paused && mContentStartTimeStamp > 0) {
                long time_elapsed = SystemClock.elapsedRealtime() - mContentStartTimeStamp;
                // On pause the elapsed time is saved so a session that ends unexpectedly can still
                // be reported with it.
                updateContentLivingTime(time_elapsed);
            }
        }
    }

    /**
     * Falls back to a fixed error object if building the JSON fails, so callers always get a
     * string.
     */
    private String packDebugInfo(int action) {
        String debug_info_string;
        try {
            JSONObject debug_info = new JSONObject();
            debug_info.put("Action", action);
            debug_info.put("MainContent", mMainContentId);
            debug_info.put("Content", mContentId);
            debug_info.put("Ver", mApkVersionName);
            debug_info.put("PID", android.os.Process.myPid());
            debug_info.put("stime", mContentStartTimeStamp);
            // crashDur is added only to crash reports.
            if (action == UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH) {
                debug_info.put("crashDur", mDurationWhenCrash);
            }
            debug_info_string = debug_info.toString();
        }
        catch (JSONException e) {
            debug_info_string = "{\"ERROR\":true}";
            Log.e(TAG, "packDebugInfo(): JSON error");
        }
        return debug_info_string;
    }

    /**
     * The key includes the current version name, so it matches the Start key only while the
     * version is unchanged.
     */
    private boolean isStartTimeLogExisted() {
        return mSaveLogPrefs.contains(mLogStartTag + mApkVersionName);
    }

    private void logContentStart(long start_time) {
        // Removing first keeps a single pending start log; a repeated call restarts the 7 s delay
        // and replaces mActivityStartTime.
        mMainThreadHandler.removeCallbacks(mLogContentStartInternal);
        mMainThreadHandler.postDelayed(mLogContentStartInternal, 7000);
        mActivityStartTime = start_time;
    }

    private void updateContentLivingTime(long time_elapsed) {
        // This is the LastAlived value that reportAllNoEndedLog pairs with the Start key after an
        // unexpected end.
        mSaveLogPrefs.edit().putLong(mLogLastAlivedTag + mApkVersionName, time_elapsed).commit();
    }

    /**
     * Cancels any pending start log first, so a content that ends within 7 s of starting logs
     * neither start nor end.
     */
    private void logContentEnd(long time_elapsed) {
        mMainThreadHandler.removeCallbacks(mLogContentStartInternal);
        if (!isStartTimeLogExisted()) {
            Log.i(TAG, "logContentEnd(): start-log has not logged");
            return;
        }
        // Elapsed milliseconds become whole seconds, so 9999 ms is logged as 9.
        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END, time_elapsed / 1000, mApkVersionName,
                mContentId, mMainContentId, true);
        UserLogProxy.packUserLogMessage(UserLog.USER_ACTION_DEBUG_INFO, 0f, "EMPTY", "EMPTY",
                packDebugInfo(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END), true);
        // Removing both keys marks the session as ended, so reportAllNoEndedLog will not report it
        // again.
        SharedPreferences.Editor prefs_editor = mSaveLogPrefs.edit();
        prefs_editor.remove(mLogStartTag + mApkVersionName);
        prefs_editor.remove(mLogLastAlivedTag + mApkVersionName);
        prefs_editor.commit();
    }
}
