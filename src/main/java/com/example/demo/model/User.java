/*
 * A lawyer account of the office (lawyers table). Several general-purpose names carry lawyer
 * columns, as LawyerDaoImpl pairs them: companyName is the login username, commercialRegister the
 * password hash, postalCode the legacy salt, country the recovery key hash, fax the security
 * question and website the security answer hash. openCases, closedCases and upcomingHearings are
 * not stored; the lawyers list fills them for its cards.
 */
package com.example.demo.model;

import java.time.LocalDateTime;

/**
 * Mutable bean filled field by field, with no validation in any setter. Each field has a getter
 * and a setter, except the three timestamps, which can be set but not read back through this
 * class. Two checks are derived from stored fields: isAdmin from role and hasCompanyRegistration
 * from commercialRegister. The three counters start at 0 and stay so unless a caller sets them.
 */
public class User {
    private int id;
    private String name;
    private String nationalId;
    private String licenseNumber;
    private String licenseIssuer;
    private String phone;
    private String secondaryPhone;
    private String email;
    private String address;
    private String department;
    private String city;
    private String region;
    private String companyName;
    /**
     * hasCompanyRegistration tests this field, so setting it to null or to blank text makes that
     * check return false.
     */
    private String commercialRegister;
    private String postalCode;
    private String country;
    private String fax;
    private String website;
    /**
     * A null role is not admin: isAdmin calls equalsIgnoreCase on the constant, which returns
     * false for a null argument.
     */
    private String role;
    /**
     * False by default, so a User built without setActive(true) reads as inactive.
     */
    private boolean active;
    private String notes;
    private String attachmentsFolder;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private LocalDateTime lastLogin;
    /**
     * Start at 0 when not filled, so a card built from a User whose counts were never set shows
     * zeros.
     */
    private int openCases;
    private int closedCases;
    private int upcomingHearings;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getNationalId() { return nationalId; }
    public void setNationalId(String nationalId) { this.nationalId = nationalId; }

    public String getLicenseNumber() { return licenseNumber; }
    public void setLicenseNumber(String licenseNumber) { this.licenseNumber = licenseNumber; }

    public String getLicenseIssuer() { return licenseIssuer; }
    public void setLicenseIssuer(String licenseIssuer) { this.licenseIssuer = licenseIssuer; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getSecondaryPhone() { return secondaryPhone; }
    public void setSecondaryPhone(String secondaryPhone) { this.secondaryPhone = secondaryPhone; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getDepartment() { return department; }
    public void setDepartment(String department) { this.department = department; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getRegion() { return region; }
    public void setRegion(String region) { this.region = region; }

    public String getCompanyName() { return companyName; }
    public void setCompanyName(String companyName) { this.companyName = companyName; }

    public String getCommercialRegister() { return commercialRegister; }
    public void setCommercialRegister(String commercialRegister) { this.commercialRegister = commercialRegister; }

    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }

    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }

    public String getFax() { return fax; }
    public void setFax(String fax) { this.fax = fax; }

    public String getWebsite() { return website; }
    public void setWebsite(String website) { this.website = website; }

    public String getRole() { return role; }
    public void setRole(String role) { this.role = role; }

    /** True only for the ADMIN role, in any case. */
    public boolean isAdmin() { return "ADMIN".equalsIgnoreCase(role); }

    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    /** True once a password hash is stored, so the account can log in. */
    public boolean hasCompanyRegistration() {
        // The null test runs first so trim cannot throw; trimming then makes a value of only
        // whitespace count as absent, e.g. "  " gives false.
        return commercialRegister != null && !commercialRegister.trim().isEmpty();
    }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getAttachmentsFolder() { return attachmentsFolder; }
    public void setAttachmentsFolder(String attachmentsFolder) { this.attachmentsFolder = attachmentsFolder; }

    /**
     * These three have setters only, so values stored here cannot be read back through this class.
     */
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }
    public void setLastLogin(LocalDateTime lastLogin) { this.lastLogin = lastLogin; }

    /**
     * Any int is accepted, including negatives; no bound is checked on any of the three counters.
     */
    public int getOpenCases() { return openCases; }
    public void setOpenCases(int openCases) { this.openCases = openCases; }

    public int getClosedCases() { return closedCases; }
    public void setClosedCases(int closedCases) { this.closedCases = closedCases; }

    public int getUpcomingHearings() { return upcomingHearings; }
    public void setUpcomingHearings(int upcomingHearings) { this.upcomingHearings = upcomingHearings; }
}
