/*
 * Holds a client record: contact and identity fields, the client's lawsuits, attachment files, and
 * fee totals. The remaining amount is recomputed whenever total or paid fees change through the
 * fee-taking constructors or the fee setters. A map of ClientRole objects keyed by dispute id
 * records the client's role at each stage, and getOrCreateRole fills that map on demand, so the
 * role-name getters always read from an existing entry. The lawsuits list and the transient
 * attachments and roles collections are rebuilt by their getters whenever they are null, so
 * callers can always add to what those getters return.
 */
package com.example.demo.model;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Client {
    private int id;
    private String name;
    private String phone;
    private String email; // البريد الإلكتروني
    /**
     * Only the no-arg constructor assigns a default here; the other constructors leave it null.
     */
    private String clientType; // نوع الموكل
    /**
     * Read by getSourceLabel, which falls back to the same literal the no-arg constructor assigns
     * when this is null.
     */
    private String clientSource;
    /**
     * Appears in getSourceLabel only when clientSource equals the literal tested there and this
     * holds non-whitespace text.
     */
    private String externalSource;
    private String nationalId; // الرقم القومي
    private String commercialRegister;
    private String idIssuingAuthority; // جهة إصدار البطاقة الشخصية
    private String maritalStatus; // الحالة الاجتماعية
    private String taxCard; // البطاقة الضريبية
    private String address;
    private LocalDateTime createdDate; // تاريخ الإضافة
    /**
     * Constructors store the caller's list itself, not a copy, so later changes to that list show
     * up here.
     */
    private List<Lawsuit> lawsuits;
    private String attachmentsFolder;
    /**
     * Initialized at declaration, unlike roles; because it is transient, serialization may skip
     * it, and getAttachments recreates it when null.
     */
    private transient List<File> attachments = new ArrayList<>(); // قائمة الملفات المرفقة
    private double totalFees; // إجمالي الأتعاب
    private double paidFees; // المدفوع
    /**
     * Derived as totalFees minus paidFees by the fee-taking constructors and by both fee setters.
     */
    private double remainingFees; // المتبقي (يُحسب تلقائيًا)
    
    // خريطة لتخزين أدوار الموكل في النزاعات المختلفة
    // المفتاح: معرف النزاع، القيمة: الدور
    private transient Map<Integer, ClientRole> roles;
    
    /**
     * Sets the defaults that the other constructors skip: the client type and source labels, and
     * zero fees.
     */
    public Client() {
        this.lawsuits = new ArrayList<>();
        this.totalFees = 0.0;
        this.paidFees = 0.0;
        this.remainingFees = 0.0;
        this.clientType = "فرد";
        this.clientSource = "موكل مكتب";
        this.createdDate = LocalDateTime.now();
        this.roles = new HashMap<>();
    }

    /**
     * Delegates with zero total and paid fees, so remainingFees starts at 0.
     */
    public Client(int id, String name, String phone, String address, List<Lawsuit> lawsuits, String attachmentsFolder) {
        this(id, name, phone, address, lawsuits, attachmentsFolder, 0.0, 0.0);
    }

    public Client(int id, String name, String phone, String address, List<Lawsuit> lawsuits, String attachmentsFolder, double totalFees, double paidFees) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.address = address;
        this.lawsuits = lawsuits != null ? lawsuits : new ArrayList<>();
        this.attachmentsFolder = attachmentsFolder;
        this.totalFees = totalFees;
        this.paidFees = paidFees;
        // Example: total 5000 and paid 1500 give a remainder of 3500; paid above total gives a
        // negative remainder, since nothing clamps it.
        this.remainingFees = totalFees - paidFees;
        this.createdDate = LocalDateTime.now();
        this.roles = new HashMap<>();
    }

    public Client(int id, String name, String phone, String secondaryPhone, String email,
                  String nationalId, String idIssuingAuthority, String maritalStatus, String taxCard,
                  String address, LocalDateTime createdDate, List<Lawsuit> lawsuits,
                  String attachmentsFolder, double totalFees, double paidFees) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.secondaryPhone = secondaryPhone;
        this.email = email;
        this.nationalId = nationalId;
        this.idIssuingAuthority = idIssuingAuthority;
        this.maritalStatus = maritalStatus;
        this.taxCard = taxCard;
        this.address = address;
        // A null createdDate falls back to now, so the field is never null after this constructor.
        this.createdDate = createdDate != null ? createdDate : LocalDateTime.now();
        this.lawsuits = lawsuits != null ? lawsuits : new ArrayList<>();
        this.attachmentsFolder = attachmentsFolder;
        this.totalFees = totalFees;
        this.paidFees = paidFees;
        this.remainingFees = totalFees - paidFees;
        this.roles = new HashMap<>();
    }

    // Getters and Setters
    public int getId() { return id; }
    public int getClientId() { return id; } // Alias
    public void setId(int id) { this.id = id; }
    
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    
    public String getSecondaryPhone() { return secondaryPhone; }
    public void setSecondaryPhone(String secondaryPhone) { this.secondaryPhone = secondaryPhone; }
    
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    
    public String getClientType() { return clientType; }
    public void setClientType(String clientType) { this.clientType = clientType; }
    
    public String getClientSource() { return clientSource; }
    public void setClientSource(String clientSource) { this.clientSource = clientSource; }
    
    public String getExternalSource() { return externalSource; }
    public void setExternalSource(String externalSource) { this.externalSource = externalSource; }

    /**
     * Builds a display label. When clientSource equals the literal tested here and externalSource
     * has non-whitespace text, the result is that literal, a dash, then externalSource untrimmed.
     * A blank externalSource falls through to clientSource alone. A null clientSource yields the
     * same literal the no-arg constructor uses as default.
     */
    public String getSourceLabel() {
        if ("مصدر خارجي".equals(clientSource)
                && externalSource != null
                && !externalSource.trim().isEmpty()) {
            return "مصدر خارجي - " + externalSource;
        }
        return clientSource != null ? clientSource : "موكل مكتب";
    }
    
    public String getNationalId() { return nationalId; }
    public void setNationalId(String nationalId) { this.nationalId = nationalId; }
    
    public String getCommercialRegister() { return commercialRegister; }
    public void setCommercialRegister(String commercialRegister) { this.commercialRegister = commercialRegister; }
    
    public String getIdIssuingAuthority() { return idIssuingAuthority; }
    public void setIdIssuingAuthority(String idIssuingAuthority) { this.idIssuingAuthority = idIssuingAuthority; }
    
    public String getMaritalStatus() { return maritalStatus; }
    public void setMaritalStatus(String maritalStatus) { this.maritalStatus = maritalStatus; }
    
    public String getTaxCard() { return taxCard; }
    public void setTaxCard(String taxCard) { this.taxCard = taxCard; }
    
    public LocalDateTime getCreatedDate() { return createdDate; }
    public void setCreatedDate(LocalDateTime createdDate) { this.createdDate = createdDate; }
    
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    
    /**
     * setLawsuits accepts null, so an empty list is recreated here; the live field is returned,
     * not a copy, and additions to it change this client.
     */
    public List<Lawsuit> getLawsuits() { 
        if (this.lawsuits == null) {
            this.lawsuits = new ArrayList<>();
        }
        return this.lawsuits; 
    }
    public void setLawsuits(List<Lawsuit> lawsuits) { this.lawsuits = lawsuits; }
    
    /**
     * Same lazy repair as getLawsuits; the returned list is the live field.
     */
    public List<File> getAttachments() {
        if (this.attachments == null) {
            this.attachments = new ArrayList<>();
        }
        return this.attachments;
    }
    public void setAttachments(List<File> attachments) { this.attachments = attachments; }
    
    public String getAttachmentsFolder() { return attachmentsFolder; }
    public void setAttachmentsFolder(String attachmentsFolder) { this.attachmentsFolder = attachmentsFolder; }

    public double getTotalFees() { return totalFees; }
    /**
     * Each fee setter recomputes from both current fields, so the order of setTotalFees and
     * setPaidFees calls does not change the final remainder.
     */
    public void setTotalFees(double totalFees) { 
        this.totalFees = totalFees; 
        this.remainingFees = this.totalFees - this.paidFees;
    }
    
    public double getPaidFees() { return paidFees; }
    public void setPaidFees(double paidFees) { 
        this.paidFees = paidFees; 
        this.remainingFees = this.totalFees - this.paidFees;
    }
    
    public double getRemainingFees() { return remainingFees; }
    /**
     * Stores the value without touching the totals; the next setTotalFees or setPaidFees call
     * replaces it with the difference again.
     */
    public void setRemainingFees(double remainingFees) { this.remainingFees = remainingFees; }
    
    /**
     * Getters و Setters لخريطة الأدوار
     */
    public Map<Integer, ClientRole> getRoles() {
        // Recreates the map when a setRoles(null) or a skipped transient field left it null;
        // returns the live map.
        if (roles == null) {
            roles = new HashMap<>();
        }
        return roles;
    }
    
    /**
     * Stores the given map itself; null is accepted and repaired on the next map access.
     */
    public void setRoles(Map<Integer, ClientRole> roles) {
        this.roles = roles;
    }
    
    /**
     * الحصول على الدور في نزاع معين
     * @param disputeId معرف النزاع
     * @return كائن ClientRole مع الأدوار المناسبة
     */
    public ClientRole getOrCreateRole(int disputeId) {
        if (roles == null) {
            roles = new HashMap<>();
        }
        // computeIfAbsent inserts a default ClientRole for an unknown dispute id, so even a
        // read-only lookup grows the map.
        return roles.computeIfAbsent(disputeId, k -> new ClientRole());
    }
    
    /**
     * تعيين الدور في نزاع معين
     * @param disputeId معرف النزاع
     * @param role كائن ClientRole
     */
    public void setRole(int disputeId, ClientRole role) {
        if (roles == null) {
            roles = new HashMap<>();
        }
        // A null role removes the entry instead of storing null, which keeps every stored value
        // non-null for the role-name getters.
        if (role != null) {
            roles.put(disputeId, role);
        } else {
            roles.remove(disputeId);
        }
    }
    
    /**
     * الحصول على الدور الأساسي في نزاع معين
     * @param disputeId معرف النزاع
     * @return الدور الأساسي
     */
    public String getPrimaryRoleName(int disputeId) {
        // Going through getOrCreateRole means that asking about an unknown dispute adds a default
        // entry and returns that default's primary role.
        return getOrCreateRole(disputeId).getPrimaryRole();
    }
    
    /**
     * الحصول على دور الاستئناف في نزاع معين
     * @param disputeId معرف النزاع
     * @return دور الاستئناف
     */
    public String getAppealRoleName(int disputeId) {
        // Same on-demand creation; an unknown dispute yields the default appeal role.
        return getOrCreateRole(disputeId).getAppealRole();
    }
    
    /**
     * الحصول على دور النقض في نزاع معين
     * @param disputeId معرف النزاع
     * @return دور النقض
     */
    public String getCassationRoleName(int disputeId) {
        // Same on-demand creation; an unknown dispute yields the default cassation role.
        return getOrCreateRole(disputeId).getCassationRole();
    }

    @Override
    public String toString() {
        // Lists the scalar fields and only the attachment count; lawsuits and roles are left out.
        return "Client{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", phone='" + phone + '\'' +
                ", secondaryPhone='" + secondaryPhone + '\'' +
                ", email='" + email + '\'' +
                ", clientType='" + clientType + '\'' +
                ", clientSource='" + clientSource + '\'' +
                ", externalSource='" + externalSource + '\'' +
                ", nationalId='" + nationalId + '\'' +
                ", commercialRegister='" + commercialRegister + '\'' +
                ", idIssuingAuthority='" + idIssuingAuthority + '\'' +
                ", maritalStatus='" + maritalStatus + '\'' +
                ", taxCard='" + taxCard + '\'' +
                ", address='" + address + '\'' +
                ", createdDate=" + createdDate +
                ", attachmentsFolder='" + attachmentsFolder + '\'' +
                ", attachments=" + (attachments != null ? attachments.size() : 0) +
                ", totalFees=" + totalFees +
                ", paidFees=" + paidFees +
                ", remainingFees=" + remainingFees +
                '}';
    }
    
    /**
     * Declared after the methods but initialized like any other field; it stays null unless the
     * long constructor or setSecondaryPhone sets it.
     */
    private String secondaryPhone;
}
