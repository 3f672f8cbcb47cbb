/*
 * Reads three lists from a PoaDao (powers of attorney, linked cases and all clients), wraps them
 * in one ClientDirectory and logs their sizes at debug level.
 */
package com.example.demo.service;

import com.example.demo.dao.PoaDao;
import com.example.demo.dao.impl.PowerOfAttorneyDaoImpl;
import com.example.demo.model.ClientDirectory;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the Power of Attorney list snapshot.
 */
public class PoaSnapshotLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(PoaSnapshotLoader.class);

    private final PoaDao poaDao;

    public PoaSnapshotLoader() {
        this.poaDao = new PowerOfAttorneyDaoImpl();
    }

    /**
     * This package-private constructor accepts any PoaDao in place of the default one.
     */
    PoaSnapshotLoader(PoaDao poaDao) {
        this.poaDao = poaDao;
    }

    public ClientDirectory loadPoaSnapshot() throws SQLException {
        // An SQLException from any of the three reads propagates, and no directory is returned.
        List poas = poaDao.loadPoas();
        List linkedCases = poaDao.loadLinkedCases();
        List clients = poaDao.loadAllClients();

        LOGGER.debug(
                "PoaList snapshot loaded: {} poas, {} linked lawsuits, {} clients",
                poas.size(), linkedCases.size(), clients.size()
        );

        return new ClientDirectory(poas, linkedCases, clients);
    }
}
