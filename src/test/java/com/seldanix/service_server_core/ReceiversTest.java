/*
 * Checks each control receiver through a connected client's request(track id, class, cmd, params):
 * settings (92) set, get and missing keys; downloads (82) into the content folder, with status
 * queries and refusals; and activity status (63) for the client's own pair, another pair and an
 * unknown content id. Download destinations and statuses are read and set through Robolectric's
 * DownloadManager shadow.
 */
package com.seldanix.service_server_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import org.junit.Test;

public class ReceiversTest extends ServiceTestBase {
    @Test
    public void settingsSetThenGet() {
        Client client = connect("pair-settings", "c-settings", null);
        Bundle set = params("key", "volume");
        set.putString("value", "7");
        // The set is committed before replying, so the get right after sees "7".
        assertTrue(client.request(1, 92, 2, set).getBoolean("result"));
        assertEquals("7", client.request(2, 92, 1, params("key", "volume")).getString("value"));
    }

    @Test
    public void settingsWithNoKeyGetNoReply() {
        Client client = connect("pair-nokey", "c-nokey", null);
        // A key is needed for get too: params with only a value, or no params at all, get no
        // reply.
        assertNull(client.request(1, 92, 1, params("value", "7")));
        assertNull(client.request(2, 92, 2, null));
    }

    @Test
    public void downloadStartsIntoTheContentFolderAndIsQueried() {
        Client client = connect("pair-download", "c-download", null);
        Bundle start = params("url", "https://example.com/movie.mp4");
        start.putString("fileName", "movie.mp4");
        long download_id = client.request(1, 82, 1, start).getLong("downloadId");
        DownloadManager.Request request = shadowOf(mService.GetBackgroundDownloadManager()).getRequest(download_id);
        assertEquals(Uri.fromFile(new File(mService.getExternalFilesDir("c-download"), "movie.mp4")),
                shadowOf(request).getDestination());
        // The status set on the shadow request is what the status query reads back.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        Bundle query = new Bundle();
        query.putLong("downloadId", download_id);
        assertEquals(DownloadManager.STATUS_RUNNING, client.request(2, 82, 2, query).getInt("status"));
    }

    @Test
    public void refusedUrlAndUnknownIdAnswerMinusOne() {
        Client client = connect("pair-refused", "c-refused", null);
        Bundle start = params("url", "ftp://example.com/movie.mp4");
        start.putString("fileName", "movie.mp4");
        // The ftp url is refused when the request is built, so the answer is -1.
        assertEquals(-1L, client.request(1, 82, 1, start).getLong("downloadId"));
        Bundle query = new Bundle();
        query.putLong("downloadId", 424242L);
        // An id never enqueued finds no row and answers -1.
        assertEquals(-1, client.request(2, 82, 2, query).getInt("status"));
    }

    @Test
    public void activityStatusOfOwnPairOtherPairAndUnknownContent() {
        Client own = connect("pair-own", "c-own", null);
        Client other = connect("pair-other", "c-other", null);
        // Only the other pair reports a state, paused.
        other.sendInternal("reportActState{\"newState\":4}");
        Bundle reply = own.request(1, 63, 1, null);
        // The own pair without contentId answers its own linked state: destroyed before any
        // report, and not crashed.
        assertEquals(MessengerServerBase.ACTIVITY_destroyed, reply.getInt("state"));
        assertFalse(reply.getBoolean("crashed"));
        assertEquals(MessengerServerBase.ACTIVITY_paused, own.request(2, 63, 1, params("contentId", "c-other"))
                .getInt("state"));
        // With a contentId the answer comes from the shared per-content map; c-unknown has no
        // entry, so it answers destroyed.
        assertEquals(MessengerServerBase.ACTIVITY_destroyed, own.request(3, 63, 1, params("contentId", "c-unknown"))
                .getInt("state"));
    }
}
