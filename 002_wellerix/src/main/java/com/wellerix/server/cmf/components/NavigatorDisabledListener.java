/*
 * Stops the running Navigator management roles when the NAVIGATOR feature is turned off. The
 * constructor registers with the feature manager. disabled() then opens its own entity manager,
 * finds the MGMT roles of both Navigator types, issues a Stop command for each one configured as
 * running, and commits. Any runtime exception rolls the work back and is rethrown.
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
 * Listens to the NAVIGATOR feature. And stops the Navigator roles (Audit Server and Metadata
 * Server) that are running when the feature is disabled.
 */
@Component
public class NavigatorDisabledListener implements FeatureManager.FeatureEventListener {

  private final PrototypeFactory<CmfEntityManager> emFact;
  private final OperationsManager om;

  @Autowired
  public NavigatorDisabledListener(FeatureManager featureMgr,
                                   PrototypeFactory<CmfEntityManager> emFact,
                                   OperationsManager om) {
    this.emFact = emFact;
    this.om = om;

    // The licensed feature manager calls disabled() only when this flag goes from on to off, on
    // the thread that changed it.
    featureMgr.addListener(ProductState.Feature.NAVIGATOR, this);
  }

  @Override
  public void disabled() {
    CmfEntityManager em = emFact.create(CmfEntityManager.class);

    try {
      em.begin();

      for (MgmtServiceHandler.RoleNames type : new MgmtServiceHandler.RoleNames[] {
          MgmtServiceHandler.RoleNames.NAVIGATOR,
          MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER}) {
        List<DbRole> roles = em.findRolesByType("MGMT", type.name());
        for (DbRole role : roles) {
          // Roles not configured as running are skipped, so they get no Stop command.
          if (role.getConfiguredStatusEnum() == RoleState.RUNNING) {
            om.executeRoleCommand(em, role, "Stop", BasicCmdArgs.of());
          }
        }
      }
      // All Stop commands commit together; a failure on any role rolls back every one.
      em.commit();
    } catch (RuntimeException e) {
      em.rollback();
      throw e;
    } finally {
      em.close();
    }
  }
}
