/*
 * Checks the HA settings that RMHAConfigsEvaluator yields for the first of two ResourceManagers in
 * a CDH 5.0.0 YARN service, once with wildcard binding off and once on. Both tests share
 * checkRMHAConfigsEvaluator. It builds the cluster through MockBaseTest helpers and evaluates for
 * rm1. It then walks the result list in a fixed order: the role's own HA id, one address per port
 * parameter for rm1, the same for rm2, then the joined id list.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class RMHAConfigsEvaluatorTest extends MockBaseTest {

  private static final String RM = YarnServiceHandler.RoleNames.RESOURCEMANAGER.name();

  @Test
  public void testRMHAConfigsEvaluator() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    checkRMHAConfigsEvaluator(false);
  }

  @Test
  public void testRMHAConfigsEvaluatorWithWildcard() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    checkRMHAConfigsEvaluator(true);
  }

  private void checkRMHAConfigsEvaluator(boolean wildcard) throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Cluster, service and roles.
    DbCluster cluster = createCluster(1L, "cluster1", Long.valueOf(CdhReleases.CDH5_0_0.major()));
    DbService yarn = createService(1L, "yarn1", "YARN", cluster);
    DbRole rm1 = createRole(1L, RM, createHost(1L, "h1", "h1", cluster), yarn);
    DbRole rm2 = createRole(2L, RM, createHost(2L, "h2", "h2", cluster), yarn);

    // Create configs with the RM id.
    createConfig(rm1, YarnParams.RM_ID, "1");
    // RM_ID values 1 and 2 are expected to reappear as rm1 and rm2 in the property names and in
    // the rm-ids list.
    createConfig(rm2, YarnParams.RM_ID, "2");

    RMHAConfigsEvaluator eval = new RMHAConfigsEvaluator();

    Map<String, Object> conf = Maps.newHashMap();
    // The wildcard flag is passed in through the evaluation map under the template name, not
    // stored as a role config.
    conf.put(YarnParams.RM_BIND_WILDCARD.getTemplateName(), wildcard);

    List<EvaluatedConfig> actual = eval.evaluateConfig(sdp, yarn, rm1,
        null, conf, null);

    // Fourteen entries is the HA id plus the id list plus two blocks of port addresses (14 - 2 =
    // 12, split over two roles), so PORT_PARAMS must hold six entries for this and the final count
    // check to pass.
    Assert.assertEquals(14, actual.size());
    int i = 0;
    checkEvaluatedConfig(actual.get(i++),
        "yarn.resourcemanager.ha.id", "rm1");
    for (PortNumberParamSpec ps : RMHAConfigsEvaluator.PORT_PARAMS) {
      checkEvaluatedConfig(actual.get(i++),
          ps.getPropertyName(CdhReleases.CDH5_0_0) + ".rm1",
          (wildcard ? "0.0.0.0:" : "h1:") +
              ps.getDefaultValue(CdhReleases.CDH5_0_0));
    }

    for (PortNumberParamSpec ps : RMHAConfigsEvaluator.PORT_PARAMS) {
      checkEvaluatedConfig(actual.get(i++),
          ps.getPropertyName(CdhReleases.CDH5_0_0) + ".rm2",
          "h2:" + ps.getDefaultValue(CdhReleases.CDH5_0_0));
    }
    checkEvaluatedConfig(actual.get(i++),
        "yarn.resourcemanager.ha.rm-ids", "rm1,rm2");
    // Confirms that all 14 entries were checked, none skipped.
    Assert.assertEquals(14, i);
  }

  private void checkEvaluatedConfig(EvaluatedConfig ev,
      String expectedProperty, String expectedValue) {
    Assert.assertEquals(expectedProperty, ev.getName());
    Assert.assertEquals(expectedValue, ev.getValue());
  }
}
