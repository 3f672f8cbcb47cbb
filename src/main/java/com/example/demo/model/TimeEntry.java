/*
 * Time spent on an hourly or retainer agreement (time_entries table). typeId is the entry id and
 * clientId the lawyer who worked; the time is kept in minutes and read in hours.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class TimeEntry {
    private int typeId;
    private int agreementId;
    private int lawsuitId;
    private int clientId;
    private String description;
    private int minutes;
    private LocalDate entryDate;
    private boolean billable;

    public void setTypeId(int typeId) { this.typeId = typeId; }

    public int getAgreementId() { return agreementId; }
    public void setAgreementId(int agreementId) { this.agreementId = agreementId; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public int getMinutes() { return minutes; }
    public void setMinutes(int minutes) { this.minutes = minutes; }

    public double getHours() { return minutes / 60.0; }

    public LocalDate getEntryDate() { return entryDate; }
    public void setEntryDate(LocalDate entryDate) { this.entryDate = entryDate; }

    public boolean isBillable() { return billable; }
    public void setBillable(boolean billable) { this.billable = billable; }
}
