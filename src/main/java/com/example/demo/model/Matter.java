/*
 * Holds one company matter for a client, with establishment, manager, address, register, tax and
 * chamber details kept as loose fields and lists. Helper methods derive a display name and
 * completeness flags from those fields.
 * copyMissingFrom merges another Matter into this one by filling only fields that are still unset.
 * Equality and hashing rest on the id alone, so copies that share an id are interchangeable in
 * collections. The responsible lawyer and the client are held as transient object references
 * beside their ids, and setResponsibleLawyer keeps the lawyer id in step.
 */
package com.example.demo.model;

import java.time.LocalDateTime;

public class Matter {
    private int id;
    private int clientId;
    private String matterType;
    private String title;
    /**
     * Starts as an empty list; setters may replace it with null, and copyMissingFrom treats null
     * or empty as unset.
     */
    private java.util.List<String> alternativeNames = new java.util.ArrayList<>();
    private String legalForm;
    private double capital;
    /**
     * copyMissingFrom treats this "$" default as unset, so a non-blank currency from the other
     * matter replaces it.
     */
    private String currency = "$";
    private double paidCapital;
    private String mainActivity;
    /**
     * Starts empty; handled like alternativeNames during a merge.
     */
    private java.util.List<String> subActivities = new java.util.ArrayList<>();
    /**
     * A single text held apart from the subActivities list; nothing here keeps the two in step.
     */
    private String purpose;
    private String managerName;
    private String managerTitle;
    private String managerNationalId;
    private String managerPhone;
    private String managerEmail;
    private String headquarters;
    private String governorate;
    private String city;
    private String postalCode;
    private String governmentAuthority;
    private String otherAuthority;
    private String commercialRegisterNumber;
    private java.time.LocalDate registerIssueDate;
    private java.time.LocalDate closedDate;
    private String registerIssuer;
    private String registerStatus;
    private String taxFileNumber;
    private String taxCardNumber;
    private java.time.LocalDate taxCardIssueDate;
    private java.time.LocalDate lastHearingDate;
    private String taxOffice;
    private String chamberMembershipNumber;
    private java.time.LocalDate judgmentDate;
    private String chamberName;
    private String notes;
    private String attachmentsFolder;
    /**
     * Kept in step with responsibleLawyer only through setResponsibleLawyer;
     * setResponsibleLawyerId changes the id without touching the object.
     */
    private Integer responsibleLawyerId;
    /**
     * Transient, so a serializer that skips transient fields keeps only responsibleLawyerId.
     */
    private transient User responsibleLawyer;
    private LocalDateTime createdDate;
    /**
     * copyMissingFrom can fill createdDate but never copies this field.
     */
    private LocalDateTime updatedDate;
    private java.util.List<CompanyPartner> partners = new java.util.ArrayList<>();
    /**
     * Transient reference held beside clientId; nothing here keeps the two in step.
     */
    private transient Client client;

    public Matter() {}

    /**
     * this() runs the empty constructor; field initializers apply in any case, so the lists start
     * empty and currency starts at "$".
     */
    public Matter(int clientId, String matterType) {
        this();
        this.clientId = clientId;
        this.matterType = matterType;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }

    public String getMatterType() { return matterType; }
    public void setMatterType(String matterType) { this.matterType = matterType; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public java.util.List<String> getAlternativeNames() { return alternativeNames; }
    public void setAlternativeNames(java.util.List<String> alternativeNames) { this.alternativeNames = alternativeNames; }

    public String getLegalForm() { return legalForm; }
    public void setLegalForm(String legalForm) { this.legalForm = legalForm; }

    public double getCapital() { return capital; }
    public void setCapital(double capital) { this.capital = capital; }

    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }

    public double getPaidCapital() { return paidCapital; }
    public void setPaidCapital(double paidCapital) { this.paidCapital = paidCapital; }

    public String getMainActivity() { return mainActivity; }
    public void setMainActivity(String mainActivity) { this.mainActivity = mainActivity; }

    public java.util.List<String> getSubActivities() { return subActivities; }
    public void setSubActivities(java.util.List<String> subActivities) { this.subActivities = subActivities; }

    public String getPurpose() { return purpose; }
    public void setPurpose(String purpose) { this.purpose = purpose; }

    public String getManagerName() { return managerName; }
    public void setManagerName(String managerName) { this.managerName = managerName; }

    public String getManagerTitle() { return managerTitle; }
    public void setManagerTitle(String managerTitle) { this.managerTitle = managerTitle; }

    public String getManagerNationalId() { return managerNationalId; }
    public void setManagerNationalId(String managerNationalId) { this.managerNationalId = managerNationalId; }

    public String getManagerPhone() { return managerPhone; }
    public void setManagerPhone(String managerPhone) { this.managerPhone = managerPhone; }

    public String getManagerEmail() { return managerEmail; }
    public void setManagerEmail(String managerEmail) { this.managerEmail = managerEmail; }

    public String getHeadquarters() { return headquarters; }
    public void setHeadquarters(String headquarters) { this.headquarters = headquarters; }

    public String getGovernorate() { return governorate; }
    public void setGovernorate(String governorate) { this.governorate = governorate; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }

    public String getGovernmentAuthority() { return governmentAuthority; }
    public void setGovernmentAuthority(String governmentAuthority) { this.governmentAuthority = governmentAuthority; }

    public String getOtherAuthority() { return otherAuthority; }
    public void setOtherAuthority(String otherAuthority) { this.otherAuthority = otherAuthority; }

    public String getCommercialRegisterNumber() { return commercialRegisterNumber; }
    public void setCommercialRegisterNumber(String commercialRegisterNumber) { this.commercialRegisterNumber = commercialRegisterNumber; }

    public java.time.LocalDate getRegisterIssueDate() { return registerIssueDate; }
    public void setRegisterIssueDate(java.time.LocalDate registerIssueDate) { this.registerIssueDate = registerIssueDate; }

    public java.time.LocalDate getClosedDate() { return closedDate; }
    public void setClosedDate(java.time.LocalDate closedDate) { this.closedDate = closedDate; }

    public String getRegisterIssuer() { return registerIssuer; }
    public void setRegisterIssuer(String registerIssuer) { this.registerIssuer = registerIssuer; }

    public String getRegisterStatus() { return registerStatus; }
    public void setRegisterStatus(String registerStatus) { this.registerStatus = registerStatus; }

    public String getTaxFileNumber() { return taxFileNumber; }
    public void setTaxFileNumber(String taxFileNumber) { this.taxFileNumber = taxFileNumber; }

    public String getTaxCardNumber() { return taxCardNumber; }
    public void setTaxCardNumber(String taxCardNumber) { this.taxCardNumber = taxCardNumber; }

    public java.time.LocalDate getTaxCardIssueDate() { return taxCardIssueDate; }
    public void setTaxCardIssueDate(java.time.LocalDate taxCardIssueDate) { this.taxCardIssueDate = taxCardIssueDate; }

    public java.time.LocalDate getLastHearingDate() { return lastHearingDate; }
    public void setLastHearingDate(java.time.LocalDate lastHearingDate) { this.lastHearingDate = lastHearingDate; }

    public String getTaxOffice() { return taxOffice; }
    public void setTaxOffice(String taxOffice) { this.taxOffice = taxOffice; }

    public String getChamberMembershipNumber() { return chamberMembershipNumber; }
    public void setChamberMembershipNumber(String chamberMembershipNumber) { this.chamberMembershipNumber = chamberMembershipNumber; }

    public java.time.LocalDate getJudgmentDate() { return judgmentDate; }
    public void setJudgmentDate(java.time.LocalDate judgmentDate) { this.judgmentDate = judgmentDate; }

    public String getChamberName() { return chamberName; }
    public void setChamberName(String chamberName) { this.chamberName = chamberName; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getAttachmentsFolder() { return attachmentsFolder; }
    public void setAttachmentsFolder(String attachmentsFolder) { this.attachmentsFolder = attachmentsFolder; }

    public LocalDateTime getCreatedDate() { return createdDate; }
    public void setCreatedDate(LocalDateTime createdDate) { this.createdDate = createdDate; }

    public LocalDateTime getUpdatedDate() { return updatedDate; }
    public void setUpdatedDate(LocalDateTime updatedDate) { this.updatedDate = updatedDate; }

    public java.util.List<CompanyPartner> getPartners() { return partners; }
    public void setPartners(java.util.List<CompanyPartner> partners) { this.partners = partners; }

    public Client getClient() { return client; }
    public void setClient(Client client) { this.client = client; }

    /**
     * Picks the first usable name: a non-blank title as is, then a non-blank commercial register
     * number with a prefix, then a positive id, else a fixed placeholder. Example: a title of "  "
     * and commercialRegisterNumber "4512" give the prefixed "4512"; with both blank and id 7 the result ends in
     * "#7".
     */
    public String getDisplayName() {
        if (title != null && !title.trim().isEmpty()) return title;
        if (commercialRegisterNumber != null && !commercialRegisterNumber.trim().isEmpty()) return "سجل: " + commercialRegisterNumber;
        if (id > 0) return "شركة #" + id;
        return "شركة بدون اسم";
    }

    /**
     * Exact matches against fixed type literals, sensitive to case and whitespace.
     */
    public boolean isCompanyFormation() { return "تأسيس شركة".equals(matterType); }
    public boolean isCommercialRegistration() { return "سجل تجاري".equals(matterType); }

    /**
     * True when at least one financial detail and one contact detail are present, or when
     * matterType equals the literal tested here, whatever the details.
     */
    public boolean isComplete() {
        return (hasFinancialDetails() && hasContactDetails()) ||
               "شركة متكاملة".equals(matterType);
    }

    /**
     * Any one of legal form, a positive capital or a manager name is enough. These checks
     * use isEmpty without trim, so whitespace-only text counts as present, unlike in
     * hasContactDetails.
     */
    public boolean hasFinancialDetails() {
        boolean hasLegalForm = legalForm != null && !legalForm.isEmpty();
        boolean hasCapital = capital > 0;
        boolean hasManagerName = managerName != null && !managerName.isEmpty();
        return hasLegalForm || hasCapital || hasManagerName;
    }

    /**
     * Any one non-blank field is enough; blankness is tested after trimming.
     */
    public boolean hasContactDetails() {
        boolean hasRegisterNumber = commercialRegisterNumber != null && !commercialRegisterNumber.trim().isEmpty();
        boolean hasRegisterStatus = registerStatus != null && !registerStatus.trim().isEmpty();
        boolean hasTaxCardNumber = taxCardNumber != null && !taxCardNumber.trim().isEmpty();
        boolean hasTaxFileNumber = taxFileNumber != null && !taxFileNumber.trim().isEmpty();
        return hasRegisterNumber || hasRegisterStatus || hasTaxCardNumber || hasTaxFileNumber;
    }

    /**
     * Fills each unset field of this matter from other and never overwrites a value already
     * present; a null other changes nothing. Unset means null or whitespace-only text, zero or
     * below for clientId and the amounts, null for dates and references, and null or empty for
     * lists. id and updatedDate are never copied, so the merge leaves equality unchanged.
     */
    public void copyMissingFrom(Matter other) {
        if (other == null) {
            return;
        }
        if (clientId <= 0 && other.getClientId() > 0) clientId = other.getClientId();
        // Text fields only need other's value to be non-null, so a whitespace-only value from
        // other can still fill a blank field here.
        if ((matterType == null || matterType.trim().isEmpty()) && other.getMatterType() != null) matterType = other.getMatterType();
        if ((title == null || title.trim().isEmpty()) && other.getTitle() != null) title = other.getTitle();
        // Lists are copied into new ArrayLists, so later edits to either matter's list stay
        // separate, although the elements are shared; alternativeNames and subActivities are taken
        // even when other's list is empty.
        if ((alternativeNames == null || alternativeNames.isEmpty()) && other.getAlternativeNames() != null) {
            alternativeNames = new java.util.ArrayList<>(other.getAlternativeNames());
        }
        if ((legalForm == null || legalForm.trim().isEmpty()) && other.getLegalForm() != null) legalForm = other.getLegalForm();
        // Example: a capital of 0 here and 2500 in other gives 2500; a negative value here is
        // replaced too.
        if (capital <= 0 && other.getCapital() > 0) capital = other.getCapital();
        // Example: currency "$" here and "EUR" in other gives "EUR"; if other's currency is blank,
        // the current value stays.
        if ((currency == null || currency.trim().isEmpty() || "$".equals(currency))
                && other.getCurrency() != null && !other.getCurrency().trim().isEmpty()) {
            currency = other.getCurrency();
        }
        if (paidCapital <= 0 && other.getPaidCapital() > 0) paidCapital = other.getPaidCapital();
        if ((mainActivity == null || mainActivity.trim().isEmpty()) && other.getMainActivity() != null) mainActivity = other.getMainActivity();
        if ((subActivities == null || subActivities.isEmpty()) && other.getSubActivities() != null) {
            subActivities = new java.util.ArrayList<>(other.getSubActivities());
        }
        if ((purpose == null || purpose.trim().isEmpty()) && other.getPurpose() != null) purpose = other.getPurpose();
        if ((managerName == null || managerName.trim().isEmpty()) && other.getManagerName() != null) managerName = other.getManagerName();
        if ((managerTitle == null || managerTitle.trim().isEmpty()) && other.getManagerTitle() != null) managerTitle = other.getManagerTitle();
        if ((managerNationalId == null || managerNationalId.trim().isEmpty()) && other.getManagerNationalId() != null) managerNationalId = other.getManagerNationalId();
        if ((managerPhone == null || managerPhone.trim().isEmpty()) && other.getManagerPhone() != null) managerPhone = other.getManagerPhone();
        if ((managerEmail == null || managerEmail.trim().isEmpty()) && other.getManagerEmail() != null) managerEmail = other.getManagerEmail();
        if ((headquarters == null || headquarters.trim().isEmpty()) && other.getHeadquarters() != null) headquarters = other.getHeadquarters();
        if ((governorate == null || governorate.trim().isEmpty()) && other.getGovernorate() != null) governorate = other.getGovernorate();
        if ((city == null || city.trim().isEmpty()) && other.getCity() != null) city = other.getCity();
        if ((postalCode == null || postalCode.trim().isEmpty()) && other.getPostalCode() != null) postalCode = other.getPostalCode();
        if ((governmentAuthority == null || governmentAuthority.trim().isEmpty()) && other.getGovernmentAuthority() != null) governmentAuthority = other.getGovernmentAuthority();
        if ((otherAuthority == null || otherAuthority.trim().isEmpty()) && other.getOtherAuthority() != null) otherAuthority = other.getOtherAuthority();
        if ((commercialRegisterNumber == null || commercialRegisterNumber.trim().isEmpty()) && other.getCommercialRegisterNumber() != null) commercialRegisterNumber = other.getCommercialRegisterNumber();
        if (registerIssueDate == null && other.getRegisterIssueDate() != null) registerIssueDate = other.getRegisterIssueDate();
        if (closedDate == null && other.getClosedDate() != null) closedDate = other.getClosedDate();
        if ((registerIssuer == null || registerIssuer.trim().isEmpty()) && other.getRegisterIssuer() != null) registerIssuer = other.getRegisterIssuer();
        if ((registerStatus == null || registerStatus.trim().isEmpty()) && other.getRegisterStatus() != null) registerStatus = other.getRegisterStatus();
        if ((taxFileNumber == null || taxFileNumber.trim().isEmpty()) && other.getTaxFileNumber() != null) taxFileNumber = other.getTaxFileNumber();
        if ((taxCardNumber == null || taxCardNumber.trim().isEmpty()) && other.getTaxCardNumber() != null) taxCardNumber = other.getTaxCardNumber();
        if (taxCardIssueDate == null && other.getTaxCardIssueDate() != null) taxCardIssueDate = other.getTaxCardIssueDate();
        if (lastHearingDate == null && other.getLastHearingDate() != null) lastHearingDate = other.getLastHearingDate();
        if ((taxOffice == null || taxOffice.trim().isEmpty()) && other.getTaxOffice() != null) taxOffice = other.getTaxOffice();
        if ((chamberMembershipNumber == null || chamberMembershipNumber.trim().isEmpty()) && other.getChamberMembershipNumber() != null) chamberMembershipNumber = other.getChamberMembershipNumber();
        if (judgmentDate == null && other.getJudgmentDate() != null) judgmentDate = other.getJudgmentDate();
        if ((chamberName == null || chamberName.trim().isEmpty()) && other.getChamberName() != null) chamberName = other.getChamberName();
        if ((notes == null || notes.trim().isEmpty()) && other.getNotes() != null) notes = other.getNotes();
        if ((attachmentsFolder == null || attachmentsFolder.trim().isEmpty()) && other.getAttachmentsFolder() != null) attachmentsFolder = other.getAttachmentsFolder();
        // The lawyer id and the transient lawyer object are filled separately by direct
        // assignment, each only when its own field is null; setResponsibleLawyer is not called.
        if (responsibleLawyerId == null && other.getResponsibleLawyerId() != null) responsibleLawyerId = other.getResponsibleLawyerId();
        if (responsibleLawyer == null && other.getResponsibleLawyer() != null) responsibleLawyer = other.getResponsibleLawyer();
        // Unlike the other lists, partners are taken only when other's list is non-empty.
        if ((partners == null || partners.isEmpty()) && other.getPartners() != null && !other.getPartners().isEmpty()) {
            partners = new java.util.ArrayList<>(other.getPartners());
        }
        if (createdDate == null && other.getCreatedDate() != null) createdDate = other.getCreatedDate();
        if (client == null && other.getClient() != null) client = other.getClient();
    }

    /**
     * Returns getDisplayName, so anything that renders a matter by toString shows that name.
     */
    @Override
    public String toString() { return getDisplayName(); }

    /**
     * Identity is the id alone and all other fields are ignored, so every matter whose id is still
     * 0 equals every other such matter.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Matter other = (Matter) o;
        return id == other.id;
    }

    /**
     * Consistent with equals; changing id on a matter already stored in a hash-based collection
     * leaves it filed under its old hash.
     */
    @Override
    public int hashCode() { return Integer.hashCode(id); }

    public Integer getResponsibleLawyerId() { return responsibleLawyerId; }
    public void setResponsibleLawyerId(Integer responsibleLawyerId) { this.responsibleLawyerId = responsibleLawyerId; }
    public User getResponsibleLawyer() { return responsibleLawyer; }
    /**
     * Setting a lawyer also overwrites responsibleLawyerId with that user's id; passing null
     * clears the object but leaves the id as it was.
     */
    public void setResponsibleLawyer(User responsibleLawyer) {
        this.responsibleLawyer = responsibleLawyer;
        if (responsibleLawyer != null) this.responsibleLawyerId = responsibleLawyer.getId();
    }
}
