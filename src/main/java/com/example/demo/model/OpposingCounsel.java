/*
 * Mutable record of the opposing party's lawyer, tied to a lawsuit and a stage by integer ids and
 * carrying contact, firm and bar details. Every constructor runs the no-arg one first, so
 * createdAt is stamped with the local time of construction. Code that rebuilds an instance from
 * stored data must call setCreatedAt afterwards to keep the stored time. None of the constructors
 * set stageId, barNumber or notes; they stay at 0 or null until their setters run.
 */
package com.example.demo.model;

import java.time.LocalDateTime;

/**
 * النموذج الخاص ببيانات محامي الخصم.
 */
public class OpposingCounsel {
    
    private int id;
    private int lawsuitId;
    /**
     * Defaults to 0 and is set only through setStageId.
     */
    private int stageId;

    /** الاسم */
    private String name;
    
    /** رقم الهاتف */
    private String phone;
    private String altPhone;
    
    /** البريد الإلكتروني */
    private String email;
    private String address;
    private String specialization;
    private String firmName;

    /** تاريخ الإنشاء */
    private LocalDateTime createdAt;
    private String barNumber;
    private String notes;

    public OpposingCounsel() {
        // Uses the JVM's default clock and zone, so the time reflects when the object was created,
        // not when it was saved.
        this.createdAt = LocalDateTime.now();
    }

    public OpposingCounsel(String name, String phone, String email) {
        // Delegating to the no-arg constructor is what gives this instance its createdAt stamp.
        this();
        this.name = name;
        this.phone = phone;
        this.email = email;
    }

    // otherInfo و extraInfo لا تُحفظان
    public OpposingCounsel(int id, int lawsuitId, String name, String phone, String altPhone, String email,
                           String address, String otherInfo, String extraInfo, String specialization,
                           String firmName) {
        // Runs the no-arg constructor for createdAt. The id and lawsuitId passed in are taken as
        // given, and stageId is left at 0.
        this();
        this.id = id;
        this.lawsuitId = lawsuitId;
        this.name = name;
        this.phone = phone;
        this.altPhone = altPhone;
        this.email = email;
        this.address = address;
        this.specialization = specialization;
        this.firmName = firmName;
    }

    // Getters & Setters

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }

    public String getBarNumber() { return barNumber; }
    public void setBarNumber(String barNumber) { this.barNumber = barNumber; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public int getLawsuitId() {
        return lawsuitId;
    }

    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
    }
    
    public int getStageId() {
        return stageId;
    }
    
    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    
    public String getAltPhone() { return altPhone; }
    public void setAltPhone(String altPhone) { this.altPhone = altPhone; }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getSpecialization() { return specialization; }
    public void setSpecialization(String specialization) { this.specialization = specialization; }

    public String getFirmName() { return firmName; }
    public void setFirmName(String firmName) { this.firmName = firmName; }

    public LocalDateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(LocalDateTime createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public String toString() {
        // Prints only the id, lawsuit, name, phone, email, specialization and firm. It leaves out
        // the stage, alternate phone, address, bar number, notes and createdAt.
        return "OpposingCounsel{" +
                "id=" + id +
                ", lawsuitId=" + lawsuitId +
                ", name='" + name + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", specialization='" + specialization + '\'' +
                ", firmName='" + firmName + '\'' +
                '}';
    }
}
