/*
 * Runs a TCP server for Wi-Fi mode and turns what the boxes send into sensor updates. onCreate
 * binds the port and starts one accept thread. Each accepted box gets its own reading thread,
 * which cuts the stream into fixed 20-byte packets and posts each one to the main looper, so all
 * decoding and all writes to the shared ProtocolState and BleExtras fields happen on the main
 * thread. The first box to connect opens MainGasActivity. onDestroy closes the server and the box
 * sockets, which makes the blocked accept and read calls throw and ends those threads.
 */
package tw.org.raldetec.control_activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import tw.org.raldetec.app_util.ActivityForExtend;
import tw.org.raldetec.morsensor_multi_gas.R;
import tw.org.raldetec.protocol.ProtocolState;
import tw.org.raldetec.sensordata.BleExtras;
import tw.org.raldetec.sensordata.ImageUtil;

/**
 * Wi-Fi mode: a TCP server on PORT that the boxes set up over BLE connect to. Each box sends
 * 20-byte 0xA3 packets, which are decoded on the main thread and shown on MainGasActivity.
 */
public class WiFiControlActivity extends ActivityForExtend {

    public static final int PORT = 5566;
    /** 0xA3 header, OID, two spare bytes, the records, four trailing bytes. */
    static final int PACKET_LENGTH = 20;

    /**
     * Set in onCreate so that closeScreen, a static call, can finish the running instance from
     * elsewhere; it keeps pointing at the last instance created.
     */
    public static Activity currentActivity;
    /** Addresses of the boxes set up for this server, in the order they were picked. */
    public static List<String> deviceAddresses = new ArrayList<String>();

    /**
     * Built on the main looper, so every runnable posted from the accept and reading threads runs
     * on the UI thread, in posting order.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every accepted socket is kept here so onDestroy can close it. The list is locked because the
     * accept thread adds to it while the main thread iterates over it.
     */
    private final List<Socket> boxes = new ArrayList<Socket>();
    private ServerSocket serverSocket;

    /**
     * Does nothing when no instance has been created yet.
     */
    public static void closeScreen() {
        Log.e("WiFiControlActivity", "mWiFiControlActivity.finish()");
        if (currentActivity != null) {
            currentActivity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_wifi);
        markOpened(2);
        currentActivity = this;
        TextView status = (TextView) findViewById(R.id.tv_Status);
        // When the port cannot be bound, serverSocket stays null and no thread starts; onDestroy
        // checks for that null.
        try {
            serverSocket = new ServerSocket(PORT);
        } catch (IOException e) {
            status.setText("Port " + PORT + " is in use: " + e.getMessage());
            return;
        }
        status.setText("Waiting for Multi-Gas on port " + PORT);
        // accept blocks, so the server loop runs off the main thread.
        new Thread(new Runnable() {
            public void run() {
                serve();
            }
        }).start();
    }

    /**
     * threadState is true while this loop runs: it is set before the first accept and cleared in
     * finally, whichever way the loop ends.
     */
    private void serve() {
        ProtocolState.threadState = true;
        try {
            // The loop ends only by an IOException, as when onDestroy closes serverSocket and the
            // blocked accept throws. index counts accepted connections from 0 and becomes the
            // box's index for every packet that box sends.
            for (int index = 0; ; index++) {
                final Socket box = serverSocket.accept();
                synchronized (boxes) {
                    boxes.add(box);
                }
                final int boxIndex = index;
                // Only the first connection opens the readings screen; later boxes feed the one
                // already open.
                if (index == 0) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            startActivity(new Intent(WiFiControlActivity.this, MainGasActivity.class));
                        }
                    });
                }
                // One thread per box, so a box that sends slowly does not hold up the others.
                new Thread(new Runnable() {
                    public void run() {
                        receive(box, boxIndex);
                    }
                }).start();
            }
        } catch (IOException e) {
            Log.i("WiFiControlActivity", "Server closed: " + e);
        } finally {
            ProtocolState.threadState = false;
        }
    }

    /**
     * readFully blocks until a full 20 bytes arrive, so a packet split across TCP segments is
     * still read whole. A stream that ends mid-packet, or a closed socket, throws and ends this
     * box's loop.
     */
    private void receive(Socket box, final int boxIndex) {
        try {
            DataInputStream in = new DataInputStream(box.getInputStream());
            while (true) {
                // A fresh array is needed each time: the posted runnable holds this array until
                // the main thread runs it, and a shared buffer would be overwritten by the next
                // read first.
                final byte[] packet = new byte[PACKET_LENGTH];
                in.readFully(packet);
                mainHandler.post(new Runnable() {
                    public void run() {
                        onPacket(packet, boxIndex);
                    }
                });
            }
        } catch (IOException e) {
            Log.i("WiFiControlActivity", "Box " + boxIndex + " closed: " + e);
        }
    }

    /**
     * Runs on the main thread. The channel is marked only for an 0xA3 packet whose byte 1 is found
     * in codeList; indexOf gives -1 otherwise and nothing is marked.
     */
    private void onPacket(byte[] packet, int boxIndex) {
        ImageUtil.dispatchPacket(packet, boxIndex, packet.length);
        int channel = BleExtras.codeList.indexOf((short) packet[1]);
        if (packet[0] == (byte) 0xA3 && channel >= 0) {
            ProtocolState.sensorSeen[channel] = true;
        }
        // sensorCount is recounted from sensorSeen each time rather than incremented, so a channel
        // reported twice still counts once; e.g. flags true, false, true give 2.
        ProtocolState.sensorCount = 0;
        for (boolean seen : ProtocolState.sensorSeen) {
            if (seen) {
                ProtocolState.sensorCount++;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The server is closed first so the accept thread stops taking new boxes; then the box
        // sockets are closed, which ends their reading threads.
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            synchronized (boxes) {
                for (Socket box : boxes) {
                    box.close();
                }
            }
        } catch (IOException e) {
            Log.e("WiFiControlActivity", "close: " + e);
        }
    }
}
