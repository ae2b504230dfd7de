/*
 * Handles the numeric keypad of a NumPadView. Each key's tag is either digits to append, back, or
 * clear, and after every press the view's number and masked display are refreshed from the shared
 * numberBuilder.
 */
package app.payment3;

import android.view.View;

public final class KeypadListener implements View.OnClickListener {
    public final NumPadView owner;

    public KeypadListener(NumPadView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        NumPadView numPadView = this.owner;
        if (numPadView.numberBuilder == null) {
            numPadView.numberBuilder = new StringBuilder();
        }
        // Every key must carry a tag; a tag counts as digits if Integer.parseInt accepts it.
        String tag = view.getTag().toString();
        int v = 0;
        try {
            Integer.parseInt(tag);
            v = 1;
        } catch (NumberFormatException ignored) {
        }
        if (v != 0) {
            // Digits are appended only if the whole tag fits: with maxDigits 7 in CASH mode and 6
            // digits typed, a tag of 00 is rejected.
            int limit = 25;
            if (numPadView.keyPadType.equals("CASH")) {
                limit = numPadView.maxDigits;
            }
            if (limit >= numPadView.numberBuilder.length() + tag.length()) {
                numPadView.numberBuilder.append(tag);
            }
        } else if (numPadView.numberBuilder.length() > 0) {
            if (tag.equals("back")) {
                final StringBuilder builder = numPadView.numberBuilder;
                builder.deleteCharAt(builder.length() - 1);
            } else if (tag.equals("clear")) {
                final StringBuilder builder2 = numPadView.numberBuilder;
                builder2.delete(0, builder2.length());
                View.OnClickListener onButtonClickListener = numPadView.clickListener;
                onButtonClickListener.onClick(view);
            }
        }
        numPadView.setNumber(numPadView.numberBuilder.toString());
        numPadView.numberView.setText(NumPadView.maskNumber(numPadView.numberBuilder.toString()));
    }
}
