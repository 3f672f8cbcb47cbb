/*
 * Declares the persistence operations for lawsuits: create, update and delete, lookups by id,
 * client and power of attorney, case-number and case-code checks, paged listing and search,
 * related-lawsuit links, and the per-lawsuit client and litigant roles. Implemented by
 * LawsuitDaoImpl; every method declares SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface LawsuitDao {
    int addLawsuit(Lawsuit lawsuit) throws SQLException;
    void updateLawsuit(Lawsuit lawsuit) throws SQLException;
    void deleteLawsuit(int lawsuitId) throws SQLException;
    Lawsuit getLawsuitById(int lawsuitId) throws SQLException;
    List<Lawsuit> getAllLawsuits() throws SQLException;
    boolean checkCaseNumberExists(String caseNumber) throws SQLException;
    boolean checkCaseCodeExists(String caseCode) throws SQLException;
    boolean checkAutomaticCaseNumberExists(String autoNumber) throws SQLException;
    List<Lawsuit> getCasesByClientId(int clientId) throws SQLException;
    List<Lawsuit> getLawsuitsByClientId(int clientId) throws SQLException;
    List<Lawsuit> getLawsuitsByPoaId(int poaId) throws SQLException;
    void deleteSessionsByLawsuitId(int lawsuitId) throws SQLException;
    void deleteLitigantsByLawsuitId(int lawsuitId) throws SQLException;
    void deleteLawsuitsByClientId(int clientId) throws SQLException;
    int getTotalLawsuitCount() throws SQLException;
    List<Lawsuit> getLawsuitsPage(int offset, int limit) throws SQLException;
    List<Lawsuit> searchLawsuits(String keyword, int offset, int limit) throws SQLException;
    int getFilteredLawsuitCount(String keyword) throws SQLException;
    void addRelatedLawsuit(int firstId, int secondId) throws SQLException;
    void removeRelatedLawsuit(int firstId, int secondId) throws SQLException;
    List<Lawsuit> getRelatedLawsuits(int lawsuitId) throws SQLException;
    List<Lawsuit> searchLawsuitsByOpponentName(String searchTerm) throws SQLException;
    void saveClientRoles(int lawsuitId, Map<Integer, String> clientRoles) throws SQLException;
    Map<Integer, String> loadClientRoles(int lawsuitId) throws SQLException;
    Map<Client, String> getClientsWithRolesByLawsuitId(int lawsuitId) throws SQLException;
    Map<Litigant, String> getLitigantsWithRolesByLawsuitId(int lawsuitId) throws SQLException;
}
