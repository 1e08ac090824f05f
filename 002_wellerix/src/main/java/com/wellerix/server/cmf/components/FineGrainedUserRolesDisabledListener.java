/*
 * Registers itself in its constructor as a listener for the fine-grained user roles feature. When
 * that feature is disabled, it downgrades users inside a single database transaction.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.spring.components.PrototypeFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Listens to the FINE_GRAINED_USER_ROLES feature. And simply downgrades users
 * whenever it is disabled.
 */
@Component
public class FineGrainedUserRolesDisabledListener implements FeatureManager.FeatureEventListener {
  private final PrototypeFactory<CmfEntityManager> emFact;
  private final OperationsManager om;

  @Autowired
  public FineGrainedUserRolesDisabledListener(FeatureManager featureMgr,
                                              PrototypeFactory<CmfEntityManager> emFact,
                                              OperationsManager om) {
    this.emFact = emFact;
    this.om = om;

    featureMgr.addListener(ProductState.Feature.FINE_GRAINED_USER_ROLES, this);
  }

  @Override
  public void disabled() {
    // Each call gets a fresh entity manager from the prototype factory, and the finally block
    // closes it whatever the outcome.
    CmfEntityManager em = emFact.create(CmfEntityManager.class);

    try {
      em.begin();
      em.downgradeUsers();
      em.commit();
    } catch (RuntimeException e) {
      // Rolls back so a failed downgrade leaves nothing committed, then rethrows the exception to
      // the caller.
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
  }
}
