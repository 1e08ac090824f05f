/*
 * Serves the admin-only upgrade wizard page and a JSON endpoint that reports agent status per
 * host. getAgentStatus loads hosts in a read-only transaction and builds an AgentInfo for each.
 * Only when no heartbeating agent lags the server version does it open a separate write
 * transaction to clear the upgrade triggers. Each entity manager it creates is closed in a finally
 * block.
 */
package com.wellerix.server.web.cmf.upgrade;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.SimplePage;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.JSPageController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Upgrade page controller.
 */
@Controller
public class UpgradePageController extends WebController {

  @RequestMapping(value = "upgrade", method = RequestMethod.GET)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  public ModelAndView renderUpgradeCMPage() {

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {

      cmfEM.beginForRollbackAndReadonly();

      String jsPath = "cloudera/cmf/upgrade/UpgradeCMPage";
      // The wizard script receives the server build number, the server version and the JVM's
      // java.version. ImmutableMap.of rejects null values, so each of these must be non-null.
      Map<String, Object> parameters = ImmutableMap.of(
          "cmServerRelease",  VersionData.getBuildNumber(),
          "cmServerVersion",  VersionData.getVersion(),
          "jdkVersion",       System.getProperty("java.version"));

      SimplePage page = JSPageController.getWizardPage(jsPath);
      page.setParameters(parameters);

      page.setPageClass("");

      return JamonModelAndView.of(page.makeRenderer());

    } finally {
      cmfEM.close();
    }
  }

  /**
   * Runs the entity-manager overload of clearUpgradeTriggers in its own read-write transaction. A
   * RuntimeException rolls the transaction back and is rethrown, and the manager is closed in
   * every case.
   */
  private void clearUpgradeTriggers() {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.begin();

      clearUpgradeTriggers(cmfEM);

      cmfEM.commit();
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  /**
   * This endpoint requires the admin role, like the upgrade page. Without a clusterId it lists
   * all hosts; otherwise validateCluster checks the cluster first.
   */
  @RequestMapping(value = "agents" , method = RequestMethod.GET)
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  public void getAgentStatus(
          @RequestParam(value = "clusterId", required = false) Long clusterId,
          HttpServletResponse response) throws IOException {



    // Stays true unless some heartbeating agent reports a version other than the server's. Silent
    // agents are ignored, and an empty host list leaves it true.
    boolean allAgentsAreUpgraded = true;

    String cmVersion = VersionData.getVersion();

    CmfEntityManager cmfEM = createCmfEntityManager();
    List<AgentInfo> agentInfos;
    try {

      cmfEM.beginForRollbackAndReadonly();

      List<DbHost> hosts;

      if (clusterId == null) {
        hosts = cmfEM.findAllHosts();
      } else {
        DbCluster cluster = validateCluster(cmfEM, clusterId);
        hosts = cmfEM.findHostsInCluster(cluster);
      }

      agentInfos = Lists.newArrayListWithExpectedSize(hosts.size());

      for (DbHost host: hosts) {
        AgentInfo agentInfo = new AgentInfo(host);
        agentInfos.add(agentInfo);

        // Example with server version V: a live agent on V keeps the flag; a live agent on an
        // older version clears it. A silent agent on an older version keeps the flag, because its
        // heartbeat test fails.
        if (!agentInfo.isAlreadyUpgraded(cmVersion) && agentInfo.isAgentHeartbeating()) {
          allAgentsAreUpgraded = false;
        }
      }

    } finally {
      cmfEM.close();
    }

    // The read-only manager is already closed here, so clearUpgradeTriggers writes in a separate
    // transaction after every AgentInfo has been built.
    if (allAgentsAreUpgraded) {
      clearUpgradeTriggers();
    }

    // Responds with JSON shaped like {"agents": [...]}. Each entry carries the @JsonProperty
    // fields of AgentInfo.
    Map<String, Object> result = ImmutableMap.of("agents", agentInfos);
    writeJackson2JsonToHttpResponse(result, response);
  }
}
