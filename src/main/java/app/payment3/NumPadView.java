/*
 * A numeric keypad panel for payment entry: it inflates its own layout, attaches one
 * KeypadListener to the digit, "010", back and clear keys, and keeps the typed characters in
 * numberBuilder. setPutNum edits that buffer, copies it to number and shows a masked copy in
 * txt_number, while setCardNumber and setTxtNumber replace the value wholesale. keyPadType chooses
 * the length cap, and setEnableBtns locks digit entry once a card number arrives. The close,
 * cancel and approval buttons report to whatever listener setClickListener receives, and
 * setLayoutParams scales the status, timer and action-button text to the panel height.
 */
package app.payment3;

import font.TextSizer;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;


import com.briberel.win4pos.R;

public final class NumPadView extends FrameLayout {

    /**
     * Upper limit on buffered characters while keyPadType is "CASH"; setPutNum uses 25 for every
     * other type.
     */
    public final int maxDigits = 13;
    public Context context;
    /**
     * Holds the keyed characters; setPutNum recreates it if null and copies it to number after
     * each edit.
     */
    public StringBuilder numberBuilder;
    public String number;
    public TextView numberView;
    public Button approvalButton;
    /**
     * Compared with equals in setPutNum, so it must be exactly "CASH" to get the 13-character cap.
     */
    public String keyPadType = "CASH";

    public View.OnClickListener clickListener;


    public NumPadView(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.view_num_pad, this);
        numberBuilder = new StringBuilder();
        numberView = (TextView) findViewById(R.id.txt_number);

        // A single KeypadListener, built with this view, is attached to every key below, including
        // the clear key, which is a ConstraintLayout rather than a Button.
        KeypadListener keypadListener = new KeypadListener(this);
        ((Button) findViewById(R.id.btn_number_0)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.btn_number_1)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.btn_number_2)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.btn_number_3)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.btn_number_4)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.btn_number_5)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.btn_number_6)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.btn_number_7)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.btn_number_8)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.btn_number_9)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.btn_number_back)).setOnClickListener(keypadListener);
        ((Button) findViewById(R.id.btn_number_010)).setOnClickListener(keypadListener);
        ((ConstraintLayout) findViewById(R.id.btn_clear)).setOnClickListener(keypadListener);

        Button cancelButton = (Button) findViewById(R.id.btn_payment_cancel);
        approvalButton = (Button) findViewById(R.id.btn_approval_request);

    }

    /**
     * Card number masking: characters 3 to 6 are replaced with '*'.
     */
    public static String maskNumber(String cardNumber) {
        // Null input fails here with a NullPointerException; strings shorter than four characters
        // come back unchanged.
        int size = cardNumber.length();
        if (size < 4) {
            return cardNumber;
        }
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < size; i++) {
            char c = cardNumber.charAt(i);
            // Zero-based indices 3 through 6 become '*', so "1234567890" gives "123****890" and
            // "12345" gives "123**".
            if (i < 3 || i > 6) {
                sb.append(c);
            } else {
                sb.append("*");
            }
        }
        return sb.toString();
    }

    /**
     * Shows the card number with 'F' masked as '*' and disables the number buttons.
     */
    public void setCardNumber(final String rcvData) {

        // number is set on the calling thread, while the display work below is posted to the UI
        // thread; the cast needs the view to have been created with an Activity context.
        this.number = rcvData;

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setEnableBtns(false);
                // Text size is the view width split per character, so a 600-pixel view and a
                // 16-character number give 37.5.
                TextSizer.textAutoSize((float) numberView.getWidth() / rcvData.length(), numberView);
                // Only the text shown is changed; number keeps any 'F' characters.
                numberView.setText(number.replaceAll("F", "*"));
            }
        });
    }



    /**
     * Sets the listener for the close, cancel and approval buttons.
     */
    public void setClickListener(OnClickListener clickListener) {
        // All three buttons share this one listener, which receives the clicked view.
        this.clickListener = clickListener;
        this.findViewById(R.id.btn_pad_view_close).setOnClickListener(this.clickListener);
        this.findViewById(R.id.btn_payment_cancel).setOnClickListener(this.clickListener);
        this.findViewById(R.id.btn_approval_request).setOnClickListener(this.clickListener);
    }

    /**
     * True 카드번호 입력 가능
     */
    public void setEnableBtns(boolean enable) {
        ((Button) findViewById(R.id.btn_number_0)).setEnabled(enable);
        ((Button) findViewById(R.id.btn_number_1)).setEnabled(enable);
        ((Button) findViewById(R.id.btn_number_2)).setEnabled(enable);
        ((Button) findViewById(R.id.btn_number_3)).setEnabled(enable);
        ((Button) findViewById(R.id.btn_number_4)).setEnabled(enable);
        ((Button) findViewById(R.id.btn_number_5)).setEnabled(enable);
        ((Button) findViewById(R.id.btn_number_6)).setEnabled(enable);
        ((Button) findViewById(R.id.btn_number_7)).setEnabled(enable);
        ((Button) findViewById(R.id.btn_number_8)).setEnabled(enable);
        ((Button) findViewById(R.id.btn_number_9)).setEnabled(enable);
        ((Button) findViewById(R.id.btn_number_0)).setEnabled(enable);
        ((Button) findViewById(R.id.btn_number_010)).setEnabled(enable);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Sizes follow the new height: at 1000 pixels the two buttons get 35 and the status and
        // timer texts 28. params must not be null.
        float textSize = 0.035f * params.height;
        TextSizer.textAutoSize(textSize * 0.8f, (TextView) findViewById(R.id.txt_cashpad_status));
        TextSizer.textAutoSize(textSize * 0.8f, (TextView) findViewById(R.id.txt_timer));
        TextSizer.textAutoSize(textSize, (Button) findViewById(R.id.btn_payment_cancel));
        TextSizer.textAutoSize(textSize, (Button) findViewById(R.id.btn_approval_request));
    }

    /**
     * Takes a digit string such as "7" or "010", or the words "back" or "clear", edits the buffer,
     * then refreshes number and the masked display.
     */
    public void setPutNum(String text) {
        if (numberBuilder == null) {
            numberBuilder = new StringBuilder();
        }

        boolean isDigit;
        try {
            // Digit detection relies on parsing, so "010" counts as a digit key and is appended as
            // three characters; text that does not parse goes to the back and clear branch.
            Integer.parseInt(text);
            isDigit = true;
        } catch (NumberFormatException e) {
            isDigit = false;
        }

        if (isDigit) { // 숫자버튼 클릭
            int maxlength = keyPadType.equals("CASH") ? maxDigits : 25;
            // A key is appended only if all its characters fit: with 12 characters buffered in
            // CASH mode, "5" fits (13) but "010" (15) is dropped whole.
            if (maxlength >= numberBuilder.length() + text.length()) {
                numberBuilder.append(text);
            }
        } else {
            // The length check keeps back from deleting at index -1 on an empty buffer; words
            // other than back and clear change nothing.
            if (numberBuilder.length() > 0) { // back, clear버튼 클릭
                if (text.equals("back")) {
                    numberBuilder.deleteCharAt(numberBuilder.length() - 1);
                } else if (text.equals("clear")) {
                    numberBuilder.delete(0, numberBuilder.length());
                }
            }
        }

        // Runs after every key, even a rejected one, so number and the display match the buffer
        // afterwards.
        setNumber(numberBuilder.toString());
        String maskNumber = maskNumber(numberBuilder.toString());
        numberView.setText(maskNumber);
    }


    /**
     * Replaces number and the display without touching numberBuilder, so a later key press
     * rebuilds both from the old buffer.
     */
    public void setTxtNumber(String number) {
        setNumber(number);
        String maskNumber = maskNumber(number);
        numberView.setText(maskNumber);
    }


    public void setKeyPadType(String type) {
        this.keyPadType = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String s) {
        this.number = s;
    }

    public void setStatus(String message) {
        ((TextView) findViewById(R.id.txt_cashpad_status)).setText(message);
    }

    /**
     * Formats sec into the fixed countdown sentence shown in txt_timer.
     */
    public void setTimer(int sec) {
        ((TextView) findViewById(R.id.txt_timer)).setText(String.format("%d 초 이후 결제가 종료 됩니다.", sec));
    }

}
