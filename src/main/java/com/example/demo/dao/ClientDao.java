/*
 * Declares the persistence operations for clients: create, update and delete by id, lookups
 * by id and by lawsuit, paged listing and keyword search with a matching count, and the two
 * total-fee calls that run on a connection the caller supplies. Implemented by ClientDaoImpl;
 * every method declares SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.Client;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public interface ClientDao {
    int addClient(Client client) throws SQLException;
    void updateClient(Client client) throws SQLException;
    void deleteClient(int clientId) throws SQLException;
    Client getClientById(int id) throws SQLException;
    Client getClientByLawsuitId(int lawsuitId) throws SQLException;
    List<Client> getClientsByLawsuitId(int lawsuitId) throws SQLException;
    List<Client> getAllClients() throws SQLException;
    void updateClientTotalFees(int clientId, Connection conn) throws SQLException;
    double getTotalFeesForClient(int clientId, Connection conn) throws SQLException;
    int getTotalClientCount() throws SQLException;
    List<Client> getClientsPage(int offset, int limit) throws SQLException;
    List<Client> searchClients(String keyword, int offset, int limit) throws SQLException;
    int getFilteredClientCount(String keyword) throws SQLException;
}
