/*
 * Holds one company's fee account for a case reference: total agreed fees, the amount received,
 * the currency symbol and the derived balance. Both constructors guarantee a currency of "$" when
 * none is supplied, but setCurrency stores whatever it receives. toString renders a one-line
 * summary showing paid against total.
 */
package com.example.demo.pdfgeneratorguide;

/**
 * سجل أتعاب مالية لشركة موكلة في قضية
 */
public class ClientFeeRecord {
    private int id;
    private String companyName;      // اسم الشركة
    private String caseReference;    // رقم الإشكالي أو الدعوى
    private String clientName;       // اسم المرجع/الموكل
    private double totalFees;        // إجمالي الأتعاب
    private double paidFees;         // الأتعاب المستلمة
    private String currency;         // العملة (افتراضي $)

    public ClientFeeRecord() {
        // Gives a record built empty a usable currency symbol before any setter runs.
        this.currency = "$";
    }

    public ClientFeeRecord(int id, String companyName, String caseReference, String clientName,
                           double totalFees, double paidFees, String currency) {
        this.id = id;
        this.companyName = companyName;
        this.caseReference = caseReference;
        this.clientName = clientName;
        this.totalFees = totalFees;
        this.paidFees = paidFees;
        // Falls back to "$" on null or an empty string; a string of spaces is not empty, so it is
        // kept as given.
        this.currency = currency != null && !currency.isEmpty() ? currency : "$";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCaseReference() {
        return caseReference;
    }

    public void setCaseReference(String caseReference) {
        this.caseReference = caseReference;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public double getTotalFees() {
        return totalFees;
    }

    public void setTotalFees(double totalFees) {
        this.totalFees = totalFees;
    }

    public double getPaidFees() {
        return paidFees;
    }

    public void setPaidFees(double paidFees) {
        this.paidFees = paidFees;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        // Unlike the constructors, this applies no fallback, so null or an empty string is stored
        // unchanged.
        this.currency = currency;
    }

    /**
     * حساب الأتعاب المتبقية
     */
    public double getRemainingFees() {
        // A plain difference: 500.0 total and 200.0 paid give 300.0, and overpayment gives a
        // negative result.
        return totalFees - paidFees;
    }

    @Override
    public String toString() {
        // Prints paid before total with two decimals, for example 200.00/500.00 $; String.format
        // writes an unset company or client name as "null".
        return String.format("شركة: %s - %s (%.2f/%.2f %s)", 
                companyName, clientName, paidFees, totalFees, currency);
    }
}
