/*
 * Declares the persistence operations for the office lawyers (user accounts held in User):
 * create, update, delete, lookups by id, username, bar number, name and login identifier, case
 * and task counts, password and recovery data, and the admin lookups. Implemented by
 * LawyerDaoImpl; every method declares SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.User;

import java.sql.SQLException;
import java.util.List;

public interface LawyerDao {
    int addLawyer(User lawyer) throws SQLException;
    void updateLawyer(User lawyer) throws SQLException;
    void deleteLawyer(int lawyerId) throws SQLException;
    User getLawyerById(int lawyerId) throws SQLException;
    User getLawyerByUsername(String username) throws SQLException;
    User getLawyerByBarNumber(String barNumber) throws SQLException;
    User getLawyerByName(String name) throws SQLException;
    List<User> getAllLawyers() throws SQLException;
    List<User> getActiveLawyers() throws SQLException;
    List<User> searchLawyers(String keyword) throws SQLException;
    List<User> getLawyersPage(int offset, int limit) throws SQLException;
    int getLawyerCount() throws SQLException;
    int getLawyerActiveCasesCount(int lawyerId) throws SQLException;
    int getLawyerTotalCasesCount(int lawyerId) throws SQLException;
    int getLawyerTasksCount(int lawyerId) throws SQLException;
    void updateLawyerLastLogin(int lawyerId) throws SQLException;
    boolean usernameExists(String companyName) throws SQLException;
    User getLawyerByIdentifier(String identifier) throws SQLException;
    void updatePassword(int id, String passwordHash, String salt) throws SQLException;
    void updateRecoveryData(int id, String recoveryKeyHash, String securityQuestion, String securityAnswerHash) throws SQLException;
    int countActiveAdmins() throws SQLException;
    List<User> getAdminLawyers() throws SQLException;
    User findAdminByProfessionalCredentials(String natId, String barNum, String phone) throws SQLException;
}
