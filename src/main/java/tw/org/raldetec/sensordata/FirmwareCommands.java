package tw.org.raldetec.sensordata;

/** Payloads for boxes on the old firmware. */
public class FirmwareCommands {

    /** Answered by the 0x05 old firmware version reply. */
    public static short[] oldFirmwareVersion() {
        return SensorCommands.command(0x05);
    }
}
