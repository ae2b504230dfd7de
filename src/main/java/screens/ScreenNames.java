package screens;

/**
 * Tags of the settings screen's fragments by screen number (1 main, 2 devices, 3 POS download,
 * 4 integrity-check history, 5 user settings), as WIN4POS_SET compares them.
 */
public final class ScreenNames {

    private static final String[] NAMES = {
            "Fragment_Main", "Fragment_Device", "Fragment_Posdownload", "Fragment_Verify", "Fragment_User" };

    private ScreenNames() {
    }

    /** Numbers outside 1 to 5 give an empty name. */
    public static String nameOf(int screen) {
        return (screen >= 1 && screen <= NAMES.length) ? NAMES[screen - 1] : "";
    }
}
