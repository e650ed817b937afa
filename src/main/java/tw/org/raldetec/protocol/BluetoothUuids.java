/*
 * Maps the UUID strings of a box's GATT service and of its command and data characteristics to
 * display names.
 */
package tw.org.raldetec.protocol;

import java.util.HashMap;

/** Names of the GATT services and characteristics a Multi-Gas box offers. */
public class BluetoothUuids {

    private static final HashMap<String, String> names = new HashMap<String, String>();

    static {
        names.put("00001523-1212-efde-1523-785feabcd123", "Multi-Gas Service");
        names.put("00001525-1212-efde-1523-785feabcd123", "Multi-Gas Command");
        names.put("00002a37-0000-1000-8000-00805f9b34fb", "Multi-Gas Data");
    }

    /**
     * Matching is on the exact string, so only the full lowercase form of a listed UUID is found;
     * anything else gets fallback.
     */
    public static String lookupName(String uuid, String fallback) {
        String name = names.get(uuid);
        return name == null ? fallback : name;
    }
}
