/*
 * Holds one seized property item for a stage: its type, description, seizure date, officer,
 * custodian, estimated value and notes.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class SeizedProperty {
    private int propertyId;
    private int stageId;
    /**
     * Text fields start with a default type or with empty strings, so their getters return
     * non-null unless a setter stores null. seizureDate starts null and estimatedValue starts at
     * 0.
     */
    private String propertyType = "منقول";
    private String description = "";
    private LocalDate seizureDate;
    private String officer = "";
    private String custodian = "";
    /**
     * Plain double; no currency or rounding is applied here.
     */
    private double estimatedValue;
    private String notes = "";

    public int getId() { return propertyId; }
    public void setId(int propertyId) { this.propertyId = propertyId; }
    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }
    public String getPropertyType() { return propertyType; }
    public void setPropertyType(String propertyType) { this.propertyType = propertyType; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public LocalDate getSeizureDate() { return seizureDate; }
    public void setSeizureDate(LocalDate seizureDate) { this.seizureDate = seizureDate; }
    public String getOfficer() { return officer; }
    public void setOfficer(String officer) { this.officer = officer; }
    public String getCustodian() { return custodian; }
    public void setCustodian(String custodian) { this.custodian = custodian; }
    public double getEstimatedValue() { return estimatedValue; }
    public void setEstimatedValue(double estimatedValue) { this.estimatedValue = estimatedValue; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
