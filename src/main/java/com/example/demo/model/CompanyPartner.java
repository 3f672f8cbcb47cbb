/*
 * Mutable model of a company's partner (partners table), linked to the company by companyId. The
 * partner is an individual or a company depending on the partyType string, and carries a share
 * percentage and contact details. Identity rests on id alone: equals and hashCode compare only
 * id. Instances with the same id are therefore interchangeable in sets and maps, and that includes
 * unsaved ones that all still have the default id 0.
 */
package com.example.demo.model;

import java.time.LocalDateTime;

/**
 * نموذج الشريك في الشركة.
 */
public class CompanyPartner {
    
    private int id;
    private int companyId;
    private String name;
    /**
     * Defaults to "فرد", so a new party counts as an individual until the type is changed.
     */
    private String partyType = "فرد";
    private String nationalId;
    private String commercialRegister;

    /** نسبة التضامن (قابل للتعديل يدوياً) */
    private double percentage;
    
    /** قيمة الحصة */
    private double shareValue;
    private String nationality;
    private String phone;
    private String email;

    private String address;
    private String notes;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;

    public CompanyPartner() { }

    /**
     * Sets only the company id, name and percentage. The party type keeps its "فرد" default and
     * the other fields stay null or 0.
     */
    public CompanyPartner(int companyId, String name, double percentage) {
        this();
        this.companyId = companyId;
        this.name = name;
        this.percentage = percentage;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getCompanyId() { return companyId; }
    public void setCompanyId(int companyId) { this.companyId = companyId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPartyType() { return partyType; }
    public void setPartyType(String partyType) { this.partyType = partyType; }

    public String getNationalId() { return nationalId; }
    public void setNationalId(String nationalId) { this.nationalId = nationalId; }

    public String getCommercialRegister() { return commercialRegister; }
    public void setCommercialRegister(String commercialRegister) { this.commercialRegister = commercialRegister; }

    public double getPercentage() { return percentage; }
    public void setPercentage(double percentage) { this.percentage = percentage; }

    public double getShareValue() { return shareValue; }
    public void setShareValue(double shareValue) { this.shareValue = shareValue; }
    public String getNationality() { return nationality; }
    public void setNationality(String nationality) { this.nationality = nationality; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public LocalDateTime getCreatedAt() { return createdAt; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }

    public LocalDateTime getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }

    /**
     * Both checks compare exact strings. Any other partyType, including null, makes both return
     * false.
     */
    public boolean isIndividual() { return "فرد".equals(partyType); }
    public boolean isCompany() { return "شركة".equals(partyType); }
    public String getIdNumber() {
        // Reads nationalId or commercialRegister, never the name field. For example, partyType
        // "شركة" returns commercialRegister, and an unrecognised type also falls through to
        // commercialRegister.
        return isIndividual() ? nationalId : commercialRegister;
    }

    @Override
    public String toString() {
        // Uses name and percentage. For example, name "A" with 25 gives "A (25.0%)", and a null
        // name prints as "null (0.0%)".
        return name + " (" + percentage + "%)";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CompanyPartner other = (CompanyPartner) o;
        // Only ids are compared; two objects with different names but the same id are equal.
        return id == other.id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }
}
