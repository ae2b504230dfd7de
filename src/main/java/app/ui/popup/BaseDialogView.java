/*
 * Inflates the base_dialog confirm/cancel popup. For the "CAT" device type only, it appends an
 * extra notice line to the message text the layout already holds. setFontSize resizes that message
 * and both buttons.
 */
package app.ui.popup;
import app.payment.core.StringUtils;


import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;



import font.TextSizer;
import com.briberel.win4pos.R;

public final class BaseDialogView extends FrameLayout {
    public View rootView;

    /**
     * Assigned only in the "CAT" branch, so it stays null for every other device type.
     */
    public TextView messageView;

    public BaseDialogView(FragmentActivity activity, String deviceType) {
        super(activity);
        rootView = inflate(activity, R.layout.base_dialog, this);

        // Calling equals on the constant means a null deviceType does not throw. Any type that
        // doesn't match leaves the layout text as inflated.
        if("CAT".equals(deviceType)) {
            messageView = rootView.findViewById(R.id.txt_message);
            String message = StringUtils.concat(messageView.getText().toString(), "\n(CAT 장치를 제외한 연결 된 장치는 삭제 됩니다.)");
            messageView.setText(message);
        }
    }

    // 폰트 사이즈 조절
    public void setFontSize(float fontSize) {
        TextSizer.setTextSize(fontSize, (TextView) rootView.findViewById(R.id.txt_message));
        TextSizer.setTextSize(fontSize, (Button) rootView.findViewById(R.id.btn_popup_cancel));
        TextSizer.setTextSize(fontSize, (Button) rootView.findViewById(R.id.btn_popup_confirm));
    }

}
