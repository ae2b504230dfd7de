/*
 * Builds, on the first run, a centered dialog view inside topFrame whose confirm button opens a
 * web page and closes the activity; later runs only resize it. Its width comes from pendingState
 * and its height from pendingCount, both read from the activity on every run.
 */
package app.pay.base;

import font.TextSizer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout.LayoutParams;

import com.briberel.win4pos.R;

import app.ui.popup.UpdateDialogView;
import app.payment.core.StringUtils;

public final class ConfirmButtonSetup implements Runnable {
    public final BasePosActivity payScreen;

    public ConfirmButtonSetup(BasePosActivity a) {
        payScreen = a;
    }

    @Override
    public void run() {
        // Message text size scales with the view height: a pendingCount of 500 gives 0.034 × 500 ×
        // 0.8 = 13.6. It is applied only when the view is first built, not on resize.
        float targetSize = (float) (0.034F * payScreen.pendingCount * 0.8);

        if (payScreen.confirmButton == null) {
            payScreen.confirmButton = new UpdateDialogView(payScreen.self);

            LayoutParams params = new LayoutParams(
                    payScreen.pendingState,
                    payScreen.pendingCount
            );
            params.gravity = Gravity.CENTER;
            payScreen.confirmButton.setLayoutParams(params);

            TextSizer.setTextSize(targetSize, payScreen.confirmButton.messageView);
            payScreen.topFrame.addView(payScreen.confirmButton);

            payScreen.confirmButton.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only clicks on the view with id btn_confirm act; any other id is ignored.
                    if (v.getId() == R.id.btn_confirm) {
                        BasePosActivity a = payScreen;
                        a.getPackageName();
                        try {
                            // An empty updateUrl is replaced by a built-in page and stored back on
                            // the activity. If no app can open the stored address, the built-in
                            // page is tried once more.
                            if (StringUtils.isEmpty(a.updateUrl)) {
                                a.updateUrl = "https://www.payservice.example/mMerchant.do";
                            }
                            Uri uri = Uri.parse(a.updateUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            a.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Uri uri = Uri.parse("https://www.payservice.example/mMerchant.do");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            try {
                                a.startActivity(intent);
                            } catch (ActivityNotFoundException ignored) {
                                // No app can open web links; nothing to launch.
                            }
                        }
                        // The activity finishes after the attempt whether or not a browser was
                        // found.
                        a.finish();
                    }
                }
            });
        } else {
            // On reuse the listener set at creation stays in place; only width, height and gravity
            // are refreshed.
            LayoutParams p = (LayoutParams) payScreen.confirmButton.getLayoutParams();
            p.width = payScreen.pendingState;
            p.height = payScreen.pendingCount;
            p.gravity = Gravity.CENTER;
            payScreen.confirmButton.setLayoutParams(p);
        }
    }
}
