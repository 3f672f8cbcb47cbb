/*
 * A payment received on a company file (company_payments table): a PaymentRecord with the company id,
 * the payment method, and the id of the fee line it settles (null when it settles none).
 */
package com.example.demo.model;

public class CompanyPayment extends PaymentRecord {
    private int companyId;
    private String paymentMethod;
    private Integer linkedFeeItemId;

    public int getCompanyId() { return companyId; }
    public void setCompanyId(int companyId) { this.companyId = companyId; }

    public String getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }

    public Integer getLinkedFeeItemId() { return linkedFeeItemId; }
    public void setLinkedFeeItemId(Integer linkedFeeItemId) { this.linkedFeeItemId = linkedFeeItemId; }
}
