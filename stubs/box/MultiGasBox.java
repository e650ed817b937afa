package box;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import tw.org.raldetec.sensordata.BleExtras;

/**
 * Stand-in for a Multi-Gas sensor box (a device, not rebuilt here), on Robolectric's Bluetooth
 * shadows. It advertises as "Multi-Gas", offers its GATT service, and answers each command written
 * to it from what it was given: its firmware version, whether it has a Wi-Fi module, and the raw
 * sensor words of its five sensors. Set up for Wi-Fi, it connects over TCP (loopback only) to the
 * server address it was sent and streams its readings there as 0xA3 packets.
 */
public class MultiGasBox {

    static final UUID SERVICE = UUID.fromString("00001523-1212-efde-1523-785feabcd123");
    static final UUID COMMAND = UUID.fromString("00001525-1212-efde-1523-785feabcd123");
    static final UUID DATA = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The sensors' OIDs, in channel order: T/H, CO, CO2, HCHO, PM2.5. */
    static final int[] OIDS = {0x80, 0x84, 0x86, 0x8A, 0x8C};
    static final int WIFI_MODULE = 0xA6;
    /** How long a reply takes over the air. */
    static final long REPLY_DELAY_MS = 50;

    public final String address;
    public final BluetoothDevice device;
    /** Every command written to the box, in order. */
    public final List<byte[]> received = new ArrayList<byte[]>();
    /** The SSID and password as the box put them together from their packets. */
    public String ssid = "", password = "";
    /** The server the box was told to send its readings to. */
    public InetSocketAddress server;
    /** How many 0xA3 packets the box has sent over TCP. */
    public volatile int tcpPacketsSent;
    /** False for a box whose service lacks the command characteristic. */
    public boolean offersCommand = true;

    private final int[] firmware;
    private final boolean wifiModule;
    private volatile int[][] words;
    private volatile boolean poweredOn = true;
    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGatt link;

    /**
     * @param firmware major, minor and patch version
     * @param words    raw sensor words per channel: {temperature, humidity}, {CO}, {CO2}, {HCHO},
     *                 {any, PM2.5}
     */
    public MultiGasBox(String address, int[] firmware, boolean wifiModule, int[][] words) {
        this.address = address;
        this.firmware = firmware;
        this.wifiModule = wifiModule;
        this.words = words;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("Multi-Gas");
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** The box's sensors now read these raw words. */
    public void setWords(int[][] words) {
        this.words = words;
    }

    /** Sends one advertisement: to the scans running now, or to the next scan started. */
    public void advertise() {
        byte[] name = "Multi-Gas".getBytes(StandardCharsets.US_ASCII);
        byte[] advertisement = new byte[name.length + 2];
        advertisement[0] = (byte) (name.length + 1);
        advertisement[1] = 0x09; // complete local name
        System.arraycopy(name, 0, advertisement, 2, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, 0L);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        if (scanner.getScanCallbacks().isEmpty()) {
            scanner.addScanResult(result);
        }
        for (ScanCallback callback : new ArrayList<ScanCallback>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Switched off: drops its link and stops sending. */
    public void powerOff() {
        poweredOn = false;
        if (link != null) {
            shadowOf(link).notifyDisconnection(address);
        }
    }

    /** A phone opens a GATT connection: offer the service and answer what is written to it. */
    private void accept(final BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        data.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        if (offersCommand) {
            service.addCharacteristic(command);
        }
        service.addCharacteristic(data);

        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(data);
        final BluetoothGattCallback phone = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                phone.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                phone.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                phone.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                phone.onCharacteristicWrite(g, c, status);
                byte[] written = c.getValue().clone();
                received.add(written);
                for (final byte[] reply : answer(written)) {
                    air.postDelayed(new Runnable() {
                        public void run() {
                            if (poweredOn && !shadow.isClosed()) {
                                data.setValue(reply);
                                phone.onCharacteristicChanged(gatt, data, reply);
                            }
                        }
                    }, REPLY_DELAY_MS);
                }
            }
        });
        link = gatt;
        air.postDelayed(new Runnable() {
            public void run() {
                if (poweredOn) {
                    shadow.notifyConnection(address);
                }
            }
        }, REPLY_DELAY_MS);
    }

    /** The packets the box sends back for one command. */
    List<byte[]> answer(byte[] command) {
        List<byte[]> replies = new ArrayList<byte[]>();
        int code = command[0] & 0xFF;
        switch (code) {
            case 0x04:
                replies.add(packet(0x04, firmware[0], firmware[1], firmware[2]));
                break;
            case 0x02:
                replies.add(packet(0x02, OIDS.length + (wifiModule ? 1 : 0), OIDS[0], OIDS[1], OIDS[2], OIDS[3],
                        OIDS[4], wifiModule ? WIFI_MODULE : 0));
                break;
            case 0xF3:
                for (int channel = 0; channel < OIDS.length; channel++) {
                    byte[] reply = packet(0xF3, OIDS[channel]);
                    byte[] record = record(channel, 18);
                    System.arraycopy(record, 0, reply, 2, record.length);
                    replies.add(reply);
                }
                break;
            case 0x41:
                ssid = (command[1] == 1 ? "" : ssid) + text(command);
                replies.add(packet(0x41, command[1]));
                break;
            case 0x42:
                password = (command[1] == 1 ? "" : password) + text(command);
                replies.add(packet(0x42, command[1]));
                break;
            case 0x43:
                try {
                    InetAddress ip = InetAddress.getByAddress(Arrays.copyOfRange(command, 3, 7));
                    server = new InetSocketAddress(ip, ((command[1] & 0xFF) << 8) | (command[2] & 0xFF));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                byte[] reply = packet(0x43);
                System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, reply, 1, 4);
                String[] mac = address.split(":");
                for (int i = 0; i < 6; i++) {
                    reply[5 + i] = (byte) Integer.parseInt(mac[i], 16);
                }
                replies.add(reply);
                break;
            case 0x44:
                replies.add(packet(0x44, command[1]));
                if (command[1] == 1 && server != null) {
                    startTcp(server);
                }
                break;
            default:
                replies.add(packet(0xE1, code));
                break;
        }
        return replies;
    }

    /** A channel's raw words as big-endian bytes, cut or padded to length. */
    byte[] record(int channel, int length) {
        byte[] record = new byte[length];
        int[] channelWords = words[channel];
        for (int i = 0; i < channelWords.length && 2 * i + 1 < length; i++) {
            record[2 * i] = (byte) (channelWords[i] >> 8);
            record[2 * i + 1] = (byte) channelWords[i];
        }
        return record;
    }

    /**
     * A 20-byte 0xA3 packet for the TCP server: header, OID, two spare bytes, then as many records
     * of the OID's length (BleExtras.lengthOf) as fit before the four trailing bytes.
     */
    byte[] tcpPacket(int channel) {
        byte[] packet = packet(0xA3, OIDS[channel]);
        int length = BleExtras.lengthOf((short) (byte) OIDS[channel]);
        byte[] record = record(channel, length);
        for (int at = 4; at + length <= 16; at += length) {
            System.arraycopy(record, 0, packet, at, length);
        }
        return packet;
    }

    private void startTcp(final InetSocketAddress to) {
        if (!to.getAddress().isLoopbackAddress()) {
            throw new IllegalStateException("The box stand-in only connects to this machine: " + to);
        }
        Thread sender = new Thread(new Runnable() {
            public void run() {
                for (int attempt = 0; attempt < 200 && poweredOn; attempt++) {
                    try (Socket socket = new Socket()) {
                        socket.connect(to, 1000);
                        OutputStream out = socket.getOutputStream();
                        // Streams a round of readings every 100 ms, for at most a minute.
                        for (int round = 0; round < 600 && poweredOn; round++) {
                            for (int channel = 0; channel < OIDS.length; channel++) {
                                out.write(tcpPacket(channel));
                                tcpPacketsSent++;
                            }
                            out.flush();
                            Thread.sleep(100);
                        }
                        return;
                    } catch (Exception notYetListening) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }, "multi-gas-box-tcp");
        sender.setDaemon(true);
        sender.start();
    }

    private static String text(byte[] command) {
        int end = 2;
        while (end < command.length && command[end] != 0) {
            end++;
        }
        return new String(command, 2, end - 2, StandardCharsets.UTF_8);
    }

    private static byte[] packet(int... bytes) {
        byte[] packet = new byte[20];
        for (int i = 0; i < bytes.length; i++) {
            packet[i] = (byte) bytes[i];
        }
        return packet;
    }
}
