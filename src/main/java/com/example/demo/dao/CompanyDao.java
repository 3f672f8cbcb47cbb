/*
 * Declares the persistence operations for companies (held in Matter) and their partners (held
 * in CompanyPartner): create, update, delete and lookups by id, client, type and expiry window.
 * Implemented by CompanyPartnerDaoImpl; every method declares SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.CompanyPartner;
import com.example.demo.model.Matter;

import java.sql.SQLException;
import java.util.List;

public interface CompanyDao {
    int addCompany(Matter c) throws SQLException;
    void updateCompany(Matter c) throws SQLException;
    void deleteCompany(int id) throws SQLException;
    Matter getCompanyById(int id) throws SQLException;
    List<Matter> getCompaniesByClientId(int clientId) throws SQLException;
    List<Matter> getCompaniesByType(String type) throws SQLException;
    List<Matter> getAllCompanies() throws SQLException;
    List<Matter> getExpiringCompanies(int days) throws SQLException;
    int addPartner(CompanyPartner p) throws SQLException;
    void updatePartner(CompanyPartner p) throws SQLException;
    void deletePartner(int id) throws SQLException;
    CompanyPartner getPartnerById(int id) throws SQLException;
    List<CompanyPartner> getPartnersByCompanyId(int companyId) throws SQLException;
}
