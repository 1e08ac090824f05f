/*
 * Writes audit records to the archive as AuditDescriptor objects. archive reads the audits through
 * the DAO inside a read-only entity manager. fromDbAudit turns each one into a descriptor whose
 * ids are replaced by names. The same entity manager serves the audit query and every lookup, and
 * it is closed in finally.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.descriptors.AuditDescriptor;
import com.wellerix.cmf.model.DbAudit;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbAuditDao;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

import javax.persistence.EntityManagerFactory;

/*
 * Dumps CM's audits to a file.
 */
public class AuditArchiver extends DataArchiver {

  private final ServiceHandlerRegistry serviceHandlerRegistry;
  private final EntityManagerFactory entityManagerFactory;

  public AuditArchiver(File archiveDir, ServiceDataProvider sdp,
                       ServiceHandlerRegistry serviceHandlerRegistry,
                       EntityManagerFactory entityManagerFactory) {
    super(archiveDir, sdp);
    this.serviceHandlerRegistry = serviceHandlerRegistry;
    this.entityManagerFactory = entityManagerFactory;
  }

  @Override
  public void archive() throws Exception {
    CmfEntityManager cmfEntityManager = new CmfEntityManager(entityManagerFactory);
    try {
      cmfEntityManager.beginForRollbackAndReadonly();
      DbAuditDao auditDao = cmfEntityManager.getAuditDao();
      // The query arguments are passed as shown, and the returned list is converted in its
      // returned order.
      List<DbAudit> audits = auditDao.getAudits(-1L, -1L, 0, 1000);
      List<AuditDescriptor> auditDescriptors = Lists.newArrayList();
      for (DbAudit audit : audits) {
        AuditDescriptor descriptor = fromDbAudit(serviceHandlerRegistry, cmfEntityManager, audit);
        auditDescriptors.add(descriptor);
      }
      // The whole descriptor list goes into the archive as one entry at the AUDITS_FILE path,
      // written only after every audit is converted; an exception during conversion means nothing
      // is written.
      addToArchive(DataCollectionConstants.AUDITS_FILE.getPath(), auditDescriptors);
    } finally {
      cmfEntityManager.close();
    }
  }

  /**
   * Static and visible for tests; it needs an open entity manager, which archive provides by
   * calling it inside its try block.
   */
  @VisibleForTesting
  protected static AuditDescriptor fromDbAudit(ServiceHandlerRegistry shr, CmfEntityManager cmfEM,
      DbAudit audit) {
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkState(cmfEM.isOpen());
    Preconditions.checkNotNull(shr);

    String auditType = audit.getAuditType();
    String message = audit.getMessage();
    // Audit type, message and creation time are copied directly, while the eight name fields below
    // start as null.
    long createdAtMillis = audit.getCreatedInstant().getMillis();

    String clusterName = null;
    String actingUserName = null;
    String serviceName = null;
    String roleName = null;
    String commandName = null;
    String userName = null;
    String hostName = null;
    String configContainerType = null;

    // Each id is optional and each lookup may find nothing. For example, clusterId 5 with no
    // cluster 5 left gives a null clusterName rather than an error, and the same holds for every
    // block below.
    Long clusterId = audit.getClusterId();
    if (clusterId != null) {
      DbCluster cluster = cmfEM.findCluster(clusterId);
      if (cluster != null) {
        clusterName = cluster.getName();
      }
    }

    // The acting user and the target user have separate ids, but both resolve through findUser.
    Long actingUserId = audit.getActingUserId();
    if (actingUserId != null) {
      DbUser user = cmfEM.findUser(actingUserId);
      if (user != null) {
        actingUserName = user.getName();
      }
    }

    Long serviceId = audit.getServiceId();
    if (serviceId != null) {
      DbService service = cmfEM.findService(serviceId);
      if (service != null) {
        serviceName = service.getName();
      }
    }

    Long roleId = audit.getRoleId();
    if (roleId != null) {
      DbRole role = cmfEM.findRole(roleId);
      if (role != null) {
        roleName = role.getName();
      }
    }

    Long commandId = audit.getCommandId();
    if (commandId != null) {
      DbCommand command = cmfEM.findCommand(commandId);
      if (command != null) {
        commandName = command.getName();
      }
    }

    Long userId = audit.getUserId();
    if (userId != null) {
      DbUser user = cmfEM.findUser(userId);
      if (user != null) {
        userName = user.getName();
      }
    }

    Long hostId = audit.getHostId();
    if (hostId != null) {
      DbHost host = cmfEM.findHost(hostId);
      if (host != null) {
        hostName = host.getName();
      }
    }

    Long configContainerId = audit.getConfigContainerId();
    if (configContainerId != null) {
      DbConfigContainer configContainer = cmfEM.findConfigContainer(configContainerId);
      if (configContainer != null) {
        // For the config container, the descriptor gets its config type as a string rather than a
        // name.
        configContainerType = configContainer.getConfigTypeEnum().toString();
      }
    }

    // The eight name arguments are all strings in a row, so a swap in this order would still
    // compile and would mislabel fields.
    return new AuditDescriptor(auditType, message, createdAtMillis, clusterName, actingUserName,
        serviceName, roleName, commandName, userName, hostName, configContainerType);
  }
}
