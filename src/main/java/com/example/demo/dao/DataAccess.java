/*
 * The whole data-access surface of the program in one type: every operation of the fourteen
 * area DAOs (clients, lawsuits, litigants, sessions, fees, administrative tasks, companies,
 * litigation stages, judgments, case details, attachments, lawyers, execution stages and status
 * history). DatabaseFacade implements it by handing each call to the matching area DAO, and
 * CachingProxyHandler can wrap it.
 */
package com.example.demo.dao;

public interface DataAccess extends ClientDao, LawsuitDao, LitigantDao, SessionDao, FeeDao,
        AdministrativeTaskDao, CompanyDao, LitigationStageDao, JudgmentDao, CaseDetailDao,
        AttachmentDao, LawyerDao, ExecutionStageDao, HistoryDao {
}
