package com.seldanix.service_server_core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on a TCP port for the cast linker. It takes one linker connection at a time and hands
 * each UTF-8 line it reads to every dispatcher site. getInstance() is null until start() binds
 * the port.
 */
public class CastLinkerSocketReceiver {
    private static final String TAG = "CastLinkerSocketReceiver";
    private static CastLinkerSocketReceiver sInstance;
    private ServerSocket mServerSocket;
    private volatile Writer mLinkerWriter;
    private CopyOnWriteArrayList<ReceiverDispatcherServerSite> mSites =
            new CopyOnWriteArrayList<ReceiverDispatcherServerSite>();

    public static synchronized CastLinkerSocketReceiver getInstance() {
        return sInstance;
    }

    /**
     * A second start keeps the receiver that is already listening.
     */
    public static synchronized void start(int port) {
        if (sInstance != null) {
            return;
        }
        try {
            sInstance = new CastLinkerSocketReceiver(new ServerSocket(port));
        }
        catch (IOException e) {
            Log.e(TAG, "start(): failed to listen on port " + port + " " + e);
        }
    }

    private CastLinkerSocketReceiver(ServerSocket server_socket) {
        mServerSocket = server_socket;
        Thread accept_thread = new Thread(new Runnable() {
            public void run() {
                while (!mServerSocket.isClosed()) {
                    acceptLinker();
                }
            }
        });
        accept_thread.setDaemon(true);
        accept_thread.start();
    }

    public void addSite(ReceiverDispatcherServerSite site) {
        mSites.add(site);
    }

    /**
     * Writes one line to the connected linker. Returns false when none is connected or the write
     * fails.
     */
    public synchronized boolean sendLine(String line) {
        if (mLinkerWriter == null) {
            return false;
        }
        try {
            mLinkerWriter.write(line + "\n");
            mLinkerWriter.flush();
            return true;
        }
        catch (IOException e) {
            Log.e(TAG, "sendLine(): write failed " + e);
            return false;
        }
    }

    private void acceptLinker() {
        try (Socket socket = mServerSocket.accept()) {
            Log.i(TAG, "acceptLinker(): linker connected from " + socket.getRemoteSocketAddress());
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8));
            mLinkerWriter = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            String line;
            while ((line = reader.readLine()) != null) {
                for (ReceiverDispatcherServerSite site: mSites) {
                    site.OnLinkerMessage(line);
                }
            }
        }
        catch (IOException e) {
            Log.e(TAG, "acceptLinker(): " + e);
        }
        synchronized (this) {
            mLinkerWriter = null;
        }
        Log.i(TAG, "acceptLinker(): linker disconnected");
    }
}
