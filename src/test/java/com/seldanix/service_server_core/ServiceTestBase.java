/*
 * Test base for MessengerServer: each test gets a fresh service and talks to it through fake
 * Client binders. connect sends a connect message tagged with the client's pair id. Replies reach
 * Client.send, pass to a main-looper handler and are stored in mReceived once the test idles the
 * looper. Tests then read them through request and internalCommands, and read the service's log
 * through userLogLines.
 */
package com.seldanix.service_server_core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Binds clients to a MessengerServer created by Robolectric. SystemClock.sleep does not wait
 * here, so each client holds the ping thread at its gate until the test lets a ping through;
 * after each test every client disables pinging and its ping thread is let go.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    protected ServiceController<MessengerServer> mController;
    protected MessengerServer mService;
    protected Messenger mServiceMessenger;
    /**
     * Each client made by connect, kept so stopPinging can shut down each one's pinging.
     */
    private List<Client> mClients = new ArrayList<Client>();

    @Before
    public void bindService() {
        // The same controller destroys the service at the end of stopPinging.
        mController = Robolectric.buildService(MessengerServer.class).create();
        mService = mController.get();
        // Sends through this Messenger go straight to the binder the service returned, with no
        // bound connection.
        mServiceMessenger = new Messenger(mService.onBind(new Intent()));
    }

    @After
    public void stopPinging() throws Exception {
        for (Client client: mClients) {
            client.send(MessengerServer.MSG_manual_disable, 0, new Bundle());
            // Idling first lets the service handle the disable message before the gate opens.
            idle();
            // Releasing many permits lets any ping blocked in send, and later ones, pass without
            // waiting.
            client.mPingGate.release(1000);
            if (client.mPingThread != null) {
                // mPingThread is set only once a ping reached send; the join waits at most 5 s,
                // and the assertion fails the test if the thread still runs.
                client.mPingThread.join(5000);
                assertFalse(client.mPingThread.isAlive());
            }
        }
        mController.destroy();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 5 s of real time. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of a 10 ms sleep give the 5 s bound; each round idles before checking, so
        // posted messages run first.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("condition not met in 5 s");
    }

    protected static List<String> userLogLines(int action) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item: ShadowLog.getLogsForTag("UserLog")) {
            // The trailing comma keeps prefixes apart: action 7 matches {"action":7,... but not
            // {"action":70,...
            if (item.type == Log.INFO && item.msg.startsWith("{\"action\":" + action + ",")) {
                lines.add(item.msg);
            }
        }
        return lines;
    }

    protected static Bundle params(String key, String value) {
        Bundle params = new Bundle();
        params.putString(key, value);
        return params;
    }

    protected Client connect(String pair_id, String content_id, String version) {
        Client client = new Client(pair_id);
        mClients.add(client);
        Bundle data = new Bundle();
        data.putString("contentId", content_id);
        // The main content id is derived from the content id, e.g. "abc" gives "main-abc".
        data.putString("mainContentId", "main-" + content_id);
        // With a null version the key is left out of the bundle rather than stored as null.
        if (version != null) {
            data.putString("apkVersionName", version);
        }
        client.send(MessengerServer.MSG_connect, 0, data);
        // Idling lets the service handle the connect before the client is returned.
        idle();
        return client;
    }

    /**
     * A client's Messenger. A dead one throws DeadObjectException, as a binder to a process that
     * died does. Pings wait for a permit of mPingGate.
     */
    protected class Client extends Binder implements IMessenger {
        public final String mPairId;
        /**
         * Copies of the messages this client received, in arrival order; filled only while the
         * main looper is idled.
         */
        public final List<Message> mReceived = new ArrayList<Message>();
        public final Semaphore mPingGate = new Semaphore(0);
        public volatile boolean mDead;
        /**
         * Volatile because the ping thread writes it and the test thread reads it and joins it.
         */
        public volatile Thread mPingThread;
        private Handler mHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                // The copy is kept because the looper recycles the original message after
                // dispatch.
                mReceived.add(Message.obtain(msg));
            }
        };

        Client(String pair_id) {
            mPairId = pair_id;
            // With the interface attached, a Messenger built on this binder calls send directly in
            // the same process.
            attachInterface(this, "android.os.IMessenger");
        }

        public IBinder asBinder() {
            return this;
        }

        public void send(Message msg) throws RemoteException {
            // The gate is taken before the dead check, so a ping released to a dead client still
            // throws.
            if ("ping".equals(msg.getData().getString("cmd_str"))) {
                mPingThread = Thread.currentThread();
                mPingGate.acquireUninterruptibly();
            }
            if (mDead) {
                throw new DeadObjectException();
            }
            // The message is not recorded here; the handler adds it on the main looper.
            mHandler.sendMessage(msg);
        }

        public void send(int what, int arg1, Bundle data) {
            Message msg = Message.obtain(null, what, arg1, 0);
            // The caller's bundle itself gets the pair id, so the service can tell clients apart.
            data.putString("ipcPairId", mPairId);
            msg.setData(data);
            // The reply target is this client, so the service's answers come back through send.
            msg.replyTo = new Messenger(this);
            try {
                mServiceMessenger.send(msg);
            }
            catch (RemoteException e) {
                // A failed send fails the test instead of being a checked exception.
                throw new AssertionError(e);
            }
        }

        public void sendInternal(String cmd_str) {
            send(MessengerServer.MSG_ipc_message, 0, MessengerServerBase.BuildIpcInternalBundle(cmd_str));
            idle();
        }

        /** Sends a control bundle with the track id and returns the data of its latest what 3 reply. */
        public Bundle request(int track_id, int class_id, int cmd_id, Bundle params) {
            send(MessengerServer.MSG_ipc_message, track_id, MessengerServerBase.buildIpcBundle(class_id, cmd_id, params));
            idle();
            Bundle reply = null;
            // arg1 carries the track id; if no matching reply came by the end of idle, reply stays
            // null.
            for (Message msg: mReceived) {
                if (msg.what == MessengerServer.MSG_ipc_reply && msg.arg1 == track_id) {
                    reply = msg.getData();
                }
            }
            return reply;
        }

        /** The internal command strings the service sent, pings left out. */
        public List<String> internalCommands() {
            List<String> commands = new ArrayList<String>();
            for (Message msg: mReceived) {
                String cmd_str = msg.getData().getString("cmd_str");
                if (cmd_str != null && !cmd_str.equals("ping")) {
                    commands.add(cmd_str);
                }
            }
            return commands;
        }
    }
}
