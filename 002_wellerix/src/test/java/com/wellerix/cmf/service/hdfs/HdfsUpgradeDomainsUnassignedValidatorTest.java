/*
 * Tests the validator that warns when datanode hosts lack an upgrade domain while the HDFS block
 * placement policy is set to upgrade domains. Setup builds a 12-host cluster with the namenode on
 * host1 and datanodes on the other eleven hosts. The test then assigns host-level upgrade domains
 * in stages and checks the warning's host count and name list after each stage. The test method
 * sets the shared fields hdfs and v, and assertValidation reads them, so it must only run after
 * they are assigned.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HdfsUpgradeDomainsUnassignedValidatorTest extends MockBaseTest {
  private MockTestCluster cluster;
  /**
   * Assigned in the test method rather than in setup, and read by assertValidation.
   */
  private DbService hdfs;
  private Validator v;

  @Before
  public void setupCluster() {
    int numHosts = 12;
    cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_0_0)
        .hostCount(numHosts)
        .services("HDFS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .build();
    // Hosts 2 through 12 get datanodes, giving 11 datanode hosts; host1 holds only the namenode.
    for (int i = 2; i <= numHosts; i++) {
      cluster.addRole("hdfs1", "host" + i, MockTestCluster.DN_RT);
    }
  }

  @Test
  public void testHdfsUpgradeDomainsUnassignedValidator() {
    String hostList;
    hdfs = cluster.getService("hdfs1");
    v = new HdfsUpgradeDomainsUnassignedValidator();
    // The raw cast views the upgrade domain parameter as a ParamSpec<String>, matching the string
    // domain names set below.
    ParamSpec<String> ps = (ParamSpec) HostParams.UPGRADE_DOMAIN;
    // No warning while the upgrade domains block placement policy is not set.
    Assert.assertTrue(v.validate(shr, ValidationContext.of(hdfs)).isEmpty());

    createConfig(hdfs, HdfsParams.BLOCK_PLACEMENT_POLICY,
                HdfsParams.BlockPlacementPolicy.UPGRADE_DOMAINS);

    // the warning message will include at most the first 10 host names, for
    // brevity.  (the comparator used is defined by DbHost.COMPARE_BY_NAME).
    List<DbHost> hosts = Lists.newArrayList(cluster.getAllHosts());
    hosts.remove(cluster.getHost("host1")); // not added as datanode
    hosts.sort(DbHost.COMPARE_BY_NAME);
    hostList = hosts.stream()
      .map(h -> h.getName())
      .limit(10)
      .collect(Collectors.joining(", "));
    // The expected list has 11 hosts, more than the 10 shown, so it ends with the ellipsis marker.
    hostList += ", ...";

    // 11 hosts have no upgrade domain set (hosts 2-12)
    assertValidation(11, hostList);

    createConfig(cluster.getHost("host2"), ps, "domainA");
    createConfig(cluster.getHost("host3"), ps, "domainA");
    createConfig(cluster.getHost("host6"), ps, "domainB");
    createConfig(cluster.getHost("host7"), ps, "domainB");
    createConfig(cluster.getHost("host10"), ps, "domainC");
    createConfig(cluster.getHost("host11"), ps, "domainC");

    // 5 hosts have no upgrade domain set (hosts 4, 5, 8, 9, 12), listed in
    // full and in name order.
    hostList = cluster.getHost("host12").getName() + ", " +
        cluster.getHost("host4").getName() + ", " +
        cluster.getHost("host5").getName() + ", " +
        cluster.getHost("host8").getName() + ", " +
        cluster.getHost("host9").getName();
    // Name order puts host12 before host4 because the names compare as strings.
    assertValidation(5, hostList);

    createConfig(cluster.getHost("host4"), ps, "domainA");
    createConfig(cluster.getHost("host5"), ps, "domainA");
    createConfig(cluster.getHost("host8"), ps, "domainB");
    createConfig(cluster.getHost("host9"), ps, "domainB");
    createConfig(cluster.getHost("host12"), ps, "domainC");

    Assert.assertTrue(v.validate(shr, ValidationContext.of(hdfs)).isEmpty());
  }

  /**
   * Iterables.getOnlyElement fails unless the validator returns exactly one validation. Argument 0
   * is the unassigned count as a string, and argument 1 is the comma-joined host list.
   */
  private void assertValidation(int hostCount, String hostList) {
    Validation warning = Iterables.getOnlyElement(v.validate(shr, ValidationContext.of(hdfs)));
    Assert.assertEquals(Validation.ValidationState.WARNING, warning.getState());
    Assert.assertEquals("message.hdfsUpgradeDomainsUnassignedValidator.warning",
        warning.getMessageWithArgs().messageId);
    Assert.assertEquals(String.valueOf(hostCount),
        warning.getMessageWithArgs().args[0]);
    Assert.assertEquals(hostList, warning.getMessageWithArgs().args[1]);
  }
}
