package org.chromium.userlog;

/**
 * The user-log action codes that the service reports.
 */
public class UserLog {
    public static final int USER_ACTION_DEBUG_INFO = 1;
    public static final int USER_ACTION_TV_SERVICE_CLIENT_START = 2;
    public static final int USER_ACTION_TV_SERVICE_CLIENT_END = 3;
    public static final int USER_ACTION_TV_SERVICE_CLIENT_CRASH = 4;
}
