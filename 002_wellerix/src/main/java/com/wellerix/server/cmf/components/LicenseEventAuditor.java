/*
 * Records an audit entry when the license hard-expires. It registers itself with the license
 * loader after construction and does nothing on duration-reduced or soft-expiry events. On hard
 * expiry it writes an audit entry that marks the license as FREE.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.crypto.LicenseLoader;
import com.wellerix.cmf.license.LicenseEventListener;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.spring.components.PrototypeFactory;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseEventAuditor implements LicenseEventListener {
  private final PrototypeFactory<CmfEntityManager> emFact;
  private final OperationsManager om;
  private final LicenseLoader licenseLoader;

  @Autowired
  public LicenseEventAuditor(LicenseLoader licenseLoader, PrototypeFactory<CmfEntityManager> emFact,
      OperationsManager om) {
    this.emFact = emFact;
    this.om = om;
    this.licenseLoader = licenseLoader;
  }

  @PostConstruct
  public void postConstruct() {
    // Registration waits until after construction, when all injected fields are set.
    licenseLoader.addLicenseEventListener(this);
  }

  @Override
  public void licenseDurationReduced(int remainingDays) {
  }

  @Override
  public void licenseExpired() {
  }

  @Override
  public void licenseHardExpired() {
    audit(Enums.LicenseType.FREE);
  }

  private void audit(Enums.LicenseType license) {
    CmfEntityManager em = emFact.create(CmfEntityManager.class);
    try {
      em.begin();
      // The audit entry carries the logged-in user, looked up through this same entity manager,
      // and that user's IP address.
      DbAudit audit =
          DbAuditDao.auditLicenseChange(om.getLoggedInUser(em), om.getLoggedInUserIP(), license);
      em.persistAudit(audit);
      em.commit();
    } catch (RuntimeException e) {
      // Any runtime failure rolls back the transaction so no audit entry is committed, and the
      // exception is then rethrown.
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
  }
}
