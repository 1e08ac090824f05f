/*
 * Runs HdfsNFSHAValidator against two HDFS layouts created through CLI commands: one NameNode with
 * a SecondaryNameNode, and two NameNodes in nameservice ns1 with a JournalNode. Each test opens a
 * transaction and hands the service name, the validator and three expected message lists to
 * testConfigurationValidations from the base class. The validator and the lists are rebuilt before
 * every test, and the database is cleared after it.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validator;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for the HDFS NFS HA validator.
 *
 * Both a basic setup and a quorum journal HA setup are expected to produce
 * no error, warning or check validations.
 */
public class HdfsNFSHAValidatorTest extends AbstractServiceTest {

  private Validator v;
  private List<MessageWithArgs> errorValidations;
  private List<MessageWithArgs> warningValidations;
  private List<MessageWithArgs> checkValidations;

  @Before
  public void initializeLists() {
    // A fresh validator per test carries no state over from an earlier run.
    v = new HdfsNFSHAValidator();
    // The expected lists are empty immutable lists, and no test here adds expectations to them.
    errorValidations = ImmutableList.of();
    warningValidations = ImmutableList.of();
    checkValidations = ImmutableList.of();
  }

  @After
  public void cleanup() {
    // Each test creates its own hosts, cluster and service, so the database is emptied between
    // tests.
    cleanDatabase();
  }

  @Test
  public void testCDH5Basic() {
    // No HA here: one NameNode on host1 and a SecondaryNameNode on host2, with no nameservice
    // config and no JournalNode.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost host1 host1 127.0.0.1 /default",
        "createhost host2 host2 127.0.0.2 /default",
        "createcluster cdh5 5",
        "createservice hdfs1 HDFS cdh5",
        "createrole nn1 hdfs1 host1 NAMENODE",
        "createrole snn1 hdfs1 host2 SECONDARYNAMENODE"
      ));
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testConfigurationValidations(cmfEM, "hdfs1", v, errorValidations, warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testCDH5QJHA() {
    // Two NameNodes on separate hosts, each set to nameservice ns1 by role name rather than by
    // role type, plus one JournalNode with an edits directory, giving a quorum-journal HA layout.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost host1 host1 127.0.0.1 /default",
        "createhost host2 host2 127.0.0.2 /default",
        "createcluster cdh5 5",
        "createservice hdfs1 HDFS cdh5",
        "createrole nn1 hdfs1 host1 NAMENODE",
        "createrole nn2 hdfs1 host2 NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn1",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn2",
        "createrole jn1 hdfs1 host1 JOURNALNODE",
        "createconfig dfs_journalnode_edits_dir /blah hdfs1 jn1"
      ));
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testConfigurationValidations(cmfEM, "hdfs1", v, errorValidations, warningValidations, checkValidations);
      }
    });
  }
}
