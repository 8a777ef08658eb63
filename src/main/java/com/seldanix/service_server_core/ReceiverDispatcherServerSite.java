package com.seldanix.service_server_core;

import android.content.Context;
import android.os.Bundle;

/**
 * Class 72: joins a pair's client with the cast linker. Each line from the linker goes to the
 * client as cmd 1 with "msg" while its activity is active. cmd 1 from the client writes "msg" to
 * the linker and replies "result".
 */
public class ReceiverDispatcherServerSite implements MessengerServerBase.AsyncIpcMessageReceiver {
    private CastLinkerSocketReceiver mSocketReceiver;
    private volatile MessengerServerBase mMessengerServer;
    private volatile int mLinkedActivityRoughState = MessengerServerBase.ACTIVITY_destroyed;

    public ReceiverDispatcherServerSite(Context ctx, CastLinkerSocketReceiver socket_receiver) {
        mSocketReceiver = socket_receiver;
        mSocketReceiver.addSite(this);
    }

    public void SetMessengerServer(MessengerServerBase server) {
        mMessengerServer = server;
    }

    public Bundle OnControlMessage(Bundle ipc_obj) {
        Bundle params = ipc_obj.getBundle("params");
        if (ipc_obj.getInt("cmd", MessengerServerBase.CMD_ID_invalid) != 1 || params == null
                || !params.containsKey("msg")) {
            return null;
        }
        Bundle reply = new Bundle();
        reply.putBoolean("result", mSocketReceiver.sendLine(params.getString("msg")));
        return reply;
    }

    public void OnLinkedActivityStatusChange(int old_rough_state, int new_rough_state) {
        mLinkedActivityRoughState = new_rough_state;
    }

    /**
     * Called on the socket thread for each line from the linker.
     */
    public void OnLinkerMessage(String line) {
        MessengerServerBase server = mMessengerServer;
        if (server == null || mLinkedActivityRoughState != MessengerServerBase.ACTIVITY_active) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("msg", line);
        server.SendIpcMessage(MessengerServerBase.buildIpcBundle(72, 1, params));
    }
}
