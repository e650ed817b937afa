package tw.org.raldetec.protocol;

import tw.org.raldetec.sensordata.BleExtras;

/** What the Wi-Fi (TCP) side has received: which sensor channels have reported, and whether its server runs. */
public class ProtocolState {

    public static int sensorCount = 0;
    public static boolean[] sensorSeen = new boolean[BleExtras.channelCount];
    public static boolean threadState = false;
}
