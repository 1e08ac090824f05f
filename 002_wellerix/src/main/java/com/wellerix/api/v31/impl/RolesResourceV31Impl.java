/*
 * Adds a role diagnostics command to the roles resource. It uses the cluster and service names
 * stored by the parent.
 */
package com.wellerix.api.v31.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiImpalaRoleDiagnosticsArgs;
import com.wellerix.api.v11.impl.RolesResourceV11Impl;
import com.wellerix.api.v31.RolesResourceV31;

public class RolesResourceV31Impl extends RolesResourceV11Impl implements RolesResourceV31 {

    protected RolesResourceV31Impl() {
      super(null, null, null);
    }

    public RolesResourceV31Impl(DAOFactory daoFactory, String clusterName,
        String serviceName) {
      super(daoFactory, clusterName, serviceName);
    }

    @Override
    public ApiCommand impalaDiagnostics(String roleName,
        ApiImpalaRoleDiagnosticsArgs args) {
      // Uses the cluster and service names fixed at construction, so the role name alone picks the
      // target within that service.
      return daoFactory.newCommandManager().issueImpalaRoleDiagnosticsCommand(
          clusterName, serviceName, roleName, args);
    }

}
