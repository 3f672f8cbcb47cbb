/*
 * Read-only bundle of judgments with labels and counts looked up by int id. It is built from
 * copies, so later changes to the caller's list or maps do not reach it. Lookups return "" or 0
 * for unknown ids instead of null.
 */
package com.example.demo.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class JudgmentCollection {
    private final List<Judgment> judgments;
    private final Map<Integer, String> labelsById;
    private final Map<Integer, Integer> countsById;

    public JudgmentCollection(List<Judgment> judgments, Map<Integer, String> labelsById, Map<Integer, Integer> countsById) {
        // Copies only the list, so the Judgment objects themselves are shared and stay mutable.
        this.judgments = Collections.unmodifiableList(new ArrayList<>(judgments == null ? List.of() : judgments));
        this.labelsById = labelsById == null ? new HashMap<>() : new HashMap<>(labelsById);
        this.countsById = countsById == null ? new HashMap<>() : new HashMap<>(countsById);
    }

    public List<Judgment> getJudgments() {
        return judgments;
    }

    public String getLabel(int id) {
        String label = labelsById.get(id);
        return label != null ? label : "";
    }

    public int getCount(int id) {
        Integer count = countsById.get(id);
        return count != null ? count : 0;
    }
}
