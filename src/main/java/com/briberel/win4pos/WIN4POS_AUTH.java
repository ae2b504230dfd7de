package com.briberel.win4pos;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

import app.payment.core.StringUtils;

public class WIN4POS_AUTH extends Activity implements View.OnClickListener {
    public CheckBox upayCheckBox;
    public EditText totalEdit;
    public EditText vatEdit;
    public EditText installmentEdit;
    public EditText authNoEdit;
    public EditText authDateEdit;
    public EditText confirmNumEdit;

    public TextView payTypeText;
    public TextView receiptTitleView;
    public TextView confirmNumView;
    public TextView receiptView;
    public TextView installmentView;

    public Button cardPayButton;
    public Button cashPayButton;
    public Button payStartButton;

    /**
     * Data of the intent last read in onResume; null when the activity was opened without a
     * callback URL.
     */
    public Uri callbackUri;

    /**
     * Values from the last callback result, kept for the cancel button; null until a callback has
     * been read, or when that parameter was absent.
     */
    public String savedConfirmNo;
    public String savedConfirmDate;
    public String savedTotal;
    public String savedVat;
    public String savedInstallment;

    /**
     * Digits typed on the keypad for the field named by inputTarget; resetForm sets it to null and
     * the next keypad or field click recreates it.
     */
    public StringBuilder inputBuffer;
    /**
     * One of "total", "installment" or "confirm_num"; set to "total" in onCreate and changed only
     * by clicking one of those three fields.
     */
    public String inputTarget;

    /**
     * Returns the form to an empty entry of the current payment kind: a label containing 카드
     * (including 카드취소) becomes 카드결제, anything else 현금결제. Setting the total to "0" also fires the
     * total watcher, which sets VAT to "0". The saved callback values are kept, so cancel still
     * works after a reset.
     */
    public final void resetForm() {
        if (payTypeText != null) {
            payTypeText.setText(payTypeText.getText().toString().contains("카드") ? "카드결제" : "현금결제");
        }

        if (receiptView != null) {
            receiptView.setText("");
        }

        if (totalEdit != null) {
            totalEdit.setText("0");
        }

        if (vatEdit != null) {
            vatEdit.setText("0");
        }

        if (installmentEdit != null) {
            installmentEdit.setText("0");
        }

        if (authNoEdit != null) {
            authNoEdit.setText("");
        }

        if (authDateEdit != null) {
            authDateEdit.setText("");
        }

        if (confirmNumEdit != null) {
            confirmNumEdit.setText("");
        }

        if (inputBuffer != null) {
            inputBuffer.setLength(0);
            inputBuffer = null;
        }

        if (payStartButton != null) {
            payStartButton.setText("결제시작");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_0:
            case R.id.btn_1:
            case R.id.btn_2:
            case R.id.btn_3:
            case R.id.btn_4:
            case R.id.btn_5:
            case R.id.btn_6:
            case R.id.btn_7:
            case R.id.btn_8:
            case R.id.btn_9:
            case R.id.btn_back:
            case R.id.btn_clear:
                if (inputBuffer == null) {
                    inputBuffer = new StringBuilder();
                }

                // The tag is parsed as an integer to tell digit keys apart from the Back and Clear
                // keys handled in the else branch.
                String inputSource = view.getTag().toString();
                boolean isNumber = false;

                try {
                    Integer.parseInt(inputSource);
                    isNumber = true;
                } catch (NumberFormatException e) {
                    // 숫자 아님
                }

                if (isNumber) {
                    // Maximum length of the target field: 8 digits for the total, 2 for
                    // installment or cash-receipt type (enough for 99), 11 for the confirm number.
                    // Example: with "1234567" in the total buffer, "8" is appended (8 ≤ 8) but a
                    // following "9" is ignored (9 > 8).
                    int limit = 8;

                    if (inputTarget.equals("installment")) {
                        limit = 2;
                    } else if (inputTarget.equals("confirm_num")) {
                        limit = 11;
                    }

                    int currentLength = inputBuffer.length();
                    if (limit >= currentLength + inputSource.length()) {
                        inputBuffer.append(inputSource);
                    }
                } else {
                    // Back and Clear do nothing on an empty buffer, which keeps deleteCharAt from
                    // being called with index -1.
                    if (inputBuffer.length() > 0) {
                        if (inputSource.equals("Back")) {
                            inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                        } else if (inputSource.equals("Clear")) {
                            inputBuffer.delete(0, inputBuffer.length());
                        }
                    }
                }

                // The whole buffer replaces the target field's text; for the total this fires the
                // watcher that recomputes VAT.
                if (inputTarget.equals("total")) {
                    totalEdit.setText(inputBuffer.toString());
                } else if (inputTarget.equals("installment")) {
                    installmentEdit.setText(inputBuffer.toString());
                } else if (inputTarget.equals("confirm_num")) {
                    confirmNumEdit.setText(inputBuffer.toString());
                }
                break;

            case R.id.btn_cancel:
                // Only an earlier result with both approval number and date can be cancelled;
                // otherwise the click does nothing. Filling the approval fields is what makes the
                // start button send delngSe=0 with the original number and date.
                if (!(StringUtils.isEmpty(savedConfirmNo) || StringUtils.isEmpty(savedConfirmDate))) {
                    payTypeText.setText(payTypeText.getText().toString().contains("카드") ? "카드취소" : "현금취소");
                    totalEdit.setText(savedTotal);
                    vatEdit.setText(savedVat);
                    installmentEdit.setText(savedInstallment);
                    authNoEdit.setText(savedConfirmNo);
                    authDateEdit.setText(savedConfirmDate);

                    payStartButton.setText("취소시작");
                }
                break;

            // The label is set before resetForm because resetForm derives the payment kind from
            // it; the confirm number row is hidden for card payments.
            case R.id.btn_card_pay:
                payTypeText.setText("카드결제");
                installmentView.setText("할부개월");
                cardPayButton.setBackgroundResource(R.drawable.edit_border);
                cashPayButton.setBackgroundResource(R.drawable.base_border);
                confirmNumView.setVisibility(View.GONE);
                confirmNumEdit.setVisibility(View.GONE);
                resetForm();
                break;

            // For cash the installment field holds the cash-receipt type code listed in the label,
            // and the confirm number field is shown so a receipt number can be sent as cashNum.
            case R.id.btn_cash_pay:
                payTypeText.setText("현금결제");
                installmentView.setText("현금영수증 방식\n0:소득공제,1:지출증빙,99:자진발급");
                cardPayButton.setBackgroundResource(R.drawable.base_border);
                cashPayButton.setBackgroundResource(R.drawable.edit_border);
                confirmNumView.setVisibility(View.VISIBLE);
                confirmNumEdit.setVisibility(View.VISIBLE);
                resetForm();
                break;

            // Selecting a field restarts the buffer from that field's current text, so further
            // digits append to what is shown and Back removes its last digit.
            case R.id.edt_total:
                if (inputBuffer == null) {
                    inputBuffer = new StringBuilder();
                } else {
                    inputBuffer.setLength(0);
                }

                inputTarget = "total";
                totalEdit.setBackgroundResource(R.drawable.edit_border);
                installmentEdit.setBackgroundResource(R.drawable.base_border);
                confirmNumEdit.setBackgroundResource(R.drawable.base_border);
                inputBuffer.append(totalEdit.getText().toString());
                break;

            case R.id.edt_installment:
                if (inputBuffer == null) {
                    inputBuffer = new StringBuilder();
                } else {
                    inputBuffer.setLength(0);
                }

                inputTarget = "installment";
                installmentEdit.setBackgroundResource(R.drawable.edit_border);
                totalEdit.setBackgroundResource(R.drawable.base_border);
                confirmNumEdit.setBackgroundResource(R.drawable.base_border);
                inputBuffer.append(installmentEdit.getText().toString());
                break;

            // Unlike the other two fields the buffer is not seeded with the field's text here, so
            // the next digit replaces what the confirm number field showed.
            case R.id.edt_confirm_num:
                if (inputBuffer == null) {
                    inputBuffer = new StringBuilder();
                } else {
                    inputBuffer.setLength(0);
                }

                inputTarget = "confirm_num";
                installmentEdit.setBackgroundResource(R.drawable.base_border);
                totalEdit.setBackgroundResource(R.drawable.base_border);
                confirmNumEdit.setBackgroundResource(R.drawable.edit_border);
                break;

            case R.id.btn_pay_start:
                String cardCashSe;
                // Card versus cash is read back from the label text; a checked upay box overrides
                // both with UCARD.
                boolean isCard = payTypeText.getText().toString().contains("카드");
                boolean isUpayChecked = upayCheckBox.isChecked();
                String.valueOf(isUpayChecked);

                if (isUpayChecked) {
                    cardCashSe = "UCARD";
                } else {
                    cardCashSe = isCard ? "CARD" : "CASH";
                }

                // "0" (cancel) only when both the original approval number and date are given
                String cancelYn = "0";
                if (StringUtils.isEmpty(authNoEdit.getText().toString().replaceAll(" ", ""))
                        || StringUtils.isEmpty(authDateEdit.getText().toString().replaceAll(" ", ""))) {
                    cancelYn = "1";
                }

                StringBuilder urlBuilder = new StringBuilder();

                urlBuilder.append(String.format("fpispkpn://default?cardCashSe=%s&delngSe=%s&total=%s&vat=%s&taxxpt=0&instlmtMonth=%s&callbackAppUrl=authcallback://default%s",
                        cardCashSe,
                        cancelYn,
                        totalEdit.getText().toString(),
                        vatEdit.getText().toString(),
                        installmentEdit.getText().toString(),
                        StringUtils.isEmpty(confirmNumEdit.getText().toString()) ? "" :
                                String.format("&cashNum=%s", confirmNumEdit.getText().toString())
                ));

                // A cancellation also names the original approval; the fixed tail sets
                // useCancelBtn, startPopup and useCashPad to Y on every request.
                if ("0".equals(cancelYn)) {
                    urlBuilder.append(String.format("&srcConfmNo=%s&srcConfmDe=%s", authNoEdit.getText().toString(), authDateEdit.getText().toString()));
                }
                urlBuilder.append("&useCancelBtn=Y&startPopup=Y&useCashPad=Y");

                // The payment app is started through a VIEW intent on this URL; onResume reads any
                // result delivered back to this activity as intent data.
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(urlBuilder.toString())));
                break;

            case R.id.btn_close:
                finish();
                break;
        }
    }



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_win4_pos_auth);
        inputTarget = "total";

        payTypeText = (TextView) findViewById(R.id.txt_pay_type);
        installmentView = (TextView) findViewById(R.id.txt_installment);
        receiptTitleView = (TextView) findViewById(R.id.txt_receipt_title);
        confirmNumView = (TextView) findViewById(R.id.txt_confirm_num);
        receiptView = (TextView) findViewById(R.id.txt_receipt);
        upayCheckBox = (CheckBox) findViewById(R.id.checkbox_upay);

        totalEdit = (EditText) findViewById(R.id.edt_total);
        totalEdit.setBackgroundResource(R.drawable.edit_border);
        totalEdit.setOnClickListener(this);
        totalEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each change of the total recomputes VAT; an empty total shows "0".
                vatEdit.setText(StringUtils.isEmpty(charSequence.toString()) ? "0" : getVat(charSequence.toString()));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        vatEdit = (EditText) findViewById(R.id.edt_vat);
        installmentEdit = (EditText) findViewById(R.id.edt_installment);
        installmentEdit.setOnClickListener(this);

        authNoEdit = (EditText) findViewById(R.id.edt_auth_no);
        authDateEdit = (EditText) findViewById(R.id.edt_auth_date);
        confirmNumEdit = (EditText) findViewById(R.id.edt_confirm_num);
        confirmNumEdit.setOnClickListener(this);

        payStartButton = (Button) findViewById(R.id.btn_pay_start);
        cardPayButton = (Button) findViewById(R.id.btn_card_pay);
        cashPayButton = (Button) findViewById(R.id.btn_cash_pay);

        cardPayButton.setOnClickListener(this);
        cashPayButton.setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        payStartButton.setOnClickListener(this);

        findViewById(R.id.btn_0).setOnClickListener(this);
        findViewById(R.id.btn_1).setOnClickListener(this);
        findViewById(R.id.btn_2).setOnClickListener(this);
        findViewById(R.id.btn_3).setOnClickListener(this);
        findViewById(R.id.btn_4).setOnClickListener(this);
        findViewById(R.id.btn_5).setOnClickListener(this);
        findViewById(R.id.btn_6).setOnClickListener(this);
        findViewById(R.id.btn_7).setOnClickListener(this);
        findViewById(R.id.btn_8).setOnClickListener(this);
        findViewById(R.id.btn_9).setOnClickListener(this);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_clear).setOnClickListener(this);

        inputBuffer = new StringBuilder();

    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // When the intent carries data, the form is reset first and only the receipt area is
        // filled; the approval fields stay empty until the cancel button copies the saved values
        // in.
        Intent intent = getIntent();
        if (intent != null) {
            this.callbackUri = intent.getData();

            if (this.callbackUri != null) {
                resetForm();
                StringBuilder sb = new StringBuilder();

                Log.e("urlLog", callbackUri.toString());
                String paymentType = callbackUri.getQueryParameter("cardCashSe");
                // Absent parameters come back as null from getQueryParameter and appear as the
                // text "null" in the receipt.
                sb.append("cardCashSe : " + callbackUri.getQueryParameter("cardCashSe") + "\n");
                sb.append("delngSe : " + callbackUri.getQueryParameter("delngSe") + "\n");
                sb.append("setleSuccesAt : " + callbackUri.getQueryParameter("setleSuccesAt") + "\n");

                // Title from three parameters: cardCashSe "CARD" gives 카드 and any other value 현금,
                // delngSe "1" gives 승인 and anything else 취소, setleSuccesAt "O" gives 성공 and
                // anything else 실패.
                receiptTitleView.setText(String.format("%s%s %s",
                        "CARD".equals(callbackUri.getQueryParameter("cardCashSe")) ? "카드" : "현금",
                        "1".equals(callbackUri.getQueryParameter("delngSe")) ? "승인" : "취소",
                        "O".equals(callbackUri.getQueryParameter("setleSuccesAt")) ? "성공" : "실패"));

                sb.append("setleMessage : " + callbackUri.getQueryParameter("setleMessage") + "\n");
                sb.append("confmNo : " + callbackUri.getQueryParameter("confmNo") + "\n");
                // Saved values feed the cancel button; a missing confmNo or confmDe leaves that
                // button without effect.
                savedConfirmNo = callbackUri.getQueryParameter("confmNo");

                sb.append("confmDe : " + callbackUri.getQueryParameter("confmDe") + "\n");
                savedConfirmDate = callbackUri.getQueryParameter("confmDe");

                sb.append("confmTime : " + callbackUri.getQueryParameter("confmTime") + "\n");
                sb.append("cardNo : " + callbackUri.getQueryParameter("cardNo") + "\n");
                sb.append("instlmtMonth : " + callbackUri.getQueryParameter("instlmtMonth") + "\n");
                savedInstallment = callbackUri.getQueryParameter("instlmtMonth");
                sb.append("issuCmpnyCode : " + callbackUri.getQueryParameter("issuCmpnyCode") + "\n");
                sb.append("issuCmpnyNm : " + callbackUri.getQueryParameter("issuCmpnyNm") + "\n");
                sb.append("puchasCmpnyCode : " + callbackUri.getQueryParameter("puchasCmpnyCode") + "\n");
                sb.append("puchasCmpnyNm : " + callbackUri.getQueryParameter("puchasCmpnyNm") + "\n");
                sb.append("total : " + callbackUri.getQueryParameter("total") + "\n");
                savedTotal = callbackUri.getQueryParameter("total");
                sb.append("vat : " + callbackUri.getQueryParameter("vat") + "\n");
                savedVat = callbackUri.getQueryParameter("vat");
                sb.append("aditInfo : " + callbackUri.getQueryParameter("aditInfo") + "\n");
                sb.append("trmnlNo : " + callbackUri.getQueryParameter("trmnlNo") + "\n");
                sb.append("bizrno : " + callbackUri.getQueryParameter("bizrno") + "\n");
                sb.append("bplcNm : " + callbackUri.getQueryParameter("bplcNm") + "\n");
                sb.append("rprsntvNm : " + callbackUri.getQueryParameter("rprsntvNm") + "\n");
                sb.append("bplcAdres : " + callbackUri.getQueryParameter("bplcAdres") + "\n");
                // REFERENCE_NO and errorType are listed only when present, and the two Kakao
                // fields only when cardCashSe is KAKAOPAY.
                if(callbackUri.getQueryParameter("REFERENCE_NO") != null) sb.append("REFERENCE_NO : " + callbackUri.getQueryParameter("REFERENCE_NO") + "\n");
                if("KAKAOPAY".equals(paymentType)){
                    sb.append("KakaoDiscount : " + callbackUri.getQueryParameter("KakaoDiscount") + "\n");
                    sb.append("KakaoPayType : " + callbackUri.getQueryParameter("KakaoPayType") + "\n");
                }

                if (callbackUri.getQueryParameter("errorType") != null) {
                    sb.append("errorType : " + callbackUri.getQueryParameter("errorType") + "\n");
                }

                receiptView.setText(sb.toString());
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (getParent() != null) {
            if (getParent().getIntent() != null) {
                if (getParent().getIntent().getData() != null) {
                    getParent().getIntent().setData(null);
                }
            }
        }

        if (getIntent() != null) {
            if (getIntent().getData() != null) {
                getIntent().setData(null);
            }
        }
    }

    /**
     * Extracts the VAT included in a gross total at a 10% rate: the supply value is total / 1.1
     * rounded up at the amount's scale (whole units), and VAT is the remainder. Example: 11000
     * gives supply 10000 and VAT "1000"; 1000 gives 909.09 rounded up to 910 and VAT "90". Empty
     * or "0" returns "0"; the deduction and tax-free terms are zero.
     */
    private String getVat(String text) {
        String vat = "0";
        if (!StringUtils.isEmpty(text) && !"0".equals(text)) {
            BigDecimal deduction = new BigDecimal(0);
            double amountValue = Double.parseDouble(text);
            new BigDecimal(0);
            new BigDecimal(0);
            BigDecimal vatRate = new BigDecimal(10.0);
            BigDecimal amount = new BigDecimal(amountValue);
            BigDecimal taxFree = BigDecimal.ZERO;
            BigDecimal vatDivisor = BigDecimal.ONE.add(vatRate.divide(new BigDecimal(100)));
            // VAT contained in the total: total minus its supply value (rounded up)
            vat = amount.subtract(amount.subtract(deduction).subtract(taxFree)
                    .divide(vatDivisor, RoundingMode.UP)).subtract(deduction).subtract(taxFree).toString();
        }
        return vat;
    }
}
