/*
 * Declares the read side of one payment's amounts: clear() resets them and each getter returns one
 * amount as a BigDecimal. An implementation such as Amount2 decides what an unset amount reads as.
 */
package amount;

import java.math.BigDecimal;

/**
 * The amounts of one payment, read by the request and receipt builders.
 */
public interface Amount {
    void clear();
    BigDecimal getTotal();
    BigDecimal getSupplyAmount();
    BigDecimal getCupDeposit();
    BigDecimal getVat();
    BigDecimal getTaxExempt();
    BigDecimal getAmount();
    BigDecimal getServiceCharge();
    BigDecimal getOtherAmount();
    BigDecimal getBalance();
    BigDecimal getPayCardTotal();
    BigDecimal getAddTotalPrice();
    BigDecimal getAffiliateAmount();
    BigDecimal getCardBenefit();
    BigDecimal getCustomerDiscount();
    BigDecimal getExtraAmount();
    BigDecimal getMerchantCoupon();
    BigDecimal getTax();
    BigDecimal getTip();
}
