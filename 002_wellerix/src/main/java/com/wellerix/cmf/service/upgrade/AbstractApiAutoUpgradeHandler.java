package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Preconditions;

/**
 * Convenience base class for auto upgrade handlers that uses the CM REST API.
 *
 */
public abstract class AbstractApiAutoUpgradeHandler
    extends AbstractAutoUpgradeHandler {

  /**
   * The entity manager must be open and marked rollback-only; it is only checked, and the message
   * itself is read through the REST API, so nothing read here can be committed.
   */
  @Override
  public final String getRevisionMessage(CmfEntityManager em) {
    // Guard logic
    Preconditions.checkNotNull(em);
    Preconditions.checkArgument(em.isOpen(), "em must be open");
    Preconditions.checkArgument(em.getRollbackOnly(), "em must be rollback only");

    // Delegate
    ApiRootResourceImpl apiRootResource =
        new ApiRootResourceImpl(ScmDAOFactory.getSingleton());
    return getRevisionMessage(apiRootResource);
  }

  /**
   * Runs the API-based upgrade only when isUpgradeRequired says so; the entity manager is checked
   * and passed to that hook but is otherwise not used.
   */
  @Override
  public final void upgrade(UpgradeCmfEntityManager em, ServiceDataProvider sdp) {
    // Guard logic
    Preconditions.checkNotNull(em);
    Preconditions.checkArgument(em.isOpen(), "em must be open");

    if (!isUpgradeRequired(em)) {
      return;
    }

    // Effectively ignore the parameters and use REST API
    ApiRootResourceImpl apiRootResource =
        new ApiRootResourceImpl(ScmDAOFactory.getSingleton());
    upgrade(apiRootResource);
  }

  /**
   * Indicates that upgrade is required.
   *
   * @param em open entity manager
   * @return true if upgrade is required
   */
  protected boolean isUpgradeRequired(UpgradeCmfEntityManager em) {
    return true;
  }

  protected abstract String getRevisionMessage(ApiRootResourceImpl api);

  protected abstract void upgrade(ApiRootResourceImpl api);
}
