/*
 * Tests the validator that checks upgrade domains across datanode hosts once the block placement
 * policy is set to upgrade domains. A four-host cluster puts the namenode on host1 and datanodes
 * on hosts 2 to 4. The test expects no result while the policy is unset and exactly one warning
 * when no host has a domain. It expects no result again once each datanode host has its own
 * domain.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.Iterables;

import org.junit.Assert;
import org.junit.Test;

public class HdfsUpgradeDomainsUniqueValidatorTest extends MockBaseTest {

  @Test
  public void testHdfsUpgradeDomainsUniqueValidator() throws ParamParseException {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_0_0)
        .hostCount(4)
        .services("HDFS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("hdfs1", "host2", MockTestCluster.DN_RT)
        .roles("hdfs1", "host3", MockTestCluster.DN_RT)
        .roles("hdfs1", "host4", MockTestCluster.DN_RT)
        .build();
    DbService hdfs = cluster.getService("hdfs1");
    Validator v = new HdfsUpgradeDomainsUniqueValidator();
    // The raw cast lets the string domain names below be passed as values of the upgrade domain
    // parameter.
    ParamSpec<String> ps = (ParamSpec) HostParams.UPGRADE_DOMAIN;

    // The replication factor is left at its default, and no warning is
    // expected while the upgrade domains policy is not set.
    Assert.assertEquals(HdfsParams.HDFS_REPLICATION_FACTOR.extract(hdfs), HdfsParams.HDFS_REPLICATION_FACTOR.getDefaultValueNoVersion());
    Assert.assertTrue(v.validate(shr, ValidationContext.of(hdfs)).isEmpty());

    // warns because none of the hosts have upgrade domain set
    createConfig(hdfs, HdfsParams.BLOCK_PLACEMENT_POLICY,
                HdfsParams.BlockPlacementPolicy.UPGRADE_DOMAINS);
    // getOnlyElement fails the test if the validator returns zero or several validations.
    Validation warning = Iterables.getOnlyElement(v.validate(shr, ValidationContext.of(hdfs)));
    Assert.assertEquals(Validation.ValidationState.WARNING, warning.getState());
    Assert.assertEquals("message.hdfsUpgradeDomainsUniqueValidator.warning",
        warning.getMessageWithArgs().messageId);

    // Each of the three datanode hosts gets a different domain. Host1 runs only the namenode and
    // stays without one, yet the result below is expected to be empty.
    createConfig(cluster.getHost("host2"), ps, "domainA");
    createConfig(cluster.getHost("host3"), ps, "domainB");
    createConfig(cluster.getHost("host4"), ps, "domainC");

    Assert.assertTrue(v.validate(shr, ValidationContext.of(hdfs)).isEmpty());
  }
}
