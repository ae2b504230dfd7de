/*
 * Turns the query string of a payment request URI into public string fields and serves amounts
 * from them. The constructor walks each parameter name once and copies the matching value. It then
 * fills defaults: discount, tax-exempt amount, installment months and CUP deposit become "0" when
 * empty, and a missing, empty or "O" noneSign turns on noSignature. As an Amount, each getter
 * parses the stored strings on every call, so values changed after construction or nulled by clear
 * show up in later calls. Amounts the URI does not carry report zero.
 */
package app.payment2;


import android.net.Uri;
import android.text.TextUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import amount.Amount;
import util.MessageUtils;

/**
 * <p>
 * URI로 전달된 결제 요청 데이터.
 * </p>
 */
public final class PaymentUriParams implements Amount, Serializable {

	/**
	 * Filled from delngSe; a hipass registration request overrides it with "1".
	 */
	public String dealType;
	/** 금액 총액 */
	public String totalAmount;
	/** V.A.T */
	public String vatAmount;
	/**
	 * Filled from taxxpt, defaulted to "0" and returned by getTaxExempt.
	 */
	public String taxableAmount;
	/** CUP 보증금 */
	public String cupDepositAmount;
	/** 할부개월수 */
	public String installmentMonth;
	/** 카드/현금 구분 */
	public String cardCashType;
	/** callbackAppUrl */
	public String callbackAppUrl;
	/**
	 * Filled from uscMuf as given, with no default.
	 */
	public String uscMuf;
	/** Value of additional data */
	public String additionalInfo;
	/** 취소 승인번호 */
	public String sourceConfirmNo;
	/** 취소 승인일자 */ 
	public String sourceConfirmDate;
	/** Product number. */ 
	public String productNo;
	/** 사업자 번호 */
	public String businessNo;
	/** 단말기 번호 */
	public String terminalNo;
	/** Instant discount */
	public String discount = "0";
	/** 카카오페이 구분 */
	public String kakaoPayType = "";
	/**
	 * Filled from PaycoPayType; stays empty when the key is absent.
	 */
	public String paycoPayType = "";
	
	// [Hipass]카드 토큰
	public String hipassToken = "";
	
	// [Hipass]현금영수증 번호
	public String cashNum = "";
	
	// [Hipass]현금영수증 발행용 바코드번호
	public String barcodeNum = "";	
	
	// [Hipass]하이패스 등록 구분 값
	public String hipassRegist = "";
	
	// [Hipass]Hipass 생년
	public String hipassBirth = "";
	
	// [Hipass]Hipass 휴대폰인증 통신사
	public String hipassTelCompany = "";
	
	// [Hipass]Hipass 휴대폰번호
	public String hipassTelNum = "";
	
	// [Hipass]Hipass 아이디
	public String hipassUserId = "";
	
	// [Hipass]Hipass 카드비밀번호
	public String hipassCardPass = "";

	// 참조 번호
	public String referenceNo;
		
	/** 서명 생략 여부 */
	public boolean noSignature;
	
	// 결제 Time out 설정
	public String payTimeOut = "";

    /**
     * The uri must be hierarchical, since getQueryParameterNames throws
     * UnsupportedOperationException for an opaque URI.
     */
    public PaymentUriParams(Uri uri) {
        String signType = "";
    	
    	// getQueryParameterNames lists each name once, in order of appearance, and
    	// getQueryParameter returns the first value for a name. Keys that share a field follow
    	// that order: if both KakaoDiscount and PaycoDiscount appear, the later one wins, and the
    	// same holds for bizNo/bizno and trmnlNo/trmnlno.
    	for (String key : uri.getQueryParameterNames()) {
			if ("REFERENCE_NO".equals(key)) {
				referenceNo = uri.getQueryParameter("REFERENCE_NO");
			}
			
            if ("KakaoDiscount".equals(key))
                discount = uri.getQueryParameter("KakaoDiscount");
            
            if ("KakaoPayType".equals(key))
            	kakaoPayType = uri.getQueryParameter("KakaoPayType");
            
            if ("PaycoDiscount".equals(key))
                discount = uri.getQueryParameter("PaycoDiscount");
            
            if ("PaycoPayType".equals(key))
            	paycoPayType = uri.getQueryParameter("PaycoPayType");
            
            if ("cardCashSe".equals(key))
                cardCashType = uri.getQueryParameter("cardCashSe");
            if ("delngSe".equals(key))
                dealType = uri.getQueryParameter("delngSe");
            if ("total".equals(key))
                totalAmount = uri.getQueryParameter("total");
            if ("vat".equals(key))
                vatAmount = uri.getQueryParameter("vat");

            if ("cupDeposit".equals(key))
                cupDepositAmount = uri.getQueryParameter("cupDeposit");
            
            if ("taxxpt".equals(key))
                taxableAmount = uri.getQueryParameter("taxxpt");
            
            if ("instlmtMonth".equals(key))
                installmentMonth = uri.getQueryParameter("instlmtMonth");

            if ("callbackAppUrl".equals(key))
                callbackAppUrl = uri.getQueryParameter("callbackAppUrl");
            
            if ("aditInfo".equals(key))
                additionalInfo = uri.getQueryParameter("aditInfo");

            if ("srcConfmNo".equals(key))
                sourceConfirmNo = uri.getQueryParameter("srcConfmNo");
            
            if ("srcConfmDe".equals(key))
                sourceConfirmDate = uri.getQueryParameter("srcConfmDe");

            if ("prdctNo".equals(key))
                productNo = uri.getQueryParameter("prdctNo");
            
            if ("bizNo".equals(key))
                businessNo = uri.getQueryParameter("bizNo");
            
            if ("bizno".equals(key))
                businessNo = uri.getQueryParameter("bizno");
            
            if ("trmnlNo".equals(key))
                terminalNo = uri.getQueryParameter("trmnlNo");
            
            if ("trmnlno".equals(key))
                terminalNo = uri.getQueryParameter("trmnlno");
            
            if ("srchBleName".equals(key))
                uri.getQueryParameter("srchBleName");
            
            if ("uscMuf".equals(key))
                this.uscMuf = uri.getQueryParameter("uscMuf");

            if ("hipassToken".equals(key))
            	this.hipassToken = uri.getQueryParameter("hipassToken");
            
            if ("cashNum".equals(key))
            	this.cashNum = uri.getQueryParameter("cashNum");
            
            if ("barcodeNum".equals(key))
            	this.barcodeNum = uri.getQueryParameter("barcodeNum");
            
            if ("hipassRegist".equals(key))
            	this.hipassRegist = uri.getQueryParameter("hipassRegist");
            
            if ("hipassOwnerName".equals(key))
            	uri.getQueryParameter("hipassOwnerName");
            
            if ("hipassBirth".equals(key))
            	this.hipassBirth = uri.getQueryParameter("hipassBirth");
            
            if ("hipassTelCmpny".equals(key))
            	this.hipassTelCompany = uri.getQueryParameter("hipassTelCmpny");
            
            if ("hipassTelNum".equals(key))
            	this.hipassTelNum = uri.getQueryParameter("hipassTelNum");
            
            if ("hipassUserId".equals(key))
            	this.hipassUserId = uri.getQueryParameter("hipassUserId");
            
            if ("hipassCardPass".equals(key))
            	this.hipassCardPass = uri.getQueryParameter("hipassCardPass");
            
            if ("payTimeOut".equals(key))
            	this.payTimeOut = uri.getQueryParameter("payTimeOut");
        }

        // 기본값 처리
        if (MessageUtils.isEmpty(discount))
            discount = "0";
        // noneSign is read outside the loop; null becomes empty so that the check below treats
        // absence and an empty value alike.
        signType = uri.getQueryParameter("noneSign");
        if (signType == null)
            signType = "";
        
        if (MessageUtils.isEmpty(taxableAmount))
        	taxableAmount = "0";
        
        if (MessageUtils.isEmpty(installmentMonth))
        	installmentMonth = "0";
        
        // Only a present value other than "O" keeps noSignature false.
        if (TextUtils.isEmpty(signType) || signType.equals("O"))
            noSignature = true;
        
        if(MessageUtils.isEmpty(cupDepositAmount))
        	cupDepositAmount = "0";
        
        // cupDepositAmount is non-empty by now, so this parses it; text that is not a number makes
        // BigDecimal throw NumberFormatException and the constructor fail.
        BigDecimal cupDposit = null;
        if(!MessageUtils.isEmpty(cupDepositAmount))
        	cupDposit = new BigDecimal(cupDepositAmount);
        else
        	cupDposit = new BigDecimal(0);

		// 하이패스 등록 요청 시 결제 값 설정
		if(!MessageUtils.isEmpty(hipassRegist) && hipassRegist.equals("1")) {
			// Any deal type and total from the URI are replaced when hipassRegist is "1".
			this.dealType = "1";
			this.totalAmount = "1004";
		}
    }

    /**
     * <p>
     * 결제 요청 완료 후 데이터를 초기화한다.
     * </p>
     */
    @Override
    public final void clear() {
        // Only these eleven fields are nulled and the others keep their values. Afterwards
        // getTotal returns null, and the getters that parse vatAmount or taxableAmount throw.
        cashNum = null;
        installmentMonth = null;
        sourceConfirmDate = null;
        sourceConfirmNo = null;
        additionalInfo = null;
        callbackAppUrl = null;
        taxableAmount = null;
        vatAmount = null;
        totalAmount = null;
        dealType = null;
        cardCashType = null;
        // System.gc only asks the runtime to collect; it does not guarantee that the released
        // strings are reclaimed.
        System.gc();
    }

    @Override
    public final BigDecimal getTotal() {
        // A null, empty or non-numeric totalAmount makes parseDouble throw; the exception is
        // caught and null is returned, so callers must handle null. "1004" gives 1004.
        BigDecimal total = null;
        try {
            total = new BigDecimal(Double.parseDouble(totalAmount));
        } catch (Exception e) {
            e.getMessage();
        }
        return total;
    }
    
	@Override
	public final BigDecimal getSupplyAmount() {
		// Supply amount is total minus tax-exempt amount, VAT and CUP deposit: total 11000,
		// tax-exempt 0, VAT 1000 and deposit 0 give 10000. vatAmount has no default, so a URI
		// without vat makes parseDouble throw NullPointerException here.
		return new BigDecimal(Double.parseDouble(totalAmount))
	            .subtract(new BigDecimal(Double.parseDouble(taxableAmount)))
	            .subtract(new BigDecimal(Double.parseDouble(vatAmount)))
				.subtract(new BigDecimal(Double.parseDouble(cupDepositAmount)));
	}

	@Override
	public final BigDecimal getCupDeposit() {
		// The constructor defaults this to "0" and clear leaves it alone, so it parses unless a
		// caller changed the field.
		return new BigDecimal(Double.parseDouble(cupDepositAmount));
	}

	@Override
	public final BigDecimal getVat() {
		// Throws NullPointerException when the URI had no vat, or after clear.
		return new BigDecimal(Double.parseDouble(vatAmount));
	}

	@Override
	public final BigDecimal getTaxExempt() {
		// Parses taxableAmount, which holds the taxxpt value.
		return new BigDecimal(Double.parseDouble(taxableAmount));
	}

	// The amount of a URI request is its total.
	@Override public final BigDecimal getAmount() { return getTotal(); }

	// The request URI carries none of these amounts.
	@Override public final BigDecimal getServiceCharge() { return BigDecimal.ZERO; }
	@Override public final BigDecimal getOtherAmount() { return BigDecimal.ZERO; }
	@Override public final BigDecimal getBalance() { return BigDecimal.ZERO; }
	@Override public final BigDecimal getPayCardTotal() { return BigDecimal.ZERO; }
	@Override public final BigDecimal getAddTotalPrice() { return BigDecimal.ZERO; }
	@Override public final BigDecimal getAffiliateAmount() { return BigDecimal.ZERO; }
	@Override public final BigDecimal getCardBenefit() { return BigDecimal.ZERO; }
	@Override public final BigDecimal getCustomerDiscount() { return BigDecimal.ZERO; }
	@Override public final BigDecimal getExtraAmount() { return BigDecimal.ZERO; }
	@Override public final BigDecimal getMerchantCoupon() { return BigDecimal.ZERO; }
	@Override public final BigDecimal getTax() { return BigDecimal.ZERO; }
	@Override public final BigDecimal getTip() { return BigDecimal.ZERO; }
}
