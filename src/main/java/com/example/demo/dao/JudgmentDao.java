/*
 * Declares the persistence operations for judgments: create, update, delete, lookups by id and
 * lawsuit, paged listing, keyword search and the filtered counts and pages. Implemented by
 * JudgmentDaoImpl; every method declares SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.Judgment;

import java.sql.SQLException;
import java.util.List;

public interface JudgmentDao {
    int addJudgment(Judgment judgment) throws SQLException;
    void updateJudgment(Judgment judgment) throws SQLException;
    void deleteJudgment(int id) throws SQLException;
    Judgment getJudgmentById(int id) throws SQLException;
    List<Judgment> getJudgmentsByLawsuitId(int lawsuitId) throws SQLException;
    List<Judgment> getAllJudgments() throws SQLException;
    int getTotalJudgmentCount() throws SQLException;
    List<Judgment> getJudgmentsPage(int offset, int limit) throws SQLException;
    List<Judgment> searchJudgments(String keyword, int offset, int limit) throws SQLException;
    int getFilteredJudgmentCount(String type, String keyword) throws SQLException;
    int getFilteredJudgmentCount(String type, String stage, String authority, String keyword) throws SQLException;
    List<Judgment> getJudgmentsFiltered(int offset, int limit, String type, String stage, String authority, String keyword) throws SQLException;
}
