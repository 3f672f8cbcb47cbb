/*
 * Builds a read-only lookup over loaded litigation data: a session list, lawsuits by id, hearings
 * by id and counts by id. The constructor also derives, once, a hearing list for each lawsuit.
 * Callers then query by id and get null or an empty result for unknown ids.
 */
package com.example.demo.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable view of loaded litigation data.
 */
public final class LitigationIndex {

    private final List<JudicialSession> sessions;
    private final Map<Integer, Lawsuit> lawsuitsById;
    private final Map<Integer, LegalCase> hearingsById;
    private final Map<Integer, List<LegalCase>> hearingsByLawsuitId;
    private final Map<Integer, Integer> countsById;

    public LitigationIndex(List<JudicialSession> sessions,
                           Map<Integer, Lawsuit> lawsuitsById,
                           Map<Integer, LegalCase> hearingsById,
                           Map<Integer, Integer> countsById) {
        // Inputs are copied, and null becomes empty, so later changes to the caller's list or maps
        // do not reach this index.
        this.sessions = Collections.unmodifiableList(new ArrayList<>(sessions == null ? List.of() : sessions));
        this.lawsuitsById = lawsuitsById == null ? new HashMap<>() : new HashMap<>(lawsuitsById);
        this.hearingsById = hearingsById == null ? new HashMap<>() : new HashMap<>(hearingsById);
        this.countsById = countsById == null ? new HashMap<>() : new HashMap<>(countsById);

        // Groups hearings by their lawsuit id; the order inside each list follows HashMap
        // iteration and is not guaranteed.
        Map<Integer, List<LegalCase>> byLawsuit = new HashMap<>();
        for (LegalCase hearing : this.hearingsById.values()) {
            byLawsuit.computeIfAbsent(hearing.getLawsuitId(), ignored -> new ArrayList<>()).add(hearing);
        }
        // Each group is wrapped as unmodifiable so that getHearingsForLawsuit hands out lists
        // callers cannot change.
        Map<Integer, List<LegalCase>> immutableHearings = new HashMap<>();
        for (Map.Entry<Integer, List<LegalCase>> entry : byLawsuit.entrySet()) {
            immutableHearings.put(entry.getKey(), Collections.unmodifiableList(entry.getValue()));
        }
        this.hearingsByLawsuitId = Collections.unmodifiableMap(immutableHearings);
    }

    public List<JudicialSession> getSessions() {
        return sessions;
    }

    public Lawsuit getLawsuit(int lawsuitId) {
        return lawsuitsById.get(lawsuitId);
    }

    public LegalCase getHearing(int hearingId) {
        // Ids of zero or below return null without a lookup.
        return hearingId <= 0 ? null : hearingsById.get(hearingId);
    }

    public List<LegalCase> getHearingsForLawsuit(int lawsuitId) {
        List<LegalCase> list = hearingsByLawsuitId.get(lawsuitId);
        // Unknown lawsuits get an empty immutable list, never null.
        return list != null ? list : List.of();
    }

    public Collection<Lawsuit> getLawsuits() {
        return Collections.unmodifiableCollection(lawsuitsById.values());
    }

    public int getCount(int procedureId) {
        Integer count = countsById.get(procedureId);
        // An id with no entry counts as 0.
        return count != null ? count : 0;
    }
}
