/*
 * Receives the result of one of two permission requests made from the settings activity, chosen by
 * kind. Kind 0 expects a single Boolean and fetches a push token when it is granted. Any other
 * kind expects a map of permission name to Boolean and requests coarse location only if both
 * Bluetooth scan and connect were granted. Any denial shows a notice instead.
 */
package app.pay.base;

import android.util.Log;

import androidx.activity.result.ActivityResultCallback;

import com.briberel.win4pos.WIN4POS_SET;

public final class PermissionResultHandler implements ActivityResultCallback {
    public final WIN4POS_SET settings;
    public final int kind;

    public PermissionResultHandler(WIN4POS_SET settingsActivity, int kind) {
        this.kind = kind;
        this.settings = settingsActivity;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (kind) {
            case 0: {
                Boolean isGranted = (Boolean) result;
                WIN4POS_SET activity = settings;
                if (isGranted) {
                    activity.fetchPushToken();
                } else {
                    activity.showNotice(1, "푸시 알림 권한을 허용하지 않아 업데이트 및 앱 관련 알림을 받을 수 없습니다.");
                }
                break;
            }
            default: {
                java.util.Map permissions = (java.util.Map) result;
                WIN4POS_SET activity = settings;
                Log.d("PERMISSIONS", "Launcher result: " + permissions.toString());
                // A permission missing from the map yields null, which counts as denied.
                Boolean scanGranted = (Boolean) permissions.get(android.Manifest.permission.BLUETOOTH_SCAN);
                Boolean connectGranted = (Boolean) permissions.get(android.Manifest.permission.BLUETOOTH_CONNECT);
                if (scanGranted != null && scanGranted && connectGranted != null && connectGranted) {
                    activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION});
                } else {
                    activity.showNotice(1, "블루투스 권한 미 허용 으로 블루투스 연결및 조회에 제약이 있을 수 있습니다.");
                }
                break;
            }
        }
    }
}
