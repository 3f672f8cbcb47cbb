/*
 * Declares the persistence operations for litigants (the opposing parties): add, update, save
 * and delete, lookups by lawsuit, paged listing and search, the lawsuits a litigant appears in,
 * and the per-lawsuit litigant roles. Implemented by JdbcLitigantDao; every method declares
 * SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface LitigantDao {
    void addLitigant(Litigant litigant) throws SQLException;
    void updateLitigant(Litigant litigant) throws SQLException;
    void saveLitigant(Litigant litigant) throws SQLException;
    void deleteLitigant(int litigantId) throws SQLException;
    List<Litigant> getLitigantsByLawsuitId(int lawsuitId) throws SQLException;
    List<Litigant> getAllLitigants() throws SQLException;
    List<Litigant> searchLitigants(String searchTerm, int page, int pageSize) throws SQLException;
    List<Litigant> searchLitigants(String searchTerm) throws SQLException;
    List<Litigant> getLitigantsPage(int page, int pageSize) throws SQLException;
    List<Lawsuit> getCasesByLitigantId(int litigantId) throws SQLException;
    void saveLitigantRoles(int lawsuitId, Map<Integer, String> litigantRoles) throws SQLException;
    Map<Integer, String> loadLitigantRoles(int lawsuitId) throws SQLException;
    void updateLitigantsWithLawsuitId(int lawsuitId, Map<Integer, String> litigantRoles) throws SQLException;
}
