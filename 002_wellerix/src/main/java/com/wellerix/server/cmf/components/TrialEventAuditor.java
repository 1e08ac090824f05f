/*
 * Writes an audit record of a license change when the trial manager reports a trial starting or
 * expiring. began() logs a switch to the trial license and expired() a switch back to the free
 * license, while duration reductions and aborts are ignored. The constructor registers this
 * auditor with the trial manager, so only events fired after construction reach it.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.spring.components.PrototypeFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Trial listener that records license changes in the audit log
 * when a trial begins or expires.
 */
@Component
public class TrialEventAuditor implements TrialManager.TrialEventListener {
  private final PrototypeFactory<CmfEntityManager> emFact;
  private final OperationsManager om;

  @Autowired
  public TrialEventAuditor(TrialManager trialMgr,
                           PrototypeFactory<CmfEntityManager> emFact,
                           OperationsManager om) {
    trialMgr.addListener(this);
    this.emFact = emFact;
    this.om = om;
  }

  @Override
  public void began() {
    audit(Enums.LicenseType.TRIAL);
  }

  @Override
  public void durationReduced(int remainingDays) {
  }

  @Override
  public void expired() {
    audit(Enums.LicenseType.FREE);
  }

  @Override
  public void aborted() {
  }

  /**
   * Each audit uses a fresh entity manager in its own transaction. A runtime failure rolls it back
   * and is rethrown, and the trial manager's notification loops catch and log it. The entity
   * manager is closed in every case.
   */
  private void audit(Enums.LicenseType license) {
    CmfEntityManager em = emFact.create(CmfEntityManager.class);
    try {
      em.begin();

      DbAudit audit = DbAuditDao.auditLicenseChange(om.getLoggedInUser(em), om.getLoggedInUserIP(), license);
      em.persistAudit(audit);
      em.commit();
    } catch (RuntimeException e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
  }
}
