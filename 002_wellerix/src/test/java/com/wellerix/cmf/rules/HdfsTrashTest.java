/*
 * Checks that the CONFIGURATION rules turn on client trash for HDFS gateway role config groups.
 * Two HDFS services are created in separate clusters; the first also gets an extra gateway group,
 * rcg1. Every gateway group of both services is inserted and recorded. Each emitted trash config
 * must be scoped to a role config group, hold true, and use up one recorded group and one count
 * for its service, so that nothing is left afterwards.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class HdfsTrashTest extends BaseTest {

  @Test
  public void testHdfsTrash() {
    RulesEngine re = sdp.getRulesEngine();
    RulesEngine.RulesSession session = re.begin();
    try {
      session.enableLogging(RulesTestUtils.constructLogFileName(
          getClass(), testName.getMethodName()));
      String gatewayName = HdfsServiceHandler.RoleNames.GATEWAY.name();
      session.setGlobal("shr", shr);
      // A multiset keeps one count per gateway group, so a service with two groups must receive
      // two trash configs.
      Multiset<DbService> services = HashMultiset.create();
      Set<DbRoleConfigGroup> rcgs = Sets.newHashSet();

      // Each service has its own cluster object, so both run in separate clusters even though both
      // are named "default".
      DbCluster cluster1 = new DbCluster("default", 6L);
      DbService hdfs1 = RulesTestUtils.createService(shr, cluster1,
          "hdfs1", "HDFS");
      session.insert(hdfs1);
      session.insert(new ServiceConfiguration(hdfs1));

      DbRoleConfigGroup rcg1 = new DbRoleConfigGroup(gatewayName, "rcg1");
      // rcg1 is added before the loop, so it is inserted and recorded with hdfs1's other gateway
      // groups.
      hdfs1.addRoleConfigGroup(rcg1);

      for (DbRoleConfigGroup group : hdfs1.getRoleConfigGroups(gatewayName)) {
        session.insert(group);
        services.add(group.getService());
        rcgs.add(group);
      }

      DbCluster cluster2 = new DbCluster("default", 5L);
      DbService hdfs2 = RulesTestUtils.createService(shr, cluster2,
          "hdfs2", "HDFS");
      session.insert(hdfs2);
      session.insert(new ServiceConfiguration(hdfs2));

      // hdfs2 gets no extra group, so only the gateway groups that createService gives it are
      // recorded.
      for (DbRoleConfigGroup group : hdfs2.getRoleConfigGroups(gatewayName)) {
        session.insert(group);
        services.add(group.getService());
        rcgs.add(group);
      }

      session.fireRules(RulesEngine.AgendaGroup.CONFIGURATION);
      for (DbConfig c : session.findAllConfigs()) {
        if (c.getAttr()
            .equals(HdfsParams.HDFS_CLIENT_USE_TRASH.getTemplateName())) {
          Assert.assertEquals(Enums.ConfigScope.ROLE_CONFIG_GROUP, c
              .getConfigScope());
          // Boolean.valueOf gives false for any text other than "true" (case ignored), so only a
          // true value passes.
          Assert.assertEquals(true, Boolean.valueOf(c.getValue()));
          // Both removals must succeed, so a config for an unknown service or group, or a second
          // one for the same group, fails.
          Assert.assertTrue(services.remove(c.getService()));
          Assert.assertTrue(rcgs.remove(c.getRoleConfigGroup()));
        }
      }
      // Counts left over mean some gateway group got no trash config.
      Assert.assertEquals(0, services.size());
      Assert.assertEquals(0, rcgs.size());
    } finally {
      session.dispose();
    }
  }
}
