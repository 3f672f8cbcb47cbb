/*
 * Builds a read-only snapshot from three query results: power-of-attorney rows joined with their
 * clients, linked case rows, and the full client list. The constructor indexes clients by
 * power-of-attorney id and groups the linked rows by client id, and it treats any null input as
 * empty. After that, every getter is a plain list or map read on data that callers cannot change.
 */
package com.example.demo.model;

import com.example.demo.dao.PoaDao;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * لقطة ثابتة لسجل الموكلين: الوكالات، وموكل كل وكالة مفهرساً برقم الوكالة،
 * والسجلات المرتبطة مجمّعة حسب الموكل، وقائمة جميع الموكلين.
 */
public final class ClientDirectory
{
    private final List<PowerOfAttorney> clients;
    private final Map<Integer, Client> clientsById;
    private final Map<Integer, List<PoaDao.LinkedCase>> recordsByClientId;
    private final List<Client> allClients;

    public ClientDirectory(
            List<PoaDao.PoaWithClient> poaJoined,
            List<PoaDao.LinkedCase> linkedRows,
            List<Client> allClients)
    {
        List<PowerOfAttorney> c = new ArrayList<>();
        Map<Integer, Client> byId = new HashMap<>();
        if (poaJoined != null)
        {
            // Every power of attorney enters the list. Only those with a client enter the map, and
            // if two rows share a power-of-attorney id, the later row's client wins.
            for (PoaDao.PoaWithClient pc : poaJoined)
            {
                c.add(pc.getPowerOfAttorney());
                if (pc.getClient() != null)
                {
                    byId.put(pc.getPowerOfAttorney().getId(), pc.getClient());
                }
            }
        }
        this.clients = Collections.unmodifiableList(c);
        // Neither map is ever returned, so wrapping it is unnecessary; only the getters below read
        // it.
        this.clientsById = new HashMap<>(byId);

        Map<Integer, List<PoaDao.LinkedCase>> byClient = new HashMap<>();
        if (linkedRows != null)
        {
            for (PoaDao.LinkedCase r : linkedRows)
            {
                // Rows are grouped per client in input order, so each group keeps the order of
                // linkedRows.
                byClient.computeIfAbsent(r.getClientId(), k -> new ArrayList<>()).add(r);
            }
        }
        Map<Integer, List<PoaDao.LinkedCase>> frozen = new HashMap<>();
        for (Map.Entry<Integer, List<PoaDao.LinkedCase>> e : byClient.entrySet())
        {
            // Each group is wrapped before storing so the list handed out by getRecordsByClientId
            // cannot be changed.
            frozen.put(e.getKey(), Collections.unmodifiableList(e.getValue()));
        }
        this.recordsByClientId = frozen;
        // The list is copied, so later changes to the caller's list do not show in the snapshot.
        this.allClients = Collections.unmodifiableList(new ArrayList<>(
                allClients == null ? List.of() : allClients));
    }

    public List<PowerOfAttorney> getClients()
    {
        return clients;
    }

    public Client getClientById(int id)
    {
        // The key is the power-of-attorney id used when building the map. It returns null for an
        // unknown id or for a power of attorney that had no client.
        return clientsById.get(id);
    }

    public List<PoaDao.LinkedCase> getRecordsByClientId(int id)
    {
        List<PoaDao.LinkedCase> r = recordsByClientId.get(id);
        // An unknown client id gets an immutable empty list, never null.
        return r != null ? r : List.of();
    }

    public int countRecordsByClientId(int id)
    {
        // Returns 0 for a client with no linked rows.
        return getRecordsByClientId(id).size();
    }

    public List<Client> getAllClients()
    {
        return allClients;
    }
}
