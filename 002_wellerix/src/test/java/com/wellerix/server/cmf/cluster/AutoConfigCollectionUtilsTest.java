/*
 * Tests AutoConfigCollectionUtils together with the AutoConfigComparator used to filter and order
 * auto configs. Two tests build a ten-host cluster with seven service types through ClusterFactory
 * inside a CmfEntityManager transaction, filter its auto configs, and roll back in finally so
 * nothing persists. Another checks that adding a service handler to shr grows the comparator's
 * param spec position map and removing it shrinks it back. The ordering test uses in-memory HDFS
 * entities without the database and checks that a shuffled list sorts back into a fixed expected
 * order.
 */
package com.wellerix.server.cmf.cluster;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class AutoConfigCollectionUtilsTest extends BaseTest {
  private static final Release cdhVersion = CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE;
  /**
   * JUnit makes a new test object for each test method, so every test gets a fresh unpersisted
   * cluster that setupCluster then persists.
   */
  private DbCluster dbCluster = new DbCluster("testCluster", cdhVersion);
  private List<String> serviceTypes = Lists.newArrayList("HDFS", "MAPREDUCE", "HBASE",
      "ZOOKEEPER", "HUE", "OOZIE", "MGMT");
  private Cluster cluster;
  private List<DbHost> hosts;
  private AutoConfigComparator acComp;

  @Before
  public void init() {
    // Built once per test from shr; testAddingServiceHandlerDynamically shows its position map
    // follows later changes to shr without being rebuilt.
    acComp = new AutoConfigComparator(shr);
  }

  /**
   * Must be called inside an open transaction on cmfEM: hosts and the cluster are persisted,
   * config work is begun on om, and only then are services created and configured, after which
   * tests read cluster.getAutoConfigs().
   */
  public void setupCluster(CmfEntityManager cmfEM) {
    hosts = TestClusterSetupUtils.setupHosts(10, cmfEM.getHostsConfigProvider(), cmfEM);

    cmfEM.persistCluster(dbCluster);
    cluster = ClusterFactory.getCluster(sdp, dbCluster, hosts, serviceTypes, true, cdhVersion,
        ImmutableMap.of());
    om.beginConfigWork(cmfEM, "autoconfiguring!");
    cluster.createAndConfigureServices(cmfEM, om);
  }

  @Test
  public void testAddingServiceHandlerDynamically() {
    // The size is read before the handler exists and again after removal, so the test shows both
    // growth and a return to the original count.
    int oldSize = acComp.getParamSpecPositions().size();
    ServiceHandler handler = null;
    try {
      handler = CsdTestUtils.createEchoServiceHandler(shr, sdp, cdhVersion.major());
      Assert.assertTrue(oldSize < acComp.getParamSpecPositions().size());
    } finally {
      // handler stays null if creation throws, so removal only runs for a handler that was made;
      // removing it leaves shr as other tests expect.
      if (handler != null) {
        shr.remove(handler);
      }
    }
    Assert.assertEquals(oldSize, acComp.getParamSpecPositions().size());
  }

  @Test
  public void testBuildEditableACC() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      setupCluster(cmfEM);

      // A mutable copy is needed because matched configs are removed from it; what remains are the
      // configs the filter left out.
      List<AutoConfig> autoConfigs = Lists.newArrayList(cluster.getAutoConfigs());
      AutoConfigCollection editableACC = AutoConfigCollectionUtils.buildEditableACC(autoConfigs, acComp);

      for(AutoConfig ac : editableACC.getAutoConfigs()) {
        Assert.assertTrue(ac.isEditable());
        // Each removal drops one equal entry, so after the loop every remaining config must be
        // non-editable.
        autoConfigs.remove(ac);
      }

      for(AutoConfig ac : autoConfigs) {
        Assert.assertFalse(ac.isEditable());
      }
    } finally {
      // Rolling back discards the hosts, cluster and services from setupCluster, and close runs
      // even if an assertion failed.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testBuildDisplayACC() {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      setupCluster(cmfEM);

      List<AutoConfig> autoConfigs = Lists.newArrayList(cluster.getAutoConfigs());
      AutoConfigCollection editableACC = AutoConfigCollectionUtils.buildDisplayACC(autoConfigs, acComp);

      for(AutoConfig ac : editableACC.getAutoConfigs()) {
        // The display collection holds configs that are created or editable, and the second loop
        // checks that the rest meet neither condition.
        Assert.assertTrue(ac.getResourceStatus() == AutoConfig.ResourceStatus.CREATED || ac.isEditable());
        autoConfigs.remove(ac);
      }

      for(AutoConfig ac : autoConfigs) {
        Assert.assertFalse(ac.getResourceStatus() == AutoConfig.ResourceStatus.CREATED || ac.isEditable());
      }
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  @Test
  public void testGetOrderedAutoConfigs() {
    DbService hdfs = new DbService("hdfs", "HDFS");

    // Two groups are marked base; aDn and zDn are added to hdfs in z-then-a order, so the expected
    // order below does not come from insertion order.
    DbRoleConfigGroup dnBase = new DbRoleConfigGroup("DATANODE", "dnBase");
    dnBase.setBase(true);

    DbRoleConfigGroup aDn =  new DbRoleConfigGroup("DATANODE", "aDn");
    DbRoleConfigGroup zDn =  new DbRoleConfigGroup("DATANODE", "zDn");

    DbRoleConfigGroup nnBase =  new DbRoleConfigGroup("NAMENODE", "nn");
    nnBase.setBase(true);

    hdfs.addRoleConfigGroup(dnBase);
    hdfs.addRoleConfigGroup(zDn);
    hdfs.addRoleConfigGroup(aDn);
    hdfs.addRoleConfigGroup(nnBase);

    DbRole dn = new DbRole("dn", "DATANODE");
    dnBase.addRole(dn);
    
    AutoConfigComparator acComparator = new AutoConfigComparator(shr);
    Map<ParamSpec<?>, Integer> paramSpecPositions =
        acComparator.getParamSpecPositions();
    Iterator<ParamSpec<?>> i = paramSpecPositions.keySet().iterator();
    // The map's key order says nothing about positions, so the first two keys are swapped if
    // needed until ps1 has the lower position; the map must hold at least two entries or next()
    // throws.
    ParamSpec<?> ps1 = i.next(), ps2 = i.next();
    if (paramSpecPositions.get(ps1) > paramSpecPositions.get(ps2)) {
      ParamSpec<?> swap = ps1;
      ps1 = ps2;
      ps2 = swap;
    }

    // acs is written in the order the sorted result must have: the two service configs, then the
    // zDn group config with ps1, then group configs with ps2 in the order dnBase, aDn, zDn,
    // nnBase, and finally the role config.
    List<AutoConfig> acs = Lists.newArrayList();
    acs.add(AutoConfig.createServiceConfig(hdfs, ps1, "foo", "bar"));
    acs.add(AutoConfig.createServiceConfig(hdfs, ps2, "foo", "bar"));
    acs.add(AutoConfig.createRoleConfigGroupConfig(zDn, ps1, "foo", "bar"));
    acs.add(AutoConfig.createRoleConfigGroupConfig(dnBase, ps2, "foo", "bar"));
    acs.add(AutoConfig.createRoleConfigGroupConfig(aDn, ps2, "foo", "bar"));
    acs.add(AutoConfig.createRoleConfigGroupConfig(zDn, ps2, "foo", "bar"));
    acs.add(AutoConfig.createRoleConfigGroupConfig(nnBase, ps2, "foo", "bar"));
    acs.add(AutoConfig.createRoleConfig(dn, ps1, "foo", "bar"));

    List<AutoConfig> shuffleACs = Lists.newArrayList(acs);
    // A random order means the test passes only through the sort, though an unseeded shuffle can
    // by chance leave the list unchanged.
    Collections.shuffle(shuffleACs);

    shuffleACs =  AutoConfigCollectionUtils.getOrderedAutoConfigs(shuffleACs, acComparator);

    // List equality checks position as well as membership, so any tie broken differently fails.
    Assert.assertEquals(acs, shuffleACs);

  }
}
