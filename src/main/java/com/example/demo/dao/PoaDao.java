/*
 * Declares the reads behind the powers-of-attorney list: each power of attorney with its
 * client, all clients, and the lawsuits linked to a power of attorney. Implemented by
 * PowerOfAttorneyDaoImpl.
 */
package com.example.demo.dao;

import com.example.demo.model.Client;
import com.example.demo.model.PowerOfAttorney;

import java.sql.SQLException;
import java.util.List;

public interface PoaDao {
    List<PoaWithClient> loadPoas() throws SQLException;
    List<Client> loadAllClients() throws SQLException;
    List<LinkedCase> loadLinkedCases();

    /** A power of attorney with its client (null when it has none). */
    final class PoaWithClient {
        private final PowerOfAttorney powerOfAttorney;
        private final Client client;

        public PoaWithClient(PowerOfAttorney powerOfAttorney, Client client) {
            this.powerOfAttorney = powerOfAttorney;
            this.client = client;
        }

        public PowerOfAttorney getPowerOfAttorney() { return powerOfAttorney; }

        public Client getClient() { return client; }
    }

    /** A lawsuit linked to a power of attorney. */
    final class LinkedCase {
        private final int lawsuitId;
        private final int poaId;
        private final String caseNumber;
        private final Integer caseYear;
        private final String courtName;
        private final String caseSubject;

        public LinkedCase(int lawsuitId, int poaId, String caseNumber, Integer caseYear, String courtName, String caseSubject) {
            this.lawsuitId = lawsuitId;
            this.poaId = poaId;
            this.caseNumber = caseNumber;
            this.caseYear = caseYear;
            this.courtName = courtName;
            this.caseSubject = caseSubject;
        }

        public int getLawsuitId() { return lawsuitId; }

        /** The id the list groups by: ClientDirectory keys its "clients" (the powers of attorney) by it. */
        public int getClientId() { return poaId; }

        public String getCaseNumber() { return caseNumber; }

        public Integer getCaseYear() { return caseYear; }

        public String getCourtName() { return courtName; }

        public String getCaseSubject() { return caseSubject; }
    }
}
