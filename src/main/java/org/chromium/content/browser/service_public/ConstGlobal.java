package org.chromium.content.browser.service_public;

import android.os.Bundle;

public class ConstGlobal {
    /**
     * Returns the string a client put under "str", or null when there is none.
     */
    public static String SimpleUnpackString(Bundle ipc_obj) {
        return ipc_obj.getString("str");
    }
}
