/*
 * Checks NameserviceConflictValidator on a compute cluster's NameNode whose HDFS service has a
 * base cluster's HDFS as its base service. Each case builds fresh base and compute clusters,
 * optionally sets each NameNode's nameservice, validates the compute NameNode and compares the
 * errors. The cases show equal names conflicting. An unset base name conflicts with a local
 * "basehdfs", and an unset local name conflicts with a base "localhdfs". Both unset, or names that
 * differ, pass.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Test;

/**
 * Test the nameservice conflict validator.
 */
public class NameserviceConflictValidatorTest extends MockBaseTest {

  /**
   * Both clusters are built with the latest release.
   */
  private Release release = CdhReleases.LATEST_CDH_RELEASE;
  private final NameserviceConflictValidator validator = new NameserviceConflictValidator();
  private static final Set<MessageWithArgs> EMPTY_SET = ImmutableSet.of();
  /**
   * A conflict yields exactly this one message key with no arguments.
   */
  private static final Set<MessageWithArgs> CONFLICT_SET =
      ImmutableSet.of(MessageWithArgs.of("message.nameservicenonflictvalidator.conflict"));

  @Test
  public void testInvalid() {
    verify("custom", "custom", CONFLICT_SET);
    verify(null, "basehdfs", CONFLICT_SET);
    verify("localhdfs", null, CONFLICT_SET);
  }

  @Test
  public void testValid() {
    verify("mybase", "mylocal", EMPTY_SET);
    verify("mybase", null, EMPTY_SET);
    verify("mybase", "localhdfs", EMPTY_SET);
    verify(null, "mylocal", EMPTY_SET);
    verify("basehdfs", "mylocal", EMPTY_SET);

    verify("mybase", "mylocal", EMPTY_SET);
    verify(null, null, EMPTY_SET);
  }

  /**
   * Builds new clusters on every call, so no case sees configs from another; a null name leaves
   * that NameNode's nameservice unset.
   */
  private void verify(String basename, String localname, Set<MessageWithArgs> expectedErrors) {
    MockTestCluster baseCluster =
        MockTestCluster.builder(this).hostCount(1).cdhVersion(release).services("HDFS")
            .roles("hdfs1", "host1", MockTestCluster.NN_RT).build();

    DbService hdfs = baseCluster.getService("hdfs1");
    // The role name follows MockTestCluster's service-host-type pattern.
    DbRole nn = baseCluster.getRole("hdfs1-host1-NAMENODE");
    if (basename != null) {
      createConfig(nn, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, basename);
    }

    MockTestCluster computeCluster =
        MockTestCluster.builder(this).hostCount(1).cdhVersion(release).services("HDFS")
            .roles("hdfs1", "host1", MockTestCluster.NN_RT).baseServices(hdfs)
            .build();

    DbRole nnc = computeCluster.getRole("hdfs1-host1-NAMENODE");
    if (localname != null) {
      createConfig(nnc, HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, localname);
    }

    ValidationContext context = ValidationContext.of(nnc);
    // Only the last expected set changes between cases; the first two are always empty.
    TestUtils.verifyValidations(context, validator, shr, EMPTY_SET, EMPTY_SET, expectedErrors);
  }
}
