/*
 * Declares the persistence operations for the records that hang off a lawsuit besides sessions,
 * judgments and fees: experts, police reports, prosecution investigations, execution procedures
 * (held in ExecutionProcedure), powers of attorney and opposing counsel. Implemented by
 * JdbcCaseRecordDao; every method declares SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.Expert;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.ProsecutionInvestigation;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

/**
 * Every method here is also part of DataAccess, which extends this interface, so adding or
 * changing a signature means changing every DataAccess implementation as well.
 */
public interface CaseDetailDao {
    /**
     * The adds for experts, police reports, investigations, execution procedures and powers of
     * attorney return an int, while the opposing-counsel add and save calls return nothing.
     */
    int addExpert(Expert expert) throws SQLException;
    void updateExpert(Expert expert) throws SQLException;
    void deleteExpert(int id) throws SQLException;
    Expert getExpertById(int id) throws SQLException;
    /**
     * Experts, police reports and investigations are listed by caseId, while execution procedures,
     * powers of attorney and opposing counsel are looked up by lawsuitId.
     */
    List<Expert> getExpertsByCaseId(int caseId) throws SQLException;
    List<Expert> getAllExperts() throws SQLException;
    int addPoliceReport(PoliceReport policeReport) throws SQLException;
    void updatePoliceReport(PoliceReport policeReport) throws SQLException;
    void deletePoliceReport(int id) throws SQLException;
    PoliceReport getPoliceReportById(int id) throws SQLException;
    List<PoliceReport> getPoliceReportsByCaseId(int caseId) throws SQLException;
    List<PoliceReport> getAllPoliceReports() throws SQLException;
    int addProsecutionInvestigation(ProsecutionInvestigation investigation) throws SQLException;
    void updateProsecutionInvestigation(ProsecutionInvestigation investigation) throws SQLException;
    void deleteProsecutionInvestigation(int id) throws SQLException;
    ProsecutionInvestigation getProsecutionInvestigationById(int id) throws SQLException;
    List<ProsecutionInvestigation> getProsecutionInvestigationsByCaseId(int caseId) throws SQLException;
    List<ProsecutionInvestigation> getAllProsecutionInvestigations() throws SQLException;
    /**
     * Both period queries take a from and a to date; the signature does not say whether either
     * bound day is included.
     */
    List<ProsecutionInvestigation> getProsecutionInvestigationsInPeriod(LocalDate from, LocalDate to) throws SQLException;
    /**
     * Declared among the investigation calls, but returns execution procedures for the same kind
     * of date window.
     */
    List<ExecutionProcedure> getExecutionProceduresInPeriod(LocalDate from, LocalDate to) throws SQLException;
    int addExecutionProcedure(ExecutionProcedure procedure) throws SQLException;
    void updateExecutionProcedure(ExecutionProcedure procedure) throws SQLException;
    void deleteExecutionProcedure(int id) throws SQLException;
    ExecutionProcedure getExecutionProcedureById(int id) throws SQLException;
    List<ExecutionProcedure> getExecutionProceduresByLawsuitId(int lawsuitId) throws SQLException;
    List<ExecutionProcedure> getAllExecutionProcedures() throws SQLException;
    int addPowerOfAttorney(PowerOfAttorney powerOfAttorney) throws SQLException;
    void updatePowerOfAttorney(PowerOfAttorney powerOfAttorney) throws SQLException;
    void deletePowerOfAttorney(int id) throws SQLException;
    PowerOfAttorney getPowerOfAttorneyById(int id) throws SQLException;
    /**
     * Returns one record for a lawsuit, whereas the client lookup below returns a list.
     */
    PowerOfAttorney getPowerOfAttorneyByLawsuitId(int lawsuitId) throws SQLException;
    List<PowerOfAttorney> getPowerOfAttorneysByClientId(int clientId) throws SQLException;
    List<PowerOfAttorney> getAllPowerOfAttorneys() throws SQLException;
    /**
     * Lets a caller test a power-of-attorney number before adding a record that uses it.
     */
    boolean checkPoaNumberExists(String poaNumber) throws SQLException;
    void addOpposingCounsel(OpposingCounsel counsel) throws SQLException;
    void updateOpposingCounsel(OpposingCounsel counsel) throws SQLException;
    /**
     * A third write call beside add and update, taking the same parameter type and likewise
     * returning nothing.
     */
    void saveOpposingCounsel(OpposingCounsel counsel) throws SQLException;
    OpposingCounsel getOpposingCounselById(int id) throws SQLException;
    OpposingCounsel getOpposingCounselByLawsuitId(int lawsuitId) throws SQLException;
    List<OpposingCounsel> getOpposingCounselByClientId(int clientId) throws SQLException;
    List<OpposingCounsel> getAllOpposingCounsel() throws SQLException;
    /**
     * Goes from a counsel name back to lawsuit ids, the reverse direction of
     * getOpposingCounselByLawsuitId.
     */
    List<Integer> getLawsuitIdsByCounselName(String counselName) throws SQLException;
    void deleteOpposingCounsel(int id) throws SQLException;
}
