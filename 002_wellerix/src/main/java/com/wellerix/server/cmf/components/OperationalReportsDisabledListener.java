/*
 * Stops running Reports Manager roles when the operational reports feature is disabled. It
 * registers as a listener in its constructor. On disable it finds every management role of that
 * type and issues a Stop command for each one whose configured status is RUNNING, all within one
 * transaction.
 */
package com.wellerix.server.cmf.components;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.spring.components.PrototypeFactory;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Listens to the OPERATIONAL_REPORTS feature. And stops Reports Manager if
 * that is running when the feature is disabled.
 */
@Component
public class OperationalReportsDisabledListener implements FeatureManager.FeatureEventListener {

  private final PrototypeFactory<CmfEntityManager> emFact;
  private final OperationsManager om;

  @Autowired
  public OperationalReportsDisabledListener(FeatureManager featureMgr,
                                            PrototypeFactory<CmfEntityManager> emFact,
                                            OperationsManager om) {
    this.emFact = emFact;
    this.om = om;

    featureMgr.addListener(ProductState.Feature.OPERATIONAL_REPORTS, this);
  }

  @Override
  public void disabled() {
    CmfEntityManager em = emFact.create(CmfEntityManager.class);

    try {
      em.begin();

      List<DbRole> roles = em.findRolesByType("MGMT",
          MgmtServiceHandler.RoleNames.REPORTSMANAGER.name());

      for(DbRole role : roles) {
        // Only the configured status is checked. For example, with two roles, one RUNNING and one
        // STOPPED, only the first gets a Stop command.
        if (role.getConfiguredStatusEnum() == RoleState.RUNNING) {
          om.executeRoleCommand(em, role, "Stop", BasicCmdArgs.of());
        }
      }
      em.commit();
    } catch (RuntimeException e) {
      // This rolls back the transaction for the whole loop, then rethrows the exception.
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
  }
}
