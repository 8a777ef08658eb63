/*
 * Drives the cast linker path end to end over a real loopback socket to the service's linker port.
 * Lines a linker writes must reach only clients whose activity is active, and a client's class 72
 * cmd 1 must be written back to the linker. linkerLines picks the linker forwards out of all
 * messages a client has received.
 */
package com.seldanix.service_server_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CastLinkerTest extends ServiceTestBase {
    private static List<String> linkerLines(Client client) {
        List<String> lines = new ArrayList<String>();
        for (Message msg: client.mReceived) {
            Bundle data = msg.getData();
            // Only server-sent class 72, cmd 1 messages are linker forwards; every other received
            // message is skipped.
            if (msg.what == MessengerServer.MSG_ipc_message && data.getInt("class") == 72 && data.getInt("cmd") == 1) {
                lines.add(data.getBundle("params").getString("msg"));
            }
        }
        return lines;
    }

    private static void writeLine(Socket linker, String line) throws Exception {
        Writer writer = new OutputStreamWriter(linker.getOutputStream(), StandardCharsets.UTF_8);
        // The receiver reads whole lines, so without the newline the message would never be
        // delivered.
        writer.write(line + "\n");
        writer.flush();
    }

    @Test
    public void linkerLineReachesActiveClientsOnly() throws Exception {
        Client paused = connect("pair-linker-paused", "c-linker-paused", null);
        // State 4 leaves this client paused, so it must not get the line.
        paused.sendInternal("reportActState{\"newState\":4}");
        // This client never reports, so its state stays destroyed.
        Client destroyed = connect("pair-linker-destroyed", "c-linker-destroyed", null);
        Client active = connect("pair-linker-active", "c-linker-active", null);
        active.sendInternal("reportActState{\"newState\":1}");
        try (Socket linker = new Socket("127.0.0.1", MessengerServer.CAST_LINKER_PORT)) {
            // Non-ASCII text checks the UTF-8 handling on both ends.
            writeLine(linker, "play \u00e9t\u00e9");
            waitFor(() -> !linkerLines(active).isEmpty());
        }
        assertEquals(List.of("play \u00e9t\u00e9"), linkerLines(active));
        assertTrue(linkerLines(paused).isEmpty());
        assertTrue(linkerLines(destroyed).isEmpty());
    }

    @Test
    public void clientLineIsWrittenToTheConnectedLinker() throws Exception {
        Client client = connect("pair-linker-writer", "c-linker-writer", null);
        client.sendInternal("reportActState{\"newState\":1}");
        try (Socket linker = new Socket("127.0.0.1", MessengerServer.CAST_LINKER_PORT)) {
            // Bounds the readLine below, so a missing write fails the test instead of hanging it.
            linker.setSoTimeout(5000);
            // Accepting runs on a background thread; the round trip of "hello" proves the linker
            // is connected, and its writer set, before the client sends.
            writeLine(linker, "hello");
            waitFor(() -> !linkerLines(client).isEmpty());
            assertTrue(client.request(1, 72, 1, params("msg", "volume 5")).getBoolean("result"));
            BufferedReader reader = new BufferedReader(new InputStreamReader(linker.getInputStream(),
                    StandardCharsets.UTF_8));
            assertEquals("volume 5", reader.readLine());
        }
        // Once the socket closes the receiver clears its writer and sendLine answers false;
        // waitFor retries until the disconnect has been seen.
        waitFor(() -> !client.request(2, 72, 1, params("msg", "volume 6")).getBoolean("result"));
    }
}
