/*
 * Reads power-of-attorney data for a list view: every record with its client's name and phone, the
 * full client list, and the lawsuits that reference a power of attorney. Each method opens and
 * closes its own connection. Two methods pass SQLException on to the caller, while loadLinkedCases
 * falls back to an empty list so the view can still load.
 */
package com.example.demo.dao.impl;

import com.example.demo.dao.PoaDao;
import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.Client;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerOfAttorneyDaoImpl implements PoaDao {
    private static final Logger LOG = LoggerFactory.getLogger(PowerOfAttorneyDaoImpl.class);

    /**
     * The LEFT JOIN keeps records whose client_id matches no client, and such rows get a null
     * Client. A row whose joined name and phone are both null or blank also gets a null Client.
     * Records are returned newest first by descending id.
     */
    @Override
    public List<PoaWithClient> loadPoas() throws SQLException {
        String sql = "SELECT p.*, c.name AS client_name, c.phone AS client_phone " +
                "FROM power_of_attorney p LEFT JOIN clients c ON p.client_id = c.id ORDER BY p.id DESC";
        List<PoaWithClient> rows = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                PowerOfAttorney poa = ResultSetMapper.mapPowerOfAttorney(rs);
                Client client = null;
                String cn = rs.getString("client_name");
                String cp = rs.getString("client_phone");
                if ((cn != null && !cn.isBlank()) || (cp != null && !cp.isBlank())) {
                    client = new Client();
                    // The Client id comes from the record's client_id, because the query does not
                    // select the clients id column.
                    client.setId(poa.getClientId());
                    client.setName(cn);
                    client.setPhone(cp);
                }
                rows.add(new PoaWithClient(poa, client));
            }
        }
        return rows;
    }

    /**
     * Only id, name and phone are read, so other Client fields keep their defaults; the list is
     * ordered by name.
     */
    @Override
    public List<Client> loadAllClients() throws SQLException {
        String sql = "SELECT id, name, phone FROM clients ORDER BY name";
        List<Client> clients = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Client c = new Client();
                c.setId(rs.getInt("id"));
                c.setName(rs.getString("name"));
                c.setPhone(rs.getString("phone"));
                clients.add(c);
            }
        }
        return clients;
    }

    /**
     * Any SQLException is logged as a warning and an empty list is returned instead, so a failed
     * query looks the same as having no linked lawsuits.
     */
    @Override
    public List<LinkedCase> loadLinkedCases() {
        String sql = "SELECT id, power_of_attorney_id, case_number, case_year, court_name, case_subject " +
                "FROM lawsuits WHERE power_of_attorney_id IS NOT NULL ORDER BY case_year DESC, id DESC";
        List<LinkedCase> rows = new ArrayList<>();
        try (Connection conn = DatabaseManager.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                int poaId = rs.getInt("power_of_attorney_id");
                // getInt returns 0 for SQL NULL, so wasNull is what tells a real value from NULL.
                // Rows with a null or non-positive power-of-attorney id are skipped, even though
                // the query already excludes NULL.
                if (rs.wasNull() || poaId <= 0) continue;
                int caseYearValue = rs.getInt("case_year");
                // wasNull must be checked right after reading case_year
                Integer caseYear = rs.wasNull() ? null : caseYearValue;
                rows.add(new LinkedCase(
                        rs.getInt("id"),
                        poaId,
                        rs.getString("case_number"),
                        caseYear,
                        rs.getString("court_name"),
                        rs.getString("case_subject")));
            }
        } catch (SQLException ex) {
            LOG.warn("PoaList snapshot: failed to load linked lawsuits, continuing with none: {}", ex.getMessage());
            return new ArrayList<>();
        }
        return rows;
    }
}
