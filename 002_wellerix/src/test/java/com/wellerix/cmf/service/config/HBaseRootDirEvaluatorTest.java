package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HBaseRootDirEvaluatorTest extends
    BaseTest {
  /**
   * JUnit creates a new test instance for each test, so each test gets its own evaluator.
   */
  private final HBaseDirEvaluator HBASE_ROOT_DIR_EVAL =
    new HBaseDirEvaluator();

  @Before
  public void setupCluster() {
    // The shared base has three hosts, a master on host1 and NameNode nn1 on host1. The
    // hdfs_service config links hbase to hdfs, which the evaluator reads.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createcluster testcluster 5",
      "createhost host1 host1 127.0.0.1 /default",
      "createhost host2 host2 127.0.0.1 /default",
      "createhost host3 host3 127.0.0.1 /default",
      "createservice hbase HBASE testcluster",
      "createrole master hbase host1 MASTER",
      "createservice hdfs HDFS testcluster",
      "createrole nn1 hdfs host1 NAMENODE",
      "createconfig hdfs_service hdfs hbase"));
  }

  @After
  public void tearDown() {
    // Wiping the database lets the next test's @Before run the same create commands without
    // clashing with existing entities.
    cleanDatabase();
  }

  @Test
  public void testWithSimpleHDFS() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // With one NameNode and no nameservice, the URI is built from nn1's host and port 8020 plus
    // the default /hbase path.
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "master",
        HBASE_ROOT_DIR_EVAL, "hbase.rootdir", "hdfs://host1:8020/hbase");
  }

  @Test
  public void testWithHAHDFS() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Putting nn1 and nn2 in the same nameservice ns1 makes the URI use the nameservice name
    // instead of a host.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createrole nn2 hdfs host2 NAMENODE",
      "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
      "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn2"));
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "master",
        HBASE_ROOT_DIR_EVAL, "hbase.rootdir", "hdfs://ns1/hbase");
  }

  @Test(expected = IllegalArgumentException.class)
  public void testWithFedHDFSNoMountPoint() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // The mount points /foo and /bar do not cover /hbase, so no nameservice can be picked and the
    // expected exception is thrown.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createrole nn2 hdfs host2 NAMENODE",
      "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
      "createconfig dfs_federation_namenode_nameservice ns2 hdfs nn2",
      "createconfig nameservice_mountpoints /foo hdfs nn1",
      "createconfig nameservice_mountpoints /bar hdfs nn2"));
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "master",
        HBASE_ROOT_DIR_EVAL, "hbase.rootdir", "unused");
  }

  @Test
  public void testWithFedHDFS() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {

    // ns2 mounts /hbase through nn2 alone, so the URI uses nn2's host2:8020 rather than the
    // nameservice name.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createrole nn2 hdfs host2 NAMENODE",
      "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
      "createconfig dfs_federation_namenode_nameservice ns2 hdfs nn2",
      "createconfig nameservice_mountpoints /foo hdfs nn1",
      "createconfig nameservice_mountpoints /hbase hdfs nn2"));
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "master",
        HBASE_ROOT_DIR_EVAL, "hbase.rootdir", "hdfs://host2:8020/hbase");
  }

  @Test
  public void testWithFedHDFSNonStandardRootDir() throws ConfigGenException,
      DaemonRoleHandler.ProcessSupplierException {

    // Both /foo and /fo are string prefixes of /foo/hbase, and the expected host1 result shows
    // that nn1's /foo mount wins.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createrole nn2 hdfs host2 NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs nn2",
        "createconfig nameservice_mountpoints /foo hdfs nn1",
        "createconfig nameservice_mountpoints /fo hdfs nn2",
        "createconfig hdfs_rootdir /foo/hbase hbase"));
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "master", HBASE_ROOT_DIR_EVAL,
        "hbase.rootdir", "hdfs://host1:8020/foo/hbase");
  }

  @Test
  public void testWithHAFedHDFS() throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // ns1 has two NameNodes (nn1, nn3) mounting /hbase, so the result is the nameservice URI.
    // nn2's /hb is a string prefix of /hbase but is not chosen.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
      "createrole nn2 hdfs host2 NAMENODE",
      "createrole nn3 hdfs host3 NAMENODE",
      "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn1",
      "createconfig dfs_federation_namenode_nameservice ns2 hdfs nn2",
      "createconfig dfs_federation_namenode_nameservice ns1 hdfs nn3",
      "createconfig nameservice_mountpoints /hbase hdfs nn1",
      "createconfig nameservice_mountpoints /hbase hdfs nn3",
      "createconfig nameservice_mountpoints /hb hdfs nn2"));
    ConfigEvaluatorTestHelpers.assertEvaluatedValue(emf, sdp, "master",
        HBASE_ROOT_DIR_EVAL, "hbase.rootdir", "hdfs://ns1/hbase");
  }

  @Test
  public void testUriParsing() {
    // Plain absolute paths are not URIs. Any string with a scheme followed by "://" is, with or
    // without user, host or port.
    HBaseDirEvaluator dirEval = new HBaseDirEvaluator();
    Assert.assertFalse(dirEval.isURI("/hbase"));
    Assert.assertFalse(dirEval.isURI("/foo/bar/hbase"));
    Assert.assertTrue(dirEval.isURI("file:///hbase"));
    Assert.assertTrue(dirEval.isURI("s3a://bucket/hbase"));
    Assert.assertTrue(dirEval.isURI("wasb://hostname:123/storage/hbase"));
    Assert.assertTrue(dirEval.isURI("abfs://user@hostname:8080/storage/hbase"));
    Assert.assertTrue(dirEval.isURI("hdfs://nameservice/storage/hbase"));
    Assert.assertTrue(dirEval.isURI("hdfs://namenode:8020/storage/hbase"));
  }
}
