/*
 * Supplies one config value listing the JournalNode roles' host and RPC port in the service's
 * cluster, joined by semicolons. The superclass receives the role types to emit for and null as
 * its second argument. evaluateConfig takes the current entity manager, hands the list building to
 * ConfigEvaluatorHelpers, and wraps the resulting string as a single EvaluatedConfig.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Auto-generate QuorumJournal host:port;host:port
 */
public class QuorumJournalHostPortEvaluator extends AbstractConfigEvaluator {

  protected QuorumJournalHostPortEvaluator(
      Set<? extends Enum<?>> roleTypesToEmitFor) {
    super(roleTypesToEmitFor, null);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh,
      Map<String, Object> configs, String propertyName)
      throws ConfigGenException,
      AbstractBringUpBringDownCommands.SingleProcessSupplier.ProcessSupplierException {
    // The port comes from the DFS_JOURNALNODE_RPC_PORT parameter and the separator is ";", giving
    // a string shaped like "hostA:port;hostB:port".
    String hostPortListString = ConfigEvaluatorHelpers
        .getHostPortForRoleInCluster(CmfEntityManager
            .currentCmfEntityManager(),
            HdfsServiceHandler.RoleNames.JOURNALNODE.name(),
            HdfsParams.DFS_JOURNALNODE_RPC_PORT,
            service.getCluster(),
            sdp,
            ";",
            false);

    // Always returns exactly one config, named by propertyName; role, rh and configs are not
    // consulted.
    return ImmutableList.of(new EvaluatedConfig(
        propertyName,
        hostPortListString));
  }
}
