/*
 * Holds one payment's amounts in public mutable fields that callers assign directly, and returns
 * them through the Amount getters. Every field starts at BigDecimal.ZERO and clear() sets them all
 * back to it, so a getter returns null only if a caller has assigned null.
 */
package amount;

import java.math.BigDecimal;

/**
 * Amounts of one payment as the payment screen fills them in; unset amounts are zero.
 */
public class Amount2 implements Amount {
    /**
     * Callers set these fields one by one; for example, createPaymentConfig gives total and amount
     * the same value. No field is derived from another, so the class never recomputes a total from
     * its parts.
     */
    public BigDecimal total = BigDecimal.ZERO;
    public BigDecimal supplyAmount = BigDecimal.ZERO;
    public BigDecimal cupDeposit = BigDecimal.ZERO;
    public BigDecimal vat = BigDecimal.ZERO;
    public BigDecimal taxExempt = BigDecimal.ZERO;
    public BigDecimal amount = BigDecimal.ZERO;
    public BigDecimal serviceCharge = BigDecimal.ZERO;
    public BigDecimal otherAmount = BigDecimal.ZERO;
    public BigDecimal balance = BigDecimal.ZERO;
    public BigDecimal payCardTotal = BigDecimal.ZERO;
    public BigDecimal addTotalPrice = BigDecimal.ZERO;
    public BigDecimal affiliateAmount = BigDecimal.ZERO;
    public BigDecimal cardBenefit = BigDecimal.ZERO;
    public BigDecimal customerDiscount = BigDecimal.ZERO;
    public BigDecimal extraAmount = BigDecimal.ZERO;
    public BigDecimal merchantCoupon = BigDecimal.ZERO;
    public BigDecimal tax = BigDecimal.ZERO;
    public BigDecimal tip = BigDecimal.ZERO;

    @Override
    public void clear() {
        // The chained assignment stores the single ZERO instance in every field. BigDecimal is
        // immutable, so the shared instance lets no field change another.
        total = supplyAmount = cupDeposit = vat = taxExempt = amount = serviceCharge = otherAmount = balance = payCardTotal
                = addTotalPrice = affiliateAmount = cardBenefit = customerDiscount = extraAmount = merchantCoupon = tax = tip
                = BigDecimal.ZERO;
    }

    /**
     * Each getter returns its field with no copy. Because BigDecimal is immutable, a caller cannot
     * alter the stored amount through the returned value.
     */
    @Override public BigDecimal getTotal() { return total; }
    @Override public BigDecimal getSupplyAmount() { return supplyAmount; }
    @Override public BigDecimal getCupDeposit() { return cupDeposit; }
    @Override public BigDecimal getVat() { return vat; }
    @Override public BigDecimal getTaxExempt() { return taxExempt; }
    @Override public BigDecimal getAmount() { return amount; }
    @Override public BigDecimal getServiceCharge() { return serviceCharge; }
    @Override public BigDecimal getOtherAmount() { return otherAmount; }
    @Override public BigDecimal getBalance() { return balance; }
    @Override public BigDecimal getPayCardTotal() { return payCardTotal; }
    @Override public BigDecimal getAddTotalPrice() { return addTotalPrice; }
    @Override public BigDecimal getAffiliateAmount() { return affiliateAmount; }
    @Override public BigDecimal getCardBenefit() { return cardBenefit; }
    @Override public BigDecimal getCustomerDiscount() { return customerDiscount; }
    @Override public BigDecimal getExtraAmount() { return extraAmount; }
    @Override public BigDecimal getMerchantCoupon() { return merchantCoupon; }
    @Override public BigDecimal getTax() { return tax; }
    @Override public BigDecimal getTip() { return tip; }
}
