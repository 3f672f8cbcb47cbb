/*
 * Holds one matter for a client, with court, case, registry, hearing and fee details kept as loose
 * fields and lists. Helper methods derive a display name and completeness flags from those fields.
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
    private java.util.List<String> partnerNames = new java.util.ArrayList<>();
    private String courtName;
    private double claimAmount;
    /**
     * copyMissingFrom treats this "$" default as unset, so a non-blank currency from the other
     * matter replaces it.
     */
    private String currency = "$";
    private double feeAmount;
    private String courtCity;
    /**
     * Starts empty; handled like partnerNames during a merge.
     */
    private java.util.List<String> opponents = new java.util.ArrayList<>();
    /**
     * A single name held apart from the opponents list; nothing here keeps the two in step.
     */
    private String opponentName;
    private String referenceNumber;
    private String chamber;
    private String judge;
    private String court;
    private String filingOffice;
    private String opponentLawyer;
    private String caseYear;
    private String caseStage;
    private String status;
    private String category;
    private String subject;
    private String registryNumber;
    private java.time.LocalDate openedDate;
    private java.time.LocalDate closedDate;
    private String hearingPlace;
    private String externalRef;
    private String contactInfo;
    private String streetAddress;
    private java.time.LocalDate nextHearingDate;
    private java.time.LocalDate lastHearingDate;
    private String judgmentNumber;
    private String appealNumber;
    private java.time.LocalDate judgmentDate;
    private String nextAction;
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

    public java.util.List<String> getPartnerNames() { return partnerNames; }
    public void setPartnerNames(java.util.List<String> partnerNames) { this.partnerNames = partnerNames; }

    public String getCourtName() { return courtName; }
    public void setCourtName(String courtName) { this.courtName = courtName; }

    public double getClaimAmount() { return claimAmount; }
    public void setClaimAmount(double claimAmount) { this.claimAmount = claimAmount; }

    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }

    public double getFeeAmount() { return feeAmount; }
    public void setFeeAmount(double feeAmount) { this.feeAmount = feeAmount; }

    public String getCourtCity() { return courtCity; }
    public void setCourtCity(String courtCity) { this.courtCity = courtCity; }

    public java.util.List<String> getOpponents() { return opponents; }
    public void setOpponents(java.util.List<String> opponents) { this.opponents = opponents; }

    public String getOpponentName() { return opponentName; }
    public void setOpponentName(String opponentName) { this.opponentName = opponentName; }

    public String getReferenceNumber() { return referenceNumber; }
    public void setReferenceNumber(String referenceNumber) { this.referenceNumber = referenceNumber; }

    public String getChamber() { return chamber; }
    public void setChamber(String chamber) { this.chamber = chamber; }

    public String getJudge() { return judge; }
    public void setJudge(String judge) { this.judge = judge; }

    public String getCourt() { return court; }
    public void setCourt(String court) { this.court = court; }

    public String getFilingOffice() { return filingOffice; }
    public void setFilingOffice(String filingOffice) { this.filingOffice = filingOffice; }

    public String getOpponentLawyer() { return opponentLawyer; }
    public void setOpponentLawyer(String opponentLawyer) { this.opponentLawyer = opponentLawyer; }

    public String getCaseYear() { return caseYear; }
    public void setCaseYear(String caseYear) { this.caseYear = caseYear; }

    public String getCaseStage() { return caseStage; }
    public void setCaseStage(String caseStage) { this.caseStage = caseStage; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }

    public String getRegistryNumber() { return registryNumber; }
    public void setRegistryNumber(String registryNumber) { this.registryNumber = registryNumber; }

    public java.time.LocalDate getOpenedDate() { return openedDate; }
    public void setOpenedDate(java.time.LocalDate openedDate) { this.openedDate = openedDate; }

    public java.time.LocalDate getClosedDate() { return closedDate; }
    public void setClosedDate(java.time.LocalDate closedDate) { this.closedDate = closedDate; }

    public String getHearingPlace() { return hearingPlace; }
    public void setHearingPlace(String hearingPlace) { this.hearingPlace = hearingPlace; }

    public String getExternalRef() { return externalRef; }
    public void setExternalRef(String externalRef) { this.externalRef = externalRef; }

    public String getContactInfo() { return contactInfo; }
    public void setContactInfo(String contactInfo) { this.contactInfo = contactInfo; }

    public String getStreetAddress() { return streetAddress; }
    public void setStreetAddress(String streetAddress) { this.streetAddress = streetAddress; }

    public java.time.LocalDate getNextHearingDate() { return nextHearingDate; }
    public void setNextHearingDate(java.time.LocalDate nextHearingDate) { this.nextHearingDate = nextHearingDate; }

    public java.time.LocalDate getLastHearingDate() { return lastHearingDate; }
    public void setLastHearingDate(java.time.LocalDate lastHearingDate) { this.lastHearingDate = lastHearingDate; }

    public String getJudgmentNumber() { return judgmentNumber; }
    public void setJudgmentNumber(String judgmentNumber) { this.judgmentNumber = judgmentNumber; }

    public String getAppealNumber() { return appealNumber; }
    public void setAppealNumber(String appealNumber) { this.appealNumber = appealNumber; }

    public java.time.LocalDate getJudgmentDate() { return judgmentDate; }
    public void setJudgmentDate(java.time.LocalDate judgmentDate) { this.judgmentDate = judgmentDate; }

    public String getNextAction() { return nextAction; }
    public void setNextAction(String nextAction) { this.nextAction = nextAction; }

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
     * Picks the first usable name: a non-blank title as is, then a non-blank registry number with
     * a prefix, then a positive id, else a fixed placeholder. Example: a title of "  " and
     * registryNumber "4512" give the prefixed "4512"; with both blank and id 7 the result ends in
     * "#7".
     */
    public String getDisplayName() {
        if (title != null && !title.trim().isEmpty()) return title;
        if (registryNumber != null && !registryNumber.trim().isEmpty()) return "سجل: " + registryNumber;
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
     * Any one of court name, a positive claim amount or a reference number is enough. These checks
     * use isEmpty without trim, so whitespace-only text counts as present, unlike in
     * hasContactDetails.
     */
    public boolean hasFinancialDetails() {
        boolean hasCourt = courtName != null && !courtName.isEmpty();
        boolean hasClaim = claimAmount > 0;
        boolean hasReference = referenceNumber != null && !referenceNumber.isEmpty();
        return hasCourt || hasClaim || hasReference;
    }

    /**
     * Any one non-blank field is enough; blankness is tested after trimming.
     */
    public boolean hasContactDetails() {
        boolean hasRegistry = registryNumber != null && !registryNumber.trim().isEmpty();
        boolean hasExternalRef = externalRef != null && !externalRef.trim().isEmpty();
        boolean hasAddress = streetAddress != null && !streetAddress.trim().isEmpty();
        boolean hasContact = contactInfo != null && !contactInfo.trim().isEmpty();
        return hasRegistry || hasExternalRef || hasAddress || hasContact;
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
        // separate, although the elements are shared; partnerNames and opponents are taken even
        // when other's list is empty.
        if ((partnerNames == null || partnerNames.isEmpty()) && other.getPartnerNames() != null) {
            partnerNames = new java.util.ArrayList<>(other.getPartnerNames());
        }
        if ((courtName == null || courtName.trim().isEmpty()) && other.getCourtName() != null) courtName = other.getCourtName();
        // Example: a claimAmount of 0 here and 2500 in other gives 2500; a negative value here is
        // replaced too.
        if (claimAmount <= 0 && other.getClaimAmount() > 0) claimAmount = other.getClaimAmount();
        // Example: currency "$" here and "EUR" in other gives "EUR"; if other's currency is blank,
        // the current value stays.
        if ((currency == null || currency.trim().isEmpty() || "$".equals(currency))
                && other.getCurrency() != null && !other.getCurrency().trim().isEmpty()) {
            currency = other.getCurrency();
        }
        if (feeAmount <= 0 && other.getFeeAmount() > 0) feeAmount = other.getFeeAmount();
        if ((courtCity == null || courtCity.trim().isEmpty()) && other.getCourtCity() != null) courtCity = other.getCourtCity();
        if ((opponents == null || opponents.isEmpty()) && other.getOpponents() != null) {
            opponents = new java.util.ArrayList<>(other.getOpponents());
        }
        if ((opponentName == null || opponentName.trim().isEmpty()) && other.getOpponentName() != null) opponentName = other.getOpponentName();
        if ((referenceNumber == null || referenceNumber.trim().isEmpty()) && other.getReferenceNumber() != null) referenceNumber = other.getReferenceNumber();
        if ((chamber == null || chamber.trim().isEmpty()) && other.getChamber() != null) chamber = other.getChamber();
        if ((judge == null || judge.trim().isEmpty()) && other.getJudge() != null) judge = other.getJudge();
        if ((court == null || court.trim().isEmpty()) && other.getCourt() != null) court = other.getCourt();
        if ((filingOffice == null || filingOffice.trim().isEmpty()) && other.getFilingOffice() != null) filingOffice = other.getFilingOffice();
        if ((opponentLawyer == null || opponentLawyer.trim().isEmpty()) && other.getOpponentLawyer() != null) opponentLawyer = other.getOpponentLawyer();
        if ((caseYear == null || caseYear.trim().isEmpty()) && other.getCaseYear() != null) caseYear = other.getCaseYear();
        if ((caseStage == null || caseStage.trim().isEmpty()) && other.getCaseStage() != null) caseStage = other.getCaseStage();
        if ((status == null || status.trim().isEmpty()) && other.getStatus() != null) status = other.getStatus();
        if ((category == null || category.trim().isEmpty()) && other.getCategory() != null) category = other.getCategory();
        if ((subject == null || subject.trim().isEmpty()) && other.getSubject() != null) subject = other.getSubject();
        if ((registryNumber == null || registryNumber.trim().isEmpty()) && other.getRegistryNumber() != null) registryNumber = other.getRegistryNumber();
        if (openedDate == null && other.getOpenedDate() != null) openedDate = other.getOpenedDate();
        if (closedDate == null && other.getClosedDate() != null) closedDate = other.getClosedDate();
        if ((hearingPlace == null || hearingPlace.trim().isEmpty()) && other.getHearingPlace() != null) hearingPlace = other.getHearingPlace();
        if ((externalRef == null || externalRef.trim().isEmpty()) && other.getExternalRef() != null) externalRef = other.getExternalRef();
        if ((contactInfo == null || contactInfo.trim().isEmpty()) && other.getContactInfo() != null) contactInfo = other.getContactInfo();
        if ((streetAddress == null || streetAddress.trim().isEmpty()) && other.getStreetAddress() != null) streetAddress = other.getStreetAddress();
        if (nextHearingDate == null && other.getNextHearingDate() != null) nextHearingDate = other.getNextHearingDate();
        if (lastHearingDate == null && other.getLastHearingDate() != null) lastHearingDate = other.getLastHearingDate();
        if ((judgmentNumber == null || judgmentNumber.trim().isEmpty()) && other.getJudgmentNumber() != null) judgmentNumber = other.getJudgmentNumber();
        if ((appealNumber == null || appealNumber.trim().isEmpty()) && other.getAppealNumber() != null) appealNumber = other.getAppealNumber();
        if (judgmentDate == null && other.getJudgmentDate() != null) judgmentDate = other.getJudgmentDate();
        if ((nextAction == null || nextAction.trim().isEmpty()) && other.getNextAction() != null) nextAction = other.getNextAction();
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
