/*
 * A payment received on a company file (company_payments table): a PaymentRecord with the company id,
 * the payment method, and in receiptNo the fee line it settles (null when it settles none).
 */
package com.example.demo.model;

public class CompanyPayment extends PaymentRecord {
    private int companyId;
    private String paymentMethod;
    private Integer receiptNo;

    public int getCompanyId() { return companyId; }
    public void setCompanyId(int companyId) { this.companyId = companyId; }

    public String getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }

    public Integer getReceiptNo() { return receiptNo; }
    public void setReceiptNo(Integer receiptNo) { this.receiptNo = receiptNo; }
}
