/*
 * Subclasses the upgrade-state session so that putValue stores each key/value pair as a
 * DbUpgradeStateEntryWithValueVerification for this session's id, persisted through the
 * CmfEntityManager current on the calling thread.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.persist.CmfEntityManager;

public class UpgradeStateSessionWithValueVerification extends UpgradeStateFactoryImpl.UpgradeStateSessionImpl {

  public UpgradeStateSessionWithValueVerification(Long id) {
    super(id);
  }

  @Override
  public void putValue(String key, String value) {
    final CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    DbUpgradeStateEntryWithValueVerification entry =
        DbUpgradeStateEntryWithValueVerification.createDbUpgradeStateEntryFrom(getId(),
            key, value);
    em.persistUpgradeStateEntry(entry);
  }
}
