package com.seldanix.service_server_core;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Class 63: remembers the last rough activity state of each content id. Each pair registers a
 * receiver from createReceiver(). cmd 1 with no "contentId" replies its own pair's "state" and
 * "crashed"; with one, the "state" recorded for that content id, ACTIVITY_destroyed when none is.
 */
public class ActivityLifeStatusReceiverPin {
    private static ActivityLifeStatusReceiverPin sInstance;
    private HashMap<String, Integer> mRoughStates = new HashMap<String, Integer>();

    public static synchronized ActivityLifeStatusReceiverPin getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityLifeStatusReceiverPin();
        }
        return sInstance;
    }

    public MessengerServerBase.AsyncIpcMessageReceiver createReceiver(final String content_id,
            final MessengerServerBase server) {
        return new MessengerServerBase.AsyncIpcMessageReceiver() {
            private MessengerServerBase mMessengerServer = server;

            public void SetMessengerServer(MessengerServerBase server) {
                mMessengerServer = server;
            }

            public Bundle OnControlMessage(Bundle ipc_obj) {
                if (ipc_obj.getInt("cmd", MessengerServerBase.CMD_ID_invalid) != 1) {
                    return null;
                }
                Bundle params = ipc_obj.getBundle("params");
                Bundle reply = new Bundle();
                if (params == null || !params.containsKey("contentId")) {
                    reply.putInt("state", mMessengerServer.GetLinkedActivityStatus());
                    reply.putBoolean("crashed", mMessengerServer.isLinkedActivityCrashed());
                }
                else {
                    Integer state = mRoughStates.get(params.getString("contentId"));
                    reply.putInt("state", state == null ? MessengerServerBase.ACTIVITY_destroyed : state);
                }
                return reply;
            }

            public void OnLinkedActivityStatusChange(int old_rough_state, int new_rough_state) {
                mRoughStates.put(content_id, new_rough_state);
            }
        };
    }
}
