/*
 * Serves one pair's download commands by turning them into system DownloadManager requests and
 * queries. Each reply is built and returned inside OnControlMessage, so between calls the site
 * keeps only the context, content id and manager it was constructed with.
 */
package com.seldanix.service_server_core;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Class 82: background downloads. cmd 1 starts a download of "url" as "fileName" into the app's
 * external files dir, sub-folder content_id, and replies its "downloadId" (-1 when the url is
 * refused). cmd 2 replies the "status" of "downloadId" (-1 for an unknown id).
 */
public class DownloaderServerSite implements MessengerServerBase.AsyncIpcMessageReceiver {
    private static final String TAG = "DownloaderServerSite";
    private Context mContext;
    private String mContentId;
    private DownloadManager mDownloadManager;

    public DownloaderServerSite(Context ctx, String content_id, DownloadManager download_manager) {
        mContext = ctx;
        mContentId = content_id;
        mDownloadManager = download_manager;
    }

    /**
     * Replies are returned directly, so the server is not kept.
     */
    public void SetMessengerServer(MessengerServerBase server) {
    }

    public Bundle OnControlMessage(Bundle ipc_obj) {
        Bundle params = ipc_obj.getBundle("params");
        // A message with no params gets no reply for any cmd, so a status query without params
        // never answers -1.
        if (params == null) {
            return null;
        }
        Bundle reply = null;
        // A cmd other than 1 or 2 leaves reply null, and MessengerServer sends nothing back for a
        // null reply.
        switch (ipc_obj.getInt("cmd", MessengerServerBase.CMD_ID_invalid)) {
            case 1: {
                reply = new Bundle();
                reply.putLong("downloadId", startDownload(params.getString("url"), params.getString("fileName")));
                break;
            }
            case 2: {
                reply = new Bundle();
                // A missing downloadId becomes -1, and that id is still queried.
                reply.putInt("status", queryStatus(params.getLong("downloadId", -1)));
                break;
            }
        }
        return reply;
    }

    public void OnLinkedActivityStatusChange(int old_rough_state, int new_rough_state) {
    }

    private long startDownload(String url, String file_name) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDestinationInExternalFilesDir(mContext, mContentId, file_name);
            return mDownloadManager.enqueue(request);
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, "startDownload(): refused url=" + url + " " + e);
            // Only IllegalArgumentException is turned into -1; the tests' ftp url takes this path.
            return -1;
        }
    }

    private int queryStatus(long download_id) {
        Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(download_id));
        // No cursor means no answer for the id, reported as -1.
        if (cursor == null) {
            return -1;
        }
        try {
            // No row for the id, e.g. one never enqueued, is also -1.
            if (!cursor.moveToFirst()) {
                return -1;
            }
            return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        }
        finally {
            // Runs on every path, including the early -1 return, so the cursor is always closed.
            cursor.close();
        }
    }
}
