/*
 * Runs the bound service that routes Messenger traffic between clients and per-pair servers.
 * Incoming messages reach handleClientMessage on the main looper; a first MSG_connect for an
 * unseen pair builds that pair's server, and every message is then handed to the listener
 * registered for its pair id. mClients holds each pair's reply Messenger, set on connect and
 * dropped by OnClientCrashed, and SendIpcMessage uses it for messages the server starts. Creating
 * the service also reports unended session logs and starts the cast linker socket.
 */
package com.seldanix.service_server_core;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service that clients bind to. Each message carries "ipcPairId" in its data; the first
 * connect of a pair creates its MessengerServerBase, which registers itself as the pair's
 * listener.
 */
public class MessengerServer extends Service {
    private static final String TAG = "MessengerServer";
    public static final int CAST_LINKER_PORT = 47321;

    /**
     * What codes shared with clients; MSG_ipc_reply carries in arg1 the track id of the message it
     * answers.
     */
    public static final int MSG_connect = 1;
    public static final int MSG_ipc_message = 2;
    public static final int MSG_ipc_reply = 3;
    public static final int MSG_manual_disable = 4;

    public interface MessageListener {
        public Bundle onIpcMessage(Bundle ipc_obj);

        public void onIpcMessageReply(int async_msg_track_id, Bundle ipc_reply_obj);

        public void onClientConnected();

        public void onClientManualDisable();
    }

    /**
     * Keyed by ipc pair id; nothing in this class removes an entry, so a pair's server outlives a
     * crash of its client.
     */
    private HashMap<String, MessageListener> mListeners = new HashMap<String, MessageListener>();
    // Read by the ping threads.
    private ConcurrentHashMap<String, Messenger> mClients = new ConcurrentHashMap<String, Messenger>();
    /**
     * The handler runs on the main looper, so client messages are handled one at a time on that
     * thread.
     */
    private Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            handleClientMessage(msg);
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        MessengerServerBase.reportAllNoEndedLog(this);
        // A second service creation keeps the receiver that is already listening, since start
        // returns early.
        CastLinkerSocketReceiver.start(CAST_LINKER_PORT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    public void RegisterListener(String ipc_pair_id, MessageListener listener) {
        mListeners.put(ipc_pair_id, listener);
    }

    /**
     * Returns false when the pair has no client or the client is dead.
     */
    public boolean SendIpcMessage(String ipc_pair_id, int track_id, Bundle ipc_obj) {
        Messenger client = mClients.get(ipc_pair_id);
        if (client == null) {
            return false;
        }
        // arg1 holds the track id; replyTo points back at this service so the client's
        // MSG_ipc_reply comes in through handleClientMessage.
        Message msg = Message.obtain(null, MSG_ipc_message, track_id, 0);
        msg.setData(ipc_obj);
        msg.replyTo = mMessenger;
        try {
            client.send(msg);
            return true;
        }
        catch (RemoteException e) {
            Log.e(TAG, "SendIpcMessage(): pairId=" + ipc_pair_id + " send failed " + e);
            return false;
        }
    }

    /**
     * Forgets the pair's client until it connects again. The pair's server stays.
     */
    public void OnClientCrashed(String ipc_pair_id) {
        mClients.remove(ipc_pair_id);
    }

    public DownloadManager GetBackgroundDownloadManager() {
        return (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    private void handleClientMessage(Message msg) {
        Bundle data = msg.getData();
        String ipc_pair_id = data.getString("ipcPairId");
        // The server is built before the lookup below so a first connect finds the listener it
        // registers; a repeated connect for a known pair keeps the old server and only refreshes
        // the client Messenger.
        if (msg.what == MSG_connect && !mListeners.containsKey(ipc_pair_id)) {
            MessengerServerBase server = new MessengerServerBase(this, this, data.getString("contentId"),
                    data.getString("mainContentId"), ipc_pair_id) {
                protected void setMessengerServerImpl(AsyncIpcMessageReceiver message_receiver) {
                    // this is the pair's own server, so each receiver is bound to the pair it
                    // serves.
                    message_receiver.SetMessengerServer(this);
                }
            };
            if (data.getString("apkVersionName") != null) {
                server.setApkVersionName(data.getString("apkVersionName"));
            }
        }
        MessageListener listener = mListeners.get(ipc_pair_id);
        // A message for a pair that never connected ends here with no reply, e.g. "pair-never" in
        // MessengerServerTest.
        if (listener == null) {
            Log.e(TAG, "handleClientMessage(): dropped what=" + msg.what + " for unconnected pairId=" + ipc_pair_id);
            return;
        }
        switch (msg.what) {
            case MSG_connect: {
                // A reconnect replaces the stored Messenger, which undoes OnClientCrashed.
                mClients.put(ipc_pair_id, msg.replyTo);
                listener.onClientConnected();
                break;
            }
            case MSG_ipc_message: {
                Bundle reply = listener.onIpcMessage(data);
                // A null reply, or a sender with no replyTo, sends nothing back.
                if (reply != null && msg.replyTo != null) {
                    // The reply reuses the request's arg1, so a request with track id 41 is
                    // answered with arg1 41 and the client can match it.
                    Message reply_msg = Message.obtain(null, MSG_ipc_reply, msg.arg1, 0);
                    reply_msg.setData(reply);
                    try {
                        msg.replyTo.send(reply_msg);
                    }
                    catch (RemoteException e) {
                        Log.e(TAG, "handleClientMessage(): reply to pairId=" + ipc_pair_id + " failed " + e);
                    }
                }
                break;
            }
            case MSG_ipc_reply: {
                listener.onIpcMessageReply(msg.arg1, data);
                break;
            }
            case MSG_manual_disable: {
                listener.onClientManualDisable();
                break;
            }
            default: {
                Log.e(TAG, "handleClientMessage(): unknown what=" + msg.what);
                break;
            }
        }
    }
}
