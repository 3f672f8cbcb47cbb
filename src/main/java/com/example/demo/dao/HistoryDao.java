/*
 * Declares the status-history operations of a lawsuit: adding one history entry and listing the
 * entries of a lawsuit. The entries are held in Attachment2 objects. Implemented by
 * LawsuitStatusHistoryDaoImpl; both methods declare SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.Attachment2;

import java.sql.SQLException;
import java.util.List;

public interface HistoryDao {
    void addHistory(Attachment2 history) throws SQLException;
    List<Attachment2> getHistoryByLawsuitId(int lawsuitId) throws SQLException;
}
