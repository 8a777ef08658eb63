package com.seldanix.service_server_core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Class 92: a client's settings. cmd 1 gets the value of "key", cmd 2 sets "key" to "value".
 * A message with no key gets no reply.
 */
public class SettingsServerSite implements MessengerServerBase.AsyncIpcMessageReceiver {
    private static final String PREFS_FILE = "seldanix_service_settings";
    private SharedPreferences mSettings;

    public SettingsServerSite(Context ctx) {
        mSettings = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Replies are returned directly, so the server is not kept.
     */
    public void SetMessengerServer(MessengerServerBase server) {
    }

    public Bundle OnControlMessage(Bundle ipc_obj) {
        Bundle params = ipc_obj.getBundle("params");
        String key = params == null ? null : params.getString("key");
        if (key == null) {
            return null;
        }
        Bundle reply = null;
        switch (ipc_obj.getInt("cmd", MessengerServerBase.CMD_ID_invalid)) {
            case 1: {
                reply = new Bundle();
                reply.putString("value", mSettings.getString(key, null));
                break;
            }
            case 2: {
                mSettings.edit().putString(key, params.getString("value")).commit();
                reply = new Bundle();
                reply.putBoolean("result", true);
                break;
            }
        }
        return reply;
    }

    public void OnLinkedActivityStatusChange(int old_rough_state, int new_rough_state) {
    }
}
