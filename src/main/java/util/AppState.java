package util;

/**
 * The app's static state, shared by the screens, the devices, the service and the receivers.
 */
public final class AppState {
    /** Set by WIN4POSApplication.onTrimMemory when the app is sent to the background. */
    public static boolean inBackground;

    private AppState() {
    }
}
