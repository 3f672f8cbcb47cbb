/*
 * A litigant of a lawsuit (litigants table): the opposing or other party, with the same identity
 * and contact fields a client has. getFullName and getIdIssuer are other names for name and
 * idIssuingAuthority.
 */
package com.example.demo.model;

import java.time.LocalDateTime;

/**
 * Plain mutable bean with only the default constructor, so every field starts at 0 or null and is
 * filled through its setter; nothing here checks, trims or rejects a value. Each alias getter
 * reads the same field as its plain getter, so a pair shares one setter and a change made through
 * it shows under both names.
 */
public class Litigant {
    private int id;
    /**
     * Id of the owning lawsuit; it stays 0, the int default, until setLawsuitId is called.
     */
    private int lawsuitId;
    private String name;
    private String phone;
    private String secondaryPhone;
    private String email;
    /**
     * Kept as free text; no list of allowed types is enforced here.
     */
    private String litigantType;
    private String nationalId;
    private String commercialRegister;
    private String idIssuingAuthority;
    private String maritalStatus;
    private String address;
    /**
     * Held as plain text; this class neither resolves nor checks the folder it names.
     */
    private String attachmentsFolder;
    /**
     * Null until set; the class never fills it on its own.
     */
    private LocalDateTime createdDate;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public String getName() { return name; }
    /**
     * Returns the name field itself, so it can never differ from getName.
     */
    public String getFullName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getSecondaryPhone() { return secondaryPhone; }
    public void setSecondaryPhone(String secondaryPhone) { this.secondaryPhone = secondaryPhone; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getLitigantType() { return litigantType; }
    public void setLitigantType(String litigantType) { this.litigantType = litigantType; }

    public String getNationalId() { return nationalId; }
    public void setNationalId(String nationalId) { this.nationalId = nationalId; }

    public String getCommercialRegister() { return commercialRegister; }
    public void setCommercialRegister(String commercialRegister) { this.commercialRegister = commercialRegister; }

    public String getIdIssuingAuthority() { return idIssuingAuthority; }
    /**
     * Returns the idIssuingAuthority field itself, so it always matches getIdIssuingAuthority.
     */
    public String getIdIssuer() { return idIssuingAuthority; }
    public void setIdIssuingAuthority(String idIssuingAuthority) { this.idIssuingAuthority = idIssuingAuthority; }

    public String getMaritalStatus() { return maritalStatus; }
    public void setMaritalStatus(String maritalStatus) { this.maritalStatus = maritalStatus; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getAttachmentsFolder() { return attachmentsFolder; }
    public void setAttachmentsFolder(String attachmentsFolder) { this.attachmentsFolder = attachmentsFolder; }

    public LocalDateTime getCreatedDate() { return createdDate; }
    public void setCreatedDate(LocalDateTime createdDate) { this.createdDate = createdDate; }
}
