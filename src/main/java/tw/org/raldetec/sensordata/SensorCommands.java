package tw.org.raldetec.sensordata;

/**
 * The 20-slot command payloads written to the box's command characteristic; slot 0 is the command
 * byte, which the box repeats at the start of its reply.
 */
public class SensorCommands {

    static short[] command(int... bytes) {
        short[] payload = new short[20];
        for (int i = 0; i < bytes.length; i++) {
            payload[i] = (short) bytes[i];
        }
        return payload;
    }

    /** Answered by the 0x04 firmware version reply. */
    public static short[] firmwareVersion() {
        return command(0x04);
    }

    /** Answered by the 0x02 list of the sensor OIDs the box holds. */
    public static short[] sensorList() {
        return command(0x02);
    }

    public static short[] setTransmissionOnce(short sensorId, short param) {
        return command(0x21, sensorId, 0x00, param);
    }

    public static short[] setTransmissionContinuous(short sensorId, short param) {
        return command(0x21, sensorId, 0x01, param);
    }

    /** Answered by one 0xF3 packet for each sensor. */
    public static short[] sensorData(short sensorId, short param) {
        return command(0xF3, sensorId, param);
    }

    public static short[] stopTransmission(short sensorId, short param) {
        return command(0x22, sensorId, param);
    }

    /** The TCP server the box connects to: port (high, low byte) and IPv4 address. */
    public static short[] setServerAddress(byte portHigh, byte portLow, byte ip1, byte ip2, byte ip3, byte ip4) {
        return command(0x43, portHigh, portLow, ip1, ip2, ip3, ip4);
    }

    public static short[] setTcpConnection(boolean on) {
        return command(0x44, on ? 1 : 0);
    }
}
