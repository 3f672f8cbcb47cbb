/*
 * A public auction of seized property in an execution (auctions table), with the seizure it
 * belongs to, the appraisal value, starting price, auction date, venue, deposit required, status
 * (result), winner and final price.
 */
package com.example.demo.model;

import java.time.LocalDate;

/**
 * Mutable bean filled through setters, with no checks on any value. The money fields are doubles
 * that start at 0.0, and the id fields start at 0. auctionDate, venue and status start null.
 * winner and notes start as empty strings instead, so reading them before a setter runs gives text
 * rather than null, though a setter may still store null.
 */
public class PaymentInstallment {
    private int id;
    private int seizureId;
    private double appraisalValue;
    private double startingPrice;
    private LocalDate auctionDate;
    private String venue;
    /**
     * Starts at 0.0; nothing here ties it to startingPrice or appraisalValue or checks their
     * order.
     */
    private double finalPrice;
    /**
     * Free text with no value list enforced here; it starts null until set.
     */
    private String status;
    /**
     * Empty rather than null by default, so a caller can append to or compare it without a null
     * check until setWinner stores null.
     */
    private String winner = "";
    private double depositRequired;
    private String notes = "";

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getSeizureId() { return seizureId; }
    public void setSeizureId(int seizureId) { this.seizureId = seizureId; }

    public double getAppraisalValue() { return appraisalValue; }
    public void setAppraisalValue(double appraisalValue) { this.appraisalValue = appraisalValue; }

    public double getStartingPrice() { return startingPrice; }
    public void setStartingPrice(double startingPrice) { this.startingPrice = startingPrice; }

    public LocalDate getAuctionDate() { return auctionDate; }
    public void setAuctionDate(LocalDate auctionDate) { this.auctionDate = auctionDate; }

    public String getVenue() { return venue; }
    public void setVenue(String venue) { this.venue = venue; }

    public double getFinalPrice() { return finalPrice; }
    public void setFinalPrice(double finalPrice) { this.finalPrice = finalPrice; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getWinner() { return winner; }
    public void setWinner(String winner) { this.winner = winner; }

    public double getDepositRequired() { return depositRequired; }
    public void setDepositRequired(double depositRequired) { this.depositRequired = depositRequired; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
