package util;

import java.util.HashMap;

/**
 * Names of the reader's hardware types and functions as the device info frame codes them.
 */
public final class DeviceConstants {

    /** Hardware type code (one character) -> type name; IC-capable types contain "IC". */
    public static final HashMap<String, String> HW_TYPES = new HashMap<>();
    static {
        HW_TYPES.put("1", "MSR");
        HW_TYPES.put("2", "IC");
        HW_TYPES.put("3", "IC/MSR");
        HW_TYPES.put("4", "IC/MSR/RF");
    }

    /** Function i is available when character i of the function flags is '1'. */
    public static final String[] FUNCTION_NAMES = { "MSR", "IC", "RF", "PIN", "SIGN", "MST ON/OFF" };

    private DeviceConstants() {
    }
}
