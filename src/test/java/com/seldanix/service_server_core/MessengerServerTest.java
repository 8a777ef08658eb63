/*
 * Exercises MessengerServer and the per-pair server through fake clients: session start logs,
 * state reports, pinging, crash detection, routing by class id and replies by track id. Internal
 * messages are written as a command name followed by a JSON body, and user-log lines are read back
 * by action code. Several tests rely on idling the main looper and on each client's ping gate,
 * whose permits let pings through one at a time.
 */
package com.seldanix.service_server_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.chromium.userlog.UserLog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class MessengerServerTest extends ServiceTestBase {
    /**
     * The service's session start log; tests seed it and read it directly.
     */
    private static SharedPreferences startLog() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("seldanix_service_sdk_start_log",
                Context.MODE_PRIVATE);
    }

    private static int activityState(Client client, String content_id) {
        // Class 63 cmd 1 with a content id answers the rough state recorded for that id.
        return client.request(900, 63, 1, params("contentId", content_id)).getInt("state");
    }

    @Test
    public void startReportsUnfinishedSessionsAndClearsTheLog() {
        // Keys read kind||main content id||content id||version. Exactly one END line is expected,
        // for m1: its last-alive 65000 ms shows as value 65, with version, content id and main
        // content id in str1 to str3. The m2 session, with no last-alive entry, gives no line, yet
        // the whole log is cleared.
        startLog().edit().putLong("Start||m1||c1||1.0.0.7", 5L).putLong("LastAlived||m1||c1||1.0.0.7", 65000L)
                .putLong("Start||m2||c2||1.0.0.7", 5L).commit();
        Robolectric.buildService(MessengerServer.class).create();
        assertEquals(Arrays.asList("{\"action\":3,\"value\":65,\"str1\":\"1.0.0.7\",\"str2\":\"c1\",\"str3\":\"m1\","
                + "\"flag\":true}"), userLogLines(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END));
        assertTrue(startLog().getAll().isEmpty());
    }

    @Test
    public void connectAsksTheStateAndStartsPinging() throws Exception {
        Client client = connect("pair-connect", "c-connect", null);
        // The first thing a new client receives is a getActState request.
        assertEquals(Arrays.asList("getActState"), client.internalCommands());
        // One permit lets one ping through, and it arrives as the second received message.
        client.mPingGate.release();
        waitFor(() -> client.mReceived.size() == 2);
        assertEquals("ping", client.mReceived.get(1).getData().getString("cmd_str"));
    }

    @Test
    public void stateReportsMoveTheRoughStateAndReachReceivers() {
        Client client = connect("pair-state", "c-state", null);
        // curState 2 counts as active; reportActState 4 gives paused and 5 gives destroyed.
        client.sendInternal("getActStateResult{\"curState\":2}");
        assertEquals(MessengerServerBase.ACTIVITY_active, activityState(client, "c-state"));
        client.sendInternal("reportActState{\"newState\":4}");
        assertEquals(MessengerServerBase.ACTIVITY_paused, activityState(client, "c-state"));
        client.sendInternal("reportActState{\"newState\":5}");
        assertEquals(MessengerServerBase.ACTIVITY_destroyed, activityState(client, "c-state"));
    }

    @Test
    public void internalMessageWithBadJsonIsDropped() {
        Client client = connect("pair-json", "c-json", null);
        client.sendInternal("reportActState{\"newState\":1}");
        // Truncated JSON must leave the last good state, active, in place.
        client.sendInternal("reportActState{\"newState\":");
        assertEquals(MessengerServerBase.ACTIVITY_active, activityState(client, "c-json"));
    }

    /** Reports the client active, then lets its next ping fail as the client dies. */
    private void dieAfterActive(Client client, boolean quick_shutdown) throws Exception {
        client.sendInternal("reportActState{\"newState\":1}");
        if (quick_shutdown) {
            client.sendInternal("setQuickShutdown");
        }
        // The dead fake client makes the released ping fail to deliver.
        client.mDead = true;
        client.mPingGate.release();
        waitFor(() -> client.mPingThread != null);
        client.mPingThread.join(5000);
        // Lets work posted to the main looper after the failed ping run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void failedPingAfterActiveIsACrashAndForgetsTheClient() throws Exception {
        Client client = connect("pair-crash", "c-crash", "1.0.0.5000");
        dieAfterActive(client, false);
        assertEquals(1, userLogLines(UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH).size());
        // Revived so it can receive the reply to the request below.
        client.mDead = false;
        // The own-pair query reports crashed, while SendIpcMessage fails because the crash forgot
        // the pair's client.
        assertTrue(client.request(901, 63, 1, null).getBoolean("crashed"));
        assertFalse(mService.SendIpcMessage("pair-crash", 1, new Bundle()));
    }

    @Test
    public void quickShutdownSuppressesTheCrashReport() throws Exception {
        Client client = connect("pair-quick", "c-quick", "1.0.0.5000");
        dieAfterActive(client, true);
        // setQuickShutdown before dying means no crash line is written.
        assertTrue(userLogLines(UserLog.USER_ACTION_TV_SERVICE_CLIENT_CRASH).isEmpty());
    }

    @Test
    public void sessionLogsStartLivingTimeAndEnd() {
        Client client = connect("pair-log", "c-log", "1.0.0.100");
        client.sendInternal("reportActState{\"newState\":1}");
        assertEquals(Arrays.asList("getActState", "getStartTimeLogStatus"), client.internalCommands());
        client.sendInternal("reportStartTimeLogStatus{\"startTime\":" + SystemClock.elapsedRealtime()
                + ",\"isLogged\":false}");
        // isLogged false, with startTime now, leads the server to tell the client it will log the
        // start.
        assertEquals("notifyStartTimeBeLogged", client.internalCommands().get(2));
        assertTrue(userLogLines(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START).isEmpty());
        // The START line appears only after 7 s of looper time; the key shows that connect gave
        // main content id main-c-log.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(1, userLogLines(UserLog.USER_ACTION_TV_SERVICE_CLIENT_START).size());
        assertTrue(startLog().contains("Start||main-c-log||c-log||1.0.0.100"));
        client.sendInternal("reportActState{\"newState\":4}");
        // Pausing stores a last-alive value of 7000, the 7 s idled since the start.
        assertEquals(7000L, startLog().getLong("LastAlived||main-c-log||c-log||1.0.0.100", 0));
        // State 6 ends the session: one END line and an emptied start log.
        client.sendInternal("reportActState{\"newState\":6}");
        assertEquals(1, userLogLines(UserLog.USER_ACTION_TV_SERVICE_CLIENT_END).size());
        assertTrue(startLog().getAll().isEmpty());
    }

    @Test
    public void sessionLogFollowsTheVersionGate() {
        // Revision 4903 gets no getStartTimeLogStatus request, while revision 9999 does.
        Client no_log = connect("pair-4903", "c-4903", "1.0.0.4903");
        no_log.sendInternal("reportActState{\"newState\":1}");
        assertEquals(Arrays.asList("getActState"), no_log.internalCommands());
        Client live_tv = connect("pair-9999", "c-9999", "1.0.0.9999");
        live_tv.sendInternal("reportActState{\"newState\":1}");
        assertEquals(Arrays.asList("getActState", "getStartTimeLogStatus"), live_tv.internalCommands());
    }

    @Test
    public void controlBundleIsRoutedByClassIdAndRepliedWithTheTrackId() {
        Client client = connect("pair-route", "c-route", null);
        // Class 92 reaches the settings site; class 55 has no receiver, so no reply comes back.
        Bundle reply = client.request(41, 92, 2, params("key", "k"));
        assertTrue(reply.getBoolean("result"));
        assertNull(client.request(42, 55, 1, params("key", "k")));
    }

    @Test
    public void clientReplyReachesTheServer() {
        Client client = connect("pair-reply", "c-reply", null);
        // Track id 5 must reach onIpcMessageReply, seen as the last MessengerServerBase log line
        // holding the id and the "str" text.
        client.send(MessengerServer.MSG_ipc_reply, 5, params("str", "pong"));
        idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MessengerServerBase");
        assertEquals(" Get track_id=5 msg=pong", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void manualDisableStopsPinging() throws Exception {
        Client client = connect("pair-disable", "c-disable", null);
        waitFor(() -> client.mPingThread != null);
        client.send(MessengerServer.MSG_manual_disable, 0, new Bundle());
        idle();
        // With two permits free, the ping thread takes one and then stops, so one permit is left.
        client.mPingGate.release(2);
        client.mPingThread.join(5000);
        assertFalse(client.mPingThread.isAlive());
        assertEquals(1, client.mPingGate.availablePermits());
    }

    @Test
    public void messageForAPairThatNeverConnectedIsDropped() {
        // Built without connect, so its request gets no reply and SendIpcMessage fails.
        Client client = new Client("pair-never");
        assertNull(client.request(43, 92, 2, params("key", "k")));
        assertFalse(mService.SendIpcMessage("pair-never", 1, new Bundle()));
    }
}
