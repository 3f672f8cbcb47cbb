/*
 * A payment received on a company file (company_payments table): a PaymentRecord with the company id
 * in contractId, the payment method in reference, and in receiptNo the fee line it settles (null
 * when it settles none).
 */
package com.example.demo.model;

public class CompanyPayment extends PaymentRecord {
    private int contractId;
    private String reference;
    private Integer receiptNo;

    public int getContractId() { return contractId; }
    public void setContractId(int contractId) { this.contractId = contractId; }

    public String getReference() { return reference; }
    public void setReference(String reference) { this.reference = reference; }

    public Integer getReceiptNo() { return receiptNo; }
    public void setReceiptNo(Integer receiptNo) { this.receiptNo = receiptNo; }
}
