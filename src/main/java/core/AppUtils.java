package core;

import app.payment.core.StringUtils;
import util.AppState;

/**
 * Fillers and wipes of the reader request builder (bodies in StringUtils).
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static String padding(int n) { return StringUtils.repeatSpace(n); }
    public static void wipe(byte[] b) { StringUtils.wipe(b); }
    public static void maskRange(byte[] b, int off, int len) { StringUtils.wipe(b, off, len); }
    public static byte[] wipeRange(byte[] b, int off, int len) { return StringUtils.copyRange(b, off, len); }
    /** Readers whose frames use the type-C layout. */
    public static boolean isKnownType(String deviceType) { return AppState.TYPE_C.equals(deviceType); }
}
