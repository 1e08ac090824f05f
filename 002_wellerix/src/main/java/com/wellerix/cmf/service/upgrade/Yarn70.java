/*
 * Upgrade steps for YARN at 7.0.0. After the version change, YARN's queue manager dependency is
 * pointed at the cluster's first QUEUEMANAGER service, and the TFile and IFile log aggregation
 * remote directory suffixes are set. After the upgrade, a ZooKeeper ACL reset command is requested
 * only when YARN depends on a ZooKeeper service that requires credentials.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see AbstractUpgradeHandler.
 */
@RegisteredVersion("7.0.0")
public class Yarn70 extends AbstractUpgradeHandler {
  private static Logger LOG = LoggerFactory.getLogger(Yarn70.class);
  private final ServiceDataProvider sdp;

  public Yarn70(ServiceDataProvider sdp) {
    super("YARN");
    this.sdp = sdp;
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService yarn) {
    // Null when the cluster has no QUEUEMANAGER service, and that null is what gets stored as the
    // dependency.
    DbService qmService = Iterables.getFirst(
        em.findServicesInClusterByType(yarn.getCluster(), "QUEUEMANAGER"), null);
    OperationsManager om = sdp.getOperationsManager();

    om.setConfig(em, YarnParams.QUEUEMANAGER, qmService, yarn, null, null, null, null);
    om.setConfig(em, YarnParams.YARN_LOG_AGGREGATION_TFILE_REMOTE_DIR_SUFFIX, "logs", yarn, null, null, null, null);
    om.setConfig(em, YarnParams.YARN_LOG_AGGREGATION_IFILE_REMOTE_DIR_SUFFIX, "logs-ifile", yarn, null, null, null, null);
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em, DbService service, boolean rolling) {
    // The ZooKeeper dependency is read from the stored service config map for the service's
    // version, so an unset dependency yields null and no commands.
    DbService zkService = getZkService(service);
    if (zkService == null) {
      LOG.debug("ZK is not a dependency of YARN, returning empty list of post upgrade commands.");
      return Collections.emptyList();
    }

    boolean isZkSecure = sdp.getServiceHandlerRegistry().get(zkService).requiresCredentials(em, zkService);
    if (isZkSecure) {
      List<String> commands = Collections.singletonList("YarnZkAclResetCommand");
      LOG.debug("ZK is secure, using post upgrade commands: {}", commands);
      return commands;
    } else {
      LOG.debug("ZK is unsecure, returning empty list of post upgrade commands.");
      return Collections.emptyList();
    }
  }

  private DbService getZkService(DbService service) {
    try {
      return YarnParams.ZOOKEEPER.extractFromStringMap(
          service.getServiceConfigsMap(),
          service.getServiceVersion());
    } catch (ParamParseException e) {
      // A parse failure stops the post-upgrade command lookup instead of being read as no
      // dependency.
      throw new RuntimeException(e);
    }
  }
}
