package tw.org.raldetec.sensordata;

import java.util.ArrayList;
import java.util.List;

/**
 * Static registry of the sensor channel configuration and the OID tables.
 */
public class BleExtras {

    // ── Channel configuration ─────────────────────────────────────────────────
    /** Number of sensor channels (0-4). */
    public static int channelCount = 5;

    /** The phone's TCP server that a Wi-Fi box connects to: port (high, low byte), IPv4 address. */
    public static byte portHigh, portLow, ip1, ip2, ip3, ip4;

    // ── BLE packet buffer ─────────────────────────────────────────────────────
    public static List<short[]>  packetList      = new ArrayList<short[]>();
    public static List<Short>    codeList        = new ArrayList<Short>();
    public static boolean[]      channelEnabled  = new boolean[channelCount];

    // ── Wi-Fi set-up packets: SSID and password, a second packet only for long text ──
    public static short ssidPacket1[]     = new short[20];
    public static short ssidPacket2[]     = new short[20];
    public static short passwordPacket1[] = new short[20];
    public static short passwordPacket2[] = new short[20];

    public static String protocolTag = "PROTOCOL";
    /** The box to connect to, as the BLE list or an NFC tag gave it. */
    public static String deviceAddress = "";

    /**
     * Returns the byte-length of a single record for a given OID.
     */
    public static short lengthOf(short oid) {
        // OIDs are signed byte values, so -128 is 0x80 and -116 is 0x8C.
        switch (oid) {
            case -128: return 0x04;
            case -124: return 0x02;
            case -122: return 0x02;
            case -120: return 0x05;
            case -118: return 0x02;
            case -116: return 0x0C;
            case -96:  return 0x1A;
            case -94:  return 0x02;
            case -92:  return 0x12;
            case -88:  return 0x02;
            case -64:  return 0x02;
            case -60:  return 0x02;
            case -58:  return 0x02;
            case -56:  return 0x12;
            case -48:  return 0x12;
            case -18:  return 0x02;
            case 82:   return 0x08;
            // Unknown OIDs give length 0, which ImageUtil.processRecords treats as "skip this
            // channel".
            default:   return 0;
        }
    }

    /** Returns the first supported OID found in the received packet. */
    public static short findKnownCode(short[] buffer) {
        short[] knownCodes = {-128,-124,-122,-120,-118,-116,-96,-94,-92,
                              -88,-64,-60,-58,-56,-18,82};
        // Scans in buffer order, so the first matching entry in the packet wins, not the first
        // code in the table.
        for (short value : buffer) {
            for (short code : knownCodes) {
                if (value == code) {
                    return code;
                }
            }
        }
        // Falls back to 0xD0 when nothing matches; lengthOf gives it a record length of 18.
        return -48;
    }

    /** Returns how many entries of a sensor-ID buffer are set. */
    public static int countSensors(short[] ids) {
        int count = 0;
        for (short id : ids) {
            if (id != 0) {
                count++;
            }
        }
        return count;
    }

    /** Returns the human-readable sensor name for an OID. */
    public static String labelOf(short oid) {
        // Some labelled OIDs, such as 0xA6 and 0xAA, have no record length and are skipped when
        // decoding.
        switch (oid) {
            case -128:  return "0x80 Temp/Humi";
            case -124:  return "0x84 CO";
            case -122:  return "0x86 CO2";
            case -120:  return "0x88 Pressure";
            case -118:  return "0x8A HCHO";
            case -116:  return "0x8C PM2.5";
            case -96:   return "0xA0 SpO2";
            case -94:   return "0xA2 Alcohol";
            case -92:   return "0xA4 Mic";
            case -90:   return "0xA6 Wi-Fi";
            case -88:   return "0xA8 PIR";
            case -86:   return "0xAA Battery";
            case -64:   return "0xC0 UV";
            case -60:   return "0xC4 IRD";
            case -58:   return "0xC6 USD";
            case -56:   return "0xC8 IRI";
            case -48:   return "0xD0 IMU";
            case -18:   return "0x11 Pressure";
            case 2:     return "0x02 Current";
            case 82:    return "0x52 Color";
            default:    return "";
        }
    }
}
