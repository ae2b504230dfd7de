package callback;

import androidx.activity.result.ActivityResultCallback;

import com.briberel.win4pos.WIN4POS_SET;

/**
 * Result of a single run-time permission request of the settings screen (e.g. the coarse location
 * asked for after the Bluetooth permissions). A denial only shows a notice.
 */
public final class PermissionHandler implements ActivityResultCallback<Boolean> {
    public final int kind;
    public final WIN4POS_SET settings;

    public PermissionHandler(int kind, WIN4POS_SET settings) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public void onActivityResult(Boolean granted) {
        if (granted == null || !granted) {
            settings.showToastMessage(1, "권한을 허용하지 않아 장치 검색 및 연결에 제약이 있을 수 있습니다.");
        }
    }
}
