/*
 * Services resource for one cluster in v13. It builds v13 replications sub-resources bound to this
 * cluster and a chosen service. It also issues a container-usage input-directory command through
 * the command manager.
 */
package com.wellerix.api.v13.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.v11.impl.ServicesResourceV11Impl;
import com.wellerix.api.v13.ServicesResourceV13;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;

import javax.annotation.security.RolesAllowed;

public class ServicesResourceV13Impl extends ServicesResourceV11Impl
    implements ServicesResourceV13 {
  protected ServicesResourceV13Impl() {
    super(null, null);
  }

  public ServicesResourceV13Impl(DAOFactory daoFactory, String clusterName) {
    super(daoFactory, clusterName);
  }

  @Override
  @BelongsTo(ProductState.Feature.BDR)
  public ReplicationsResourceV13Impl getReplicationsResource(String serviceName) {
    return new ReplicationsResourceV13Impl(daoFactory, clusterName,
        serviceName);
  }

  /**
   * Limited by a role annotation and tagged with a feature; the command is issued for the stored
   * cluster and the given service, and the manager's ApiCommand is returned as is.
   */
  @BelongsTo(ProductState.Feature.OPERATIONAL_REPORTS)
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  @Override
  public ApiCommand createYarnCmContainerUsageInputDirCommand(String serviceName) {
    return
        daoFactory.newCommandManager().issueYarnCmContainerUsageInputDirCommand(clusterName, serviceName);
  }
}
