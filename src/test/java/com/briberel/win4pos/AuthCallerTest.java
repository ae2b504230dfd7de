/*
 * Drives the built-in test caller WIN4POS_AUTH through its on-screen keys and checks the fpispkpn
 * request URIs it starts, first a card sale and then a cash sale with a keyed number. It also
 * hands authcallback result URIs to the running activity as new intents. The tests check the
 * receipt title and text it shows, and that a cancel built from a shown approval reuses its
 * approval number and date.
 */
package com.briberel.win4pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The built-in test caller WIN4POS_AUTH: its keypad, the request URI it opens and the result it shows. */
@RunWith(RobolectricTestRunner.class)
public class AuthCallerTest {

    /**
     * performClick runs each click listener at once, so the views reflect every key by the time
     * this returns.
     */
    private static void press(WIN4POS_AUTH auth, int... ids) {
        for (int id : ids) {
            auth.findViewById(id).performClick();
        }
    }

    private static String text(WIN4POS_AUTH auth, int id) {
        return ((TextView) auth.findViewById(id)).getText().toString();
    }

    @Test
    public void keypadAmountBecomesACardAndThenACashRequest() {
        WIN4POS_AUTH auth = Robolectric.buildActivity(WIN4POS_AUTH.class).setup().get();
        // Keys 1, 1, 9, back (which drops the 9) and then 0, 0 leave 1100, and the screen derives
        // a vat of 100, one eleventh of the total.
        press(auth, R.id.btn_1, R.id.btn_1, R.id.btn_9, R.id.btn_back, R.id.btn_0, R.id.btn_0);
        assertEquals("1100", text(auth, R.id.edt_total));
        assertEquals("100", text(auth, R.id.edt_vat));
        press(auth, R.id.btn_pay_start);
        // getNextStartedActivity removes the intent it returns, so the later call below sees only
        // the cash request.
        Uri card = shadowOf(auth).getNextStartedActivity().getData();
        assertEquals("fpispkpn", card.getScheme());
        assertEquals("CARD", card.getQueryParameter("cardCashSe"));
        assertEquals("1", card.getQueryParameter("delngSe"));
        assertEquals("1100", card.getQueryParameter("total"));

        // After switching to cash and keying 500, the number field is focused; clear empties only
        // that field, so the total stays 500 and the second 010 becomes cashNum.
        press(auth, R.id.btn_cash_pay, R.id.btn_5, R.id.btn_0, R.id.btn_0, R.id.edt_confirm_num,
                R.id.btn_0, R.id.btn_1, R.id.btn_0, R.id.btn_clear, R.id.btn_0, R.id.btn_1, R.id.btn_0, R.id.btn_pay_start);
        Uri cash = shadowOf(auth).getNextStartedActivity().getData();
        assertEquals("CASH", cash.getQueryParameter("cardCashSe"));
        assertEquals("500", cash.getQueryParameter("total"));
        assertEquals("010", cash.getQueryParameter("cashNum"));
    }

    @Test
    public void resultUriIsShownAndItsCancelIsSent() {
        ActivityController<WIN4POS_AUTH> controller = Robolectric.buildActivity(WIN4POS_AUTH.class).setup();
        Uri result = Uri.parse("authcallback://default?cardCashSe=CARD&delngSe=1&setleSuccesAt=O&confmNo=12345678"
                + "&confmDe=240110&instlmtMonth=0&total=1100&vat=100");
        // The result arrives through onNewIntent, and pausing and resuming around it lets the
        // activity show it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, result)).pause().resume();
        WIN4POS_AUTH auth = controller.get();
        assertEquals("카드승인 성공", text(auth, R.id.txt_receipt_title));
        assertTrue(text(auth, R.id.txt_receipt).contains("confmNo : 12345678\n"));
        // With the checkbox ticked the cancel is sent with cardCashSe UCARD instead of CARD,
        // delngSe 0, and the shown approval number and date as the original.
        press(auth, R.id.checkbox_upay, R.id.btn_cancel, R.id.btn_pay_start);
        Uri cancel = shadowOf(auth).getNextStartedActivity().getData();
        assertEquals("UCARD", cancel.getQueryParameter("cardCashSe"));
        assertEquals("0", cancel.getQueryParameter("delngSe"));
        assertEquals("12345678", cancel.getQueryParameter("srcConfmNo"));
        assertEquals("240110", cancel.getQueryParameter("srcConfmDe"));
    }

    @Test
    public void resultUriWithoutDealAndOutcomeIsShownAsAFailedCancel() {
        ActivityController<WIN4POS_AUTH> controller = Robolectric.buildActivity(WIN4POS_AUTH.class).setup();
        // With no delngSe and no setleSuccesAt the result is titled as a failed card cancel, and
        // the missing deal type is listed as null.
        Uri result = Uri.parse("authcallback://default?cardCashSe=CARD&confmNo=1");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, result)).pause().resume();
        WIN4POS_AUTH auth = controller.get();
        assertEquals("카드취소 실패", text(auth, R.id.txt_receipt_title));
        assertTrue(text(auth, R.id.txt_receipt).contains("delngSe : null\n"));
    }
}
