/*
 * Runs the rules engine on a one-host HDFS plus Impala cluster and checks which HDFS datanode
 * settings configuring Impala writes. testImpalaHdfsProperty builds the session and facts, fires
 * the CONFIGURATION agenda, then scans every resulting config for one property.
 * testImpalaUpdatesHdfsProperty is the unsecured case where HDFS must receive that property. The
 * rules engine, registry and test name come from BaseTest.
 */
package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class ImpalaHdfsPropertiesTest extends BaseTest {

  @Test
  public void testImpalaUpdatesHdfsBlockMetadataEnabled() {
    testImpalaUpdatesHdfsProperty(
        HdfsParams.DFS_DATANODE_HDFS_BLOCK_METADATA_ENABLED.getTemplateName(),
        "true");
  }

  @Test
  public void testImpalaUpdatesHdfsShortCircuitReadEnabled() {
    testImpalaUpdatesHdfsProperty(
        HdfsParams.DFS_DATANODE_READ_SHORTCIRCUIT.getTemplateName(),
        "true");
  }

  @Test
  public void testImpalaNotUpdatesKerberizedDNDirectoryPermission() {
    // On a Kerberized cluster the datanode directory permission must be left alone, so no config
    // for it may appear; the value is only checked if one does.
    testImpalaHdfsProperty(
        HdfsParams.DFS_DATANODE_DATA_DIR_PERM.getTemplateName(),
        "700",
        true,
        false);
  }

  @Test
  public void testImpalaUpdatesNonKerberizedDNDirectoryPermission() {
    testImpalaUpdatesHdfsProperty(
        HdfsParams.DFS_DATANODE_DATA_DIR_PERM.getTemplateName(),
        "755");
  }

  private void testImpalaUpdatesHdfsProperty(String propName, String propValue) {
    testImpalaHdfsProperty(propName, propValue, false, true);
  }

  private void testImpalaHdfsProperty(
      String propName,
      String propValue,
      boolean secureCluster,
      boolean updateExpected) {
    RulesEngine re = sdp.getRulesEngine();
    RulesEngine.RulesSession session = re.begin();
    try {
      session.enableLogging(RulesTestUtils.constructLogFileName(getClass(),
          testName.getMethodName()));
      // Exposes the registry to the rules under the global name shr.
      session.setGlobal("shr", shr);
      if (secureCluster) {
        // This KerberizedCluster fact is the only difference between the secure and unsecured
        // runs.
        session.insert(new KerberizedCluster());
      }
      List<DbHost> hosts =
          TestClusterSetupUtils.setupHosts(1);
      DbHost host = Iterables.getOnlyElement(hosts);
      session.insert(host);
      DbCluster cluster = new DbCluster("default", CdhReleases.CDH5_0_0);
      cluster.addHost(host);

      Set<DbService> expectedServices = Sets.newHashSet();
      DbService hdfs = new DbService(cluster, "hdfs1", "HDFS");
      expectedServices.add(hdfs);
      String dnRoleType = HdfsServiceHandler.RoleNames.DATANODE.name();
      // Ensures a datanode group exists on HDFS, then adds dnRCG holding the only datanode role;
      // the loop below inserts every datanode group HDFS reports.
      hdfs.getOrCreateRoleConfigGroup(dnRoleType);
      DbRoleConfigGroup dnRCG = new DbRoleConfigGroup(dnRoleType, "dnRCG");
      hdfs.addRoleConfigGroup(dnRCG);
      DbRole dnRole = new DbRole("dn1", dnRoleType);
      dnRCG.addRole(dnRole);
      host.addRole(dnRole);
      session.insert(dnRole);
      for (DbRoleConfigGroup rcg : hdfs.getRoleConfigGroups(dnRoleType)) {
        session.insert(rcg);
      }
      session.insert(hdfs);

      DbService impala = new DbService(cluster, "impala1", "IMPALA");
      session.insert(impala);

      session.insert(new ServiceConfiguration(impala));

      session.fireRules(RulesEngine.AgendaGroup.CONFIGURATION);

      Collection<DbConfig> allConfigs = session.findAllConfigs();
      for (DbConfig c : allConfigs) {
        if (!propName.equals(c.getAttr())) {
          continue;
        }
        // A matching config must belong to a service still in the set, so a second config for HDFS
        // or any config on Impala fails here.
        Assert.assertTrue(expectedServices.remove(c.getService()));
        Assert.assertEquals(propValue, c.getValue());
      }
      // An empty set means HDFS received the property, and this must hold exactly when an update
      // is expected; in the Kerberized case HDFS must still be in the set.
      Assert.assertTrue(updateExpected == expectedServices.isEmpty());
    } finally {
      // Disposing in finally releases the session even when an assertion above fails.
      session.dispose();
    }
  }

}
