/*
 * Declares the persistence operations for litigation stages (held in LegalCase), including the
 * soft delete and the active-stage lookup, and the reads of every record kind that hangs off a
 * stage, both for one stage id and batched for a list of ids. Implemented by
 * LitigationStageDaoImpl; every method declares SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Expert;
import com.example.demo.model.FeeItem;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.LegalCase;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Mandate;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.Payment;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface LitigationStageDao {
    int addLitigationStage(LegalCase x) throws SQLException;
    void updateLitigationStage(LegalCase x) throws SQLException;
    void deleteLitigationStage(int id) throws SQLException;
    void softDeleteLitigationStage(int id) throws SQLException;
    LegalCase getLitigationStageById(int id) throws SQLException;
    List<LegalCase> getLitigationStagesByLawsuitId(int lawsuitId) throws SQLException;
    LegalCase getActiveLitigationStage(int lawsuitId) throws SQLException;
    Map<Integer, List<JudicialSession>> getSessionsByStageIds(List<Integer> stageIds) throws SQLException;
    Map<Integer, List<Judgment>> getJudgmentsByStageIds(List<Integer> stageIds) throws SQLException;
    Map<Integer, List<Expert>> getExpertsByStageIds(List<Integer> stageIds) throws SQLException;
    Map<Integer, List<AdministrativeTask>> getAdministrativeTasksByStageIds(List<Integer> stageIds) throws SQLException;
    Map<Integer, List<ProsecutionInvestigation>> getProsecutionInvestigationsByStageIds(List<Integer> stageIds) throws SQLException;
    List<JudicialSession> getSessionsByStageId(int stageId) throws SQLException;
    List<AdministrativeTask> getAdministrativeTasksByStageId(int stageId) throws SQLException;
    List<Judgment> getJudgmentsByStageId(int stageId) throws SQLException;
    List<Expert> getExpertsByStageId(int stageId) throws SQLException;
    List<PoliceReport> getPoliceReportsByStageId(int stageId) throws SQLException;
    List<ProsecutionInvestigation> getProsecutionInvestigationsByStageId(int stageId) throws SQLException;
    List<ExecutionProcedure> getExecutionProceduresByStageId(int stageId) throws SQLException;
    OpposingCounsel getOpposingCounselByStageId(int stageId) throws SQLException;
    List<FeeItem> getLawsuitFeeItemsByStageId(int stageId) throws SQLException;
    List<Payment> getLawsuitPaymentsByStageId(int stageId) throws SQLException;
    List<Mandate> getExpensesByStageId(int stageId) throws SQLException;
}
