package app.settings;

/**
 * Text sizes of the device settings screen, run on the UI thread when its view is created.
 */
public final class TextSizeTask implements Runnable {
    public final DeviceSettingFragment fragment;

    public TextSizeTask(DeviceSettingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        new ConnectTextSizeUpdater(fragment).run();
    }
}
