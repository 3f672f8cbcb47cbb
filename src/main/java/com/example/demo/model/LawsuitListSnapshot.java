/*
 * Everything one refresh of the lawsuit list needs: the lawsuits with their stages and powers of
 * attorney attached, and the record counts keyed by stage id and by lawsuit id.
 */
package com.example.demo.model;

import java.util.List;
import java.util.Map;

public record LawsuitListSnapshot(List<Lawsuit> lawsuits, Map<Integer, CaseCounts> stageCounters,
                                  Map<Integer, CaseCounts> lawsuitCounters) {
}
