/*
 * Adds service-level commands to the V18 services resource for the cluster fixed at construction.
 * Each endpoint follows the same steps: it loads the named service in the FULL view through a new
 * service manager, requires the service type to equal one fixed string, then issues a service
 * command with a set purpose, a null argument and an empty list. The type check runs before the
 * command manager is touched, so a service of another type gets an IllegalArgumentException and no
 * command is issued.
 */
package com.wellerix.api.v30.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v18.impl.ServicesResourceV18Impl;
import com.wellerix.api.v30.ServicesResourceV30;
import com.wellerix.cmf.command.CommandPurpose;
import com.google.common.base.Preconditions;

import java.util.Collections;

import javax.annotation.security.RolesAllowed;

/**
 * The V30 implementation of the ServicesResource.
 *
 * @see ServicesResourceV18Impl
 */
public class ServicesResourceV30Impl extends ServicesResourceV18Impl
  implements ServicesResourceV30 {
  /**
   * Leaves the factory and cluster name null in the parent; the endpoints here read both, so
   * requests need the other constructor.
   */
  protected ServicesResourceV30Impl() {
    super(null, null);
  }

  /**
   * clusterName scopes every lookup and command of this instance to one cluster.
   */
  public ServicesResourceV30Impl(DAOFactory daoFactory, String clusterName) {
    super(daoFactory, clusterName);
  }

  /**
   * This is the only endpoint in the class with a role annotation, and it requires the service
   * configuration authority.
   */
  @Override
  @RolesAllowed("AUTH_SERVICE_CONFIG")
  public ApiCommand installMrFrameworkJars(String serviceName) {
    // A new service manager and a new command manager are fetched per call, and neither is held
    // between requests.
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service =
        serviceManager.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument("YARN".equals(service.getType()),
      "This command is not applicable to service type: " + service.getType());

    // The null and the empty list are the same for every command in this class; their meaning is
    // decided by the command manager.
    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
        serviceName, CommandPurpose.YARN_INSTALL_MR_FRAMEWORK_TAR, null,
        Collections.emptyList());
  }

  @Override
  public ApiCommand solrValidateMetadataCommand(String serviceName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service =
      serviceManager.getService(clusterName, serviceName, DataView.FULL);
    // Six endpoints share this exact type check and differ only in the command purpose they issue.
    Preconditions.checkArgument("SOLR".equals(service.getType()),
      "This command is not applicable to service type: " + service.getType());

    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
      serviceName, CommandPurpose.SOLR_VALIDATE_METADATA, null,
      Collections.emptyList());
  }

  @Override
  public ApiCommand solrMigrateSentryPrivilegesCommand(String serviceName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service =
      serviceManager.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument("SOLR".equals(service.getType()),
      "This command is not applicable to service type: " + service.getType());

    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
      serviceName, CommandPurpose.SOLR_MIGRATE_SENTRY_PRIVILEGES, null,
      Collections.emptyList());
  }

  @Override
  public ApiCommand solrReinitializeStateForUpgradeCommand(String serviceName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service =
      serviceManager.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument("SOLR".equals(service.getType()),
      "This command is not applicable to service type: " + service.getType());

    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
      serviceName, CommandPurpose.SOLR_REINITIALIZE_STATE, null,
      Collections.emptyList());
  }

  @Override
  public ApiCommand solrBootstrapConfigCommand(String serviceName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service =
      serviceManager.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument("SOLR".equals(service.getType()),
      "This command is not applicable to service type: " + service.getType());

    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
      serviceName, CommandPurpose.SOLR_BOOTSTRAP_CONFIG, null,
      Collections.emptyList());
  }

  @Override
  public ApiCommand solrBootstrapCollectionsCommand(String serviceName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service =
      serviceManager.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument("SOLR".equals(service.getType()),
      "This command is not applicable to service type: " + service.getType());

    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
      serviceName, CommandPurpose.SOLR_BOOTSTRAP_COLLECTIONS, null,
      Collections.emptyList());
  }

  /**
   * The type string checked here differs from those of the other endpoints in the class.
   */
  @Override
  public ApiCommand ksMigrateToSentry(String serviceName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service =
        serviceManager.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument(
      "KS_INDEXER".equals(service.getType()),
      "This command is not applicable to service type: " + service.getType());

    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
        serviceName, CommandPurpose.KS_MIGRATE_TO_SENTRY, null, Collections.emptyList());
  }

  @Override
  public ApiCommand solrConfigBackupCommand(String serviceName) {
    ServiceManagerDao serviceManager = daoFactory.newServiceManager();
    ApiService service =
      serviceManager.getService(clusterName, serviceName, DataView.FULL);
    // getType is called twice, once for the test and once for the message, and the message string
    // is built even when the check passes.
    Preconditions.checkArgument("SOLR".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());
    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
        serviceName, CommandPurpose.SOLR_CONFIG_BACKUP, null,
        Collections.emptyList());
  }
}
