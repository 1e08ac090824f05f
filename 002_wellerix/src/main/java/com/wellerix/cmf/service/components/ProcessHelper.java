/*
 * Prepares a DbProcess to run as a given role. It sets parcel tags from the role's host and
 * service, then asks the role's daemon handler for the process user, group, generated
 * configuration, resources and environment. The handler's prepareConfiguration result is computed
 * once and passed to every later handler call, so all of these settings come from the same
 * configuration data. Storage variables from the service's DFS connector, when the service
 * supports one, are merged first, so the handler's own variables win on a key clash.
 */
package com.wellerix.cmf.service.components;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.parcel.ParcelHelpers;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A helper to perform common tasks that are needed to run a process.
 *
 */
@Component
public class ProcessHelper {

  private final ServiceHandlerRegistry shr;

  @Autowired
  public ProcessHelper(ServiceHandlerRegistry shr) {
    this.shr = shr;
  }

  /**
   * Set up a process to run as a role.
   */
  public void runAsRole(DbProcess process, DbRole role) {
    DbService dfs = role.getService();
    // Set dependencies for the parcels.
    process.setParcelTags(ParcelHelpers.getActiveReleases(role.getHost()),
        ParcelHelpers.getRequiredParcelTags(dfs),
        ParcelHelpers.getOptionalParcelTags(dfs));
    ServiceHandler sh = shr.get(dfs);
    // Throws NullPointerException if the service has no handler for this role type, and
    // IllegalStateException on the next line if that handler is not a daemon; the cast below
    // relies on both checks passing.
    RoleHandler rh = Preconditions.checkNotNull(sh.getRoleHandler(role.getRoleType()));
    Preconditions.checkState(rh.isDaemon());
    DaemonRoleHandler drh = (DaemonRoleHandler) rh;
    Map<String, Object> confData = drh.prepareConfiguration(role);
    process.setUser(drh.getProcessUser(confData));
    process.setGroup(drh.getProcessGroup(confData));
    process.setConfigurationData(rh.generateConfiguration(role, confData));
    process.setResources(drh.makeResources(role, confData));
    try {
        Map<String, String> env = new HashMap<String, String>();
        env.putAll(getStorageOperationsEnvironment(role));
        env.putAll(drh.getEnvironment(role, confData));
        process.setEnvironment(env);
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      // Wraps the checked exception as an unchecked one; by this point user, group, configuration
      // and resources have already been set on the process.
      throw new RuntimeException(e);
    }
  }

  private Map<? extends String, ? extends String> getStorageOperationsEnvironment(DbRole role) {
    ServiceHandler sh = shr.get(role.getService());
    // Returns an empty map when the service cannot supply a DfsConnector in this role's context.
    if (sh.supportsConnectorType(DfsConnector.TYPE, ConnectorContext.of(role))) {
      DfsConnector dfsConnector = shr.createServiceConnector(DfsConnector.TYPE, role.getService());
      return dfsConnector.getEnvironmentForStorageOperations();
    }
    return Collections.emptyMap();
  }
}
