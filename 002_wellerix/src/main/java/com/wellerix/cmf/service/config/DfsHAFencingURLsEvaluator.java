/*
 * Emits one fencing URL property for each namenode of the HDFS service being configured or of the
 * HDFS it depends on. Each key is a fixed prefix followed by the namenode id, so the propertyName
 * argument does not appear in the keys. Each URL starts from the agent URL in the namenode host's
 * last heartbeat, or from a default built from the host name. A fence query naming the namenode
 * process, host and port is then appended to it.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.NameNodeRoleHandler;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Translates a dependency on HDFS into injected configs holding the agent
 * fencing URL of each namenode. One property is emitted per namenode, keyed
 * by its namenode id.
 */
public class DfsHAFencingURLsEvaluator extends AbstractGenericConfigEvaluator {

  private static final String DFS_HA_FENCING_CLOUDERA_MANAGER_AGENT_URL = "dfs.ha.fencing.cloudera_manager_agent.url";

  protected DfsHAFencingURLsEvaluator(
      Set<? extends Enum<?>> roleTypesToEmitFor) {
    super(roleTypesToEmitFor, null); // No version ranges
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName)
          throws ConfigGenException {
    ServiceDataProvider sdp = context.getSdp();
    DbService service = context.getService();
    HdfsConnector hdfsConnector = ConfigEvaluatorHelpers.getCurrentOrDependencyConnector(
        sdp.getServiceHandlerRegistry(), service, HdfsConnector.TYPE);
    NameNodeRoleHandler nNRH = hdfsConnector.getNameNodeRoleHandler();
    List<EvaluatedConfig> ecs = Lists.newArrayList();
    for (DbRole nn : hdfsConnector.getNameNodes()) {
      DbHost nnHost = nn.getHost();
      DbHostHeartbeat hb = nnHost.getHeartbeat();
      String nameNodeId = nNRH.getNameNodeId(nn);
      String nnHostName = nnHost.getName();
      StringBuilder agentUrl = new StringBuilder();
      // The fence path is appended directly, so both branches need a base ending in a slash, as
      // the default one does.
      if (hb != null && hb.getHostStatus() != null &&
          hb.getHostStatus().getAgentUrl() != null) {
        agentUrl.append(hb.getHostStatus().getAgentUrl().toString());
      } else {
        // Fall back to the agent's default port on the namenode host
        agentUrl.append(String.format("http://%s:%d/", nnHostName,
            9000));
      }
      agentUrl.append("fence/fence?name=");
      agentUrl.append(nNRH.makeProcessName(nn));
      agentUrl.append("&host=").append(nnHostName);
      agentUrl.append("&port=").append(nNRH.getPort(nn));
      ecs.add(new EvaluatedConfig(String.format("%s.%s",
          DFS_HA_FENCING_CLOUDERA_MANAGER_AGENT_URL, nameNodeId),
          agentUrl.toString()));
      // The list is sorted again after each add, leaving the result in reverse natural order of
      // EvaluatedConfig.
      Collections.sort(ecs, Collections.reverseOrder());
    }

    return ecs;
  }

}
