/*
 * Declares the status-history operations of a lawsuit: adding one history entry and listing the
 * entries of a lawsuit. The entries are held in Attachment objects. Implemented by
 * LawsuitStatusHistoryDaoImpl; both methods declare SQLException.
 */
package com.example.demo.dao;

import com.example.demo.model.Attachment;

import java.sql.SQLException;
import java.util.List;

public interface HistoryDao {
    void addHistory(Attachment history) throws SQLException;
    List<Attachment> getHistoryByLawsuitId(int lawsuitId) throws SQLException;
}
