/*
 * Everything one refresh of the execution list needs: the execution procedures and execution
 * stages, and the related rows keyed by lawsuit id (lawsuits, clients, litigants), by procedure id
 * (attachments) or by stage id (stage type names), plus the payment totals.
 */
package com.example.demo.model;

import java.util.List;
import java.util.Map;

public record CaseSnapshot(List<ExecutionProcedure> procedures, List<LegalCase> execStages,
                           Map<Integer, Lawsuit> lawsuitsById, Map<Integer, List<Client>> clientsByLawsuit,
                           Map<Integer, ?> paymentAggregates, Map<Integer, List<Attachment>> attachmentsByProcedure,
                           Map<Integer, List<Litigant>> litigantsByLawsuit, Map<Integer, String> stageTypeNames) {
}
