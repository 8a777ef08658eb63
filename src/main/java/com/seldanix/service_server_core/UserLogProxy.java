/*
 * The user-log collector is no part of this program. This proxy packs each user-log message into
 * one JSON line and writes it to the log under the tag "UserLog", where a collector can read it.
 */
package com.seldanix.service_server_core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLogProxy {
    private static final String TAG = "UserLog";

    public static void packUserLogMessage(int action, float value, String str1, String str2, String str3,
            boolean flag) {
        try {
            JSONObject user_log = new JSONObject();
            user_log.put("action", action);
            user_log.put("value", value);
            user_log.put("str1", str1);
            user_log.put("str2", str2);
            user_log.put("str3", str3);
            user_log.put("flag", flag);
            Log.i(TAG, user_log.toString());
        }
        catch (JSONException e) {
            Log.e(TAG, "packUserLogMessage(): JSON error");
        }
    }
}
