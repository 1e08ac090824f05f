/*
 * Checks which error, warning and check messages NameserviceMountpointsValidator produces for HDFS
 * services that are built from CLI command strings. Each test runs its commands through
 * TestUtils.interpretCli. It then calls testCastingValidations inside a transaction, passing the
 * service name, the validator and the three expected message lists. The lists start empty, so a
 * test sets only the ones it expects to be non-empty. The database is cleaned after each test, so
 * later tests can reuse host and service names such as foo, uno or hdfs1.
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
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class NameserviceMountpointsValidatorTest extends AbstractServiceTest {

  /**
   * A new validator instance is created before every test.
   */
  private Validator v;
  /**
   * Expected messages for each severity. Each list is empty by default and is replaced inside a
   * test's transaction when that setup should yield messages of that kind.
   */
  private List<MessageWithArgs> errorValidations;
  private List<MessageWithArgs> warningValidations;
  private List<MessageWithArgs> checkValidations;

  @Before
  public void initializeLists() {
    v = new NameserviceMountpointsValidator();
    errorValidations = ImmutableList.of();
    warningValidations = ImmutableList.of();
    checkValidations = ImmutableList.of();
  }

  /**
   * Without this, hosts, clusters and services created by one test would still exist when the next
   * test issues createhost or createservice with the same names.
   */
  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testSaneCDHCluster() {

    // A plain HDFS service, not placed in any cluster, with one NameNode and one
    // SecondaryNameNode. It has no nameservice or mount point settings, so all three expected
    // lists stay empty.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(
            "createhost seis seis 1.1.1.6 /default",
            "createhost siete siete 2.2.2.7 /default",
            "createservice hdfs4 HDFS",
            "createconfig dfs_name_dir_list /data hdfs4 NAMENODE",
            "createconfig fs_checkpoint_dir_list /data hdfs4 SECONDARYNAMENODE",
            "createrole nnseis hdfs4 seis NAMENODE",
            "createrole snnsiete hdfs4 siete SECONDARYNAMENODE"
        ));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
          testCastingValidations(cmfEM, "hdfs4", v, errorValidations, warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testInsaneCDHCluster() {

    // This is the same shape as the previous test: the service is again created without a cluster,
    // and here the federation nameservice command on the NameNode is expected to make interpretCli
    // throw a RuntimeException.
    try {
      TestUtils.interpretCli(
          sdp,
          Lists.newArrayList(
              "createhost ocho ocho 1.1.1.3 /default",
              "createhost nueve nueve 2.2.2.4 /default",
              "createservice hdfs5 HDFS",
              "createconfig dfs_name_dir_list /data hdfs5 NAMENODE",
              "createconfig fs_checkpoint_dir_list /data hdfs5 SECONDARYNAMENODE",
              "createrole nnocho hdfs5 ocho NAMENODE",
              "createrole snnnueve hdfs5 nueve SECONDARYNAMENODE",

              // This is the reason why this test fails!
              "createconfig dfs_federation_namenode_nameservice ns1 hdfs5 nnocho",

              "createconfig nameservice_mountpoints / hdfs5 nnocho"

          ));
    } catch (RuntimeException e) {
      // The exception message must name the federation command. This shows that the failure
      // occurred at that step, not at the mount point command that follows it.
      Assert.assertTrue(e.getMessage().contains(
          "Failed to execute: " + "createconfig dfs_federation_namenode_nameservice ns1 hdfs5 nnocho"));
    }

  }

  @Test
  public void testSaneSimple() {
    // This repeats the first setup under other names. With no nameservice and no mount points, the
    // validator is expected to report nothing.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost uno uno 1.1.1.2 /default",
        "createhost dos dos 2.2.2.3 /default",
        "createservice hdfs2 HDFS",
        "createconfig dfs_name_dir_list /data hdfs2 NAMENODE",
        "createconfig fs_checkpoint_dir_list /data hdfs2 SECONDARYNAMENODE",
        "createrole nnuno hdfs2 uno NAMENODE",
        "createrole snnuno hdfs2 dos SECONDARYNAMENODE"
    ));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testCastingValidations(cmfEM, "hdfs2", v, errorValidations, warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testInsaneSimple() {
    // The service sits in cluster1. Its NameNode gets the mount point /abc, but no nameservice is
    // set for it, which is the case the expected warning describes.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost uno uno 1.1.1.2 /default",
        "createhost dos dos 2.2.2.3 /default",
        "createcluster cluster1 5",
        "createservice hdfs2 HDFS cluster1",
        "createconfig dfs_name_dir_list /data hdfs2 NAMENODE",
        "createconfig fs_checkpoint_dir_list /data hdfs2 SECONDARYNAMENODE",
        "createrole nnuno hdfs2 uno NAMENODE",
        "createrole snnuno hdfs2 dos SECONDARYNAMENODE",
        "createconfig nameservice_mountpoints /abc hdfs2 nnuno"
    ));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The message names the NameNode by its host, uno, rather than by its role name, nnuno.
        warningValidations = ImmutableList.of(MessageWithArgs.of(
            "Nameservice mount points of NameNode (uno) do not have any effect when its nameservice is not configured"));
        testCastingValidations(cmfEM, "hdfs2", v, errorValidations, warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testSaneFederatedValidations() {
    // Builds two nameservices. ns1 holds nn1, mounted at /bar, and the secondary snn1. ns2 holds
    // nn2 and nn3, both mounted at /abc,/foo. The paths differ across nameservices and match
    // within ns2, so only the passing check message is expected.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createhost bat bat 3.3.3.3 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createconfig dfs_name_dir_list /data hdfs1 NAMENODE",
        "createconfig fs_checkpoint_dir_list /data hdfs1 SECONDARYNAMENODE",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 bar SECONDARYNAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn1",
        "createconfig nameservice_mountpoints /bar hdfs1 nn1",
        "createconfig dfs_secondarynamenode_nameservice ns1 hdfs1 snn1",
        "createrole nn2 hdfs1 foo NAMENODE",
        "createrole nn3 hdfs1 bar NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn2",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn3",
        "createconfig nameservice_mountpoints /abc,/foo hdfs1 nn2",
        "createconfig nameservice_mountpoints /abc,/foo hdfs1 nn3"
    ));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        checkValidations = ImmutableList.of(
            MessageWithArgs.of("Nameservices have valid mount points"));
        testCastingValidations(cmfEM, "hdfs1", v, errorValidations, warningValidations, checkValidations);

      }
    });
  }

  @Test
  public void testRootMtptRepeatedMtpts() {
    // Repeats the federated setup, but ns1 now gets the same /abc,/foo as ns2. It also adds nn4 in
    // ns43 with no mount points set, plus snn2 assigned to ns3.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createhost bat bat 3.3.3.3 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createconfig dfs_name_dir_list /data hdfs1 NAMENODE",
        "createconfig fs_checkpoint_dir_list /data hdfs1 SECONDARYNAMENODE",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 bar SECONDARYNAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn1",
        "createconfig nameservice_mountpoints /abc,/foo hdfs1 nn1",
        "createconfig dfs_secondarynamenode_nameservice ns1 hdfs1 snn1",
        "createrole nn2 hdfs1 foo NAMENODE",
        "createrole nn3 hdfs1 bar NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn2",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn3",
        "createconfig nameservice_mountpoints /abc,/foo hdfs1 nn2",
        "createconfig nameservice_mountpoints /abc,/foo hdfs1 nn3",
        "createrole nn4 hdfs1 foo NAMENODE",
        "createrole snn2 hdfs1 bar SECONDARYNAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns43 hdfs1 nn4",
        "createconfig dfs_secondarynamenode_nameservice ns3 hdfs1 snn2"
        ));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // /abc and /foo each belong to both ns1 and ns2, so one error is expected per path. The
        // order of the nameservices inside the brackets is part of the expected text.
        errorValidations = ImmutableList.of(
            MessageWithArgs.of("Mount point /abc is mapped to more than one nameservice: [ns2, ns1]"),
            MessageWithArgs.of("Mount point /foo is mapped to more than one nameservice: [ns2, ns1]"));
        // This root warning is expected from this setup, in which nn4 is the only NameNode left
        // without mount points.
        warningValidations = ImmutableList.of(
            MessageWithArgs.of(
            "Mount point / should not be configured for any nameservice as "
                + "overlapping mount points are not currently supported in HDFS."));
        testCastingValidations(cmfEM, "hdfs1", v, errorValidations, warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testInsaneHaMtpts() {

    // ns2 has two NameNodes, but only nn3 is given mount points; nn2 has none.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createhost bat bat 3.3.3.3 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createconfig dfs_name_dir_list /data hdfs1 NAMENODE",
        "createconfig fs_checkpoint_dir_list /data hdfs1 SECONDARYNAMENODE",
        "createrole nn2 hdfs1 foo NAMENODE",
        "createrole nn3 hdfs1 bar NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn2",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn3",
        "createconfig nameservice_mountpoints /abc,/foo hdfs1 nn3"
    ));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The mismatch between nn2 and nn3 is expected to yield exactly one error, which names ns2
        // and not the individual NameNodes.
        errorValidations = ImmutableList.of(
            MessageWithArgs.of("NameNodes of Nameservice ns2 have different mount points"));
        testCastingValidations(cmfEM, "hdfs1", v, errorValidations, warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testSaneHaMtpts() {
    // Both NameNodes of ns2 leave their mount points unset. Their settings therefore agree, and
    // the passing check message is expected instead of the error from the previous test.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createhost bat bat 3.3.3.3 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createconfig dfs_name_dir_list /data hdfs1 NAMENODE",
        "createconfig fs_checkpoint_dir_list /data hdfs1 SECONDARYNAMENODE",
        "createrole nn2 hdfs1 foo NAMENODE",
        "createrole nn3 hdfs1 bar NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn2",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn3"
    ));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        checkValidations = ImmutableList.of(
            MessageWithArgs.of("Nameservices have valid mount points"));
        testCastingValidations(cmfEM, "hdfs1", v, errorValidations, warningValidations, checkValidations);
      }
    });
  }
}
