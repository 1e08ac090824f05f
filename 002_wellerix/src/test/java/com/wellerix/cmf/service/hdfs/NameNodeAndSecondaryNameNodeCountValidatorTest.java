/*
 * Tests the validator that counts NameNodes and SecondaryNameNodes in an HDFS service, both with
 * and without federation nameservices. Each test first creates hosts, a cluster, roles and configs
 * through CLI commands. Inside a transaction it then fills the lists of expected error, warning
 * and check messages and passes them, with the validator and the service name, to
 * testCastingValidations. The lists are reset to empty before each test, so a test passes empty
 * lists for any category it leaves alone. The database is wiped after each test, and the last test
 * instead checks that creating roles fails.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validator;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class NameNodeAndSecondaryNameNodeCountValidatorTest extends AbstractServiceTest {
  /**
   * A new validator instance is made before every test.
   */
  private Validator v;
  private List<MessageWithArgs> errorValidations;
  private List<MessageWithArgs> warningValidations;
  private List<MessageWithArgs> checkValidations;

  @Before
  public void initializeLists() {
    v = new NameNodeAndSecondaryNameNodeCountValidator();
    // These empty defaults are passed for any category a test does not reassign. For example,
    // every test here passes an empty warning list.
    errorValidations = ImmutableList.of();
    warningValidations = ImmutableList.of();
    checkValidations = ImmutableList.of();
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testFederatedValidations() {
    // Each nameservice is set up to hit one rule. ns1 has one NN and one SNN, ns2 has two NNs, ns3
    // has one NN alone, ns4 has three NNs, ns5 has one NN and two SNNs, and ns6 has two NNs plus
    // an SNN. nn11 and snn5 get no nameservice, and the DataNode has no nameservice setting.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createhost bat bat 3.3.3.3 /default",
        "createcluster cluster1 5", "createservice hdfs1 HDFS cluster1",
        "createconfig dfs_name_dir_list /data hdfs1 NAMENODE",
        "createconfig fs_checkpoint_dir_list /data hdfs1 SECONDARYNAMENODE",
        // NameNode and SecondaryNameNode per namespace
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 bar SECONDARYNAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn1",
        "createconfig dfs_secondarynamenode_nameservice ns1 hdfs1 snn1",
        // HA NameNode per namespace
        "createrole nn2 hdfs1 foo NAMENODE",
        "createrole nn3 hdfs1 bar NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn2",
        "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn3",
        // Unpaired NN per namespace
        "createrole nn4 hdfs1 foo NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns3 hdfs1 nn4",
        // Too many NN per namespace
        "createrole nn5 hdfs1 foo NAMENODE",
        "createrole nn6 hdfs1 bar NAMENODE",
        "createrole nn7 hdfs1 bat NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns4 hdfs1 nn5",
        "createconfig dfs_federation_namenode_nameservice ns4 hdfs1 nn6",
        "createconfig dfs_federation_namenode_nameservice ns4 hdfs1 nn7",
        // Too many SNN per namespace
        "createrole nn8 hdfs1 foo NAMENODE",
        "createrole snn2 hdfs1 bar SECONDARYNAMENODE",
        "createrole snn3 hdfs1 bat SECONDARYNAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns5 hdfs1 nn8",
        "createconfig dfs_secondarynamenode_nameservice ns5 hdfs1 snn2",
        "createconfig dfs_secondarynamenode_nameservice ns5 hdfs1 snn3",
        // HA NameNodes together with a SNN per namespace
        "createrole nn9 hdfs1 foo NAMENODE",
        "createrole nn10 hdfs1 bar NAMENODE",
        "createrole snn4 hdfs1 bat SECONDARYNAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns6 hdfs1 nn9",
        "createconfig dfs_federation_namenode_nameservice ns6 hdfs1 nn10",
        "createconfig dfs_secondarynamenode_nameservice ns6 hdfs1 snn4",
        // Roles without a nameservice
        "createrole nn11 hdfs1 foo NAMENODE",
        "createrole snn5 hdfs1 bar SECONDARYNAMENODE",
        // Create a DataNode
        "createrole dn1 hdfs1 bar DATANODE",
        "createconfig dfs_data_dir_list /data hdfs1 DATANODE"
        ));
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The expected errors map one-to-one onto the setup. ns3 is an unpaired NN, ns4 has three
        // NNs against a limit of two, ns5 has two SNNs against a limit of one, and ns6 mixes an HA
        // pair with an SNN. The two roles without a nameservice are named by host: nn11 is on foo
        // and snn5 is on bar.
        errorValidations = ImmutableList.of(
            MessageWithArgs.of("Nameservice ns3 has no SecondaryNameNode or High-Availability partner"),
            MessageWithArgs.of("Nameservice ns4 has more than 2 NameNodes"),
            MessageWithArgs.of("Nameservice ns5 has more than 1 SecondaryNameNode"),
            MessageWithArgs.of("Nameservice ns6 has 2 NameNodes and 1 SecondaryNameNode(s)"),
            MessageWithArgs.of("Federated NameNode (foo) is not configured with a Nameservice"),
            MessageWithArgs.of("Federated SecondaryNameNode (bar) is not configured with a Nameservice")
            );
        // Only ns1 and ns2 pass. ns2 is valid with two NameNodes and no SecondaryNameNode, while
        // ns1 is valid with one of each.
        checkValidations = ImmutableList.of(
            MessageWithArgs.of("Nameservice ns1 has valid number of NameNodes and SecondaryNameNodes"),
            MessageWithArgs.of("Nameservice ns2 has valid number of NameNodes and SecondaryNameNodes")
            );
        // The warning list is still the empty default here.
        testCastingValidations(cmfEM, "hdfs1", v, errorValidations, warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testSaneSimple() {
    // A service with no nameservice configs, holding one NameNode and one SecondaryNameNode on
    // separate hosts.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost uno uno 1.1.1.2 /default",
        "createhost dos dos 2.2.2.3 /default",
        "createcluster cluster2 5",
        "createservice hdfs2 HDFS cluster2",
        "createconfig dfs_name_dir_list /data hdfs2 NAMENODE",
        "createconfig fs_checkpoint_dir_list /data hdfs2 SECONDARYNAMENODE",
        "createrole nnuno hdfs2 uno NAMENODE",
        "createrole snnuno hdfs2 dos SECONDARYNAMENODE"));
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // With this layout only a single check message is expected, and both the error and warning
        // lists stay empty.
        checkValidations = ImmutableList.of(
            MessageWithArgs.of("There is 1 NameNode and 1 SecondaryNameNode")
            );
        testCastingValidations(cmfEM, "hdfs2", v, errorValidations, warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testInsaneSimple() {
    // Three NameNodes on three hosts, with no nameservice and no SecondaryNameNode.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost tres tres 1.1.1.3 /default",
        "createhost quatro quatro 2.2.2.4 /default",
        "createhost cinco cinco 3.3.3.5 /default",
        "createcluster cluster3 5",
        "createservice hdfs3 HDFS cluster3",
        "createconfig dfs_name_dir_list /data hdfs3 NAMENODE",
        "createconfig fs_checkpoint_dir_list /data hdfs3 SECONDARYNAMENODE",
        "createrole nntres hdfs3 tres NAMENODE",
        "createrole nnquatro hdfs3 quatro NAMENODE",
        "createrole nncinco hdfs3 cinco NAMENODE"));
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Two separate errors are expected. One is for having more than one NameNode without a
        // nameservice. The other is for lacking a SecondaryNameNode while HA is not configured.
        errorValidations = ImmutableList.of(
            MessageWithArgs.of("There is more than one NameNode and none are configured with a nameservice"),
            MessageWithArgs.of("HDFS service not configured for High Availability must have a SecondaryNameNode")
            );
        testCastingValidations(cmfEM, "hdfs3", v, errorValidations, warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testSaneCDH3() {
    // Same shape as testSaneSimple, but with its own host, cluster and service names so it does
    // not clash with the other tests.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost seis seis 1.1.1.6 /default",
        "createhost siete siete 2.2.2.7 /default",
        "createcluster cluster4 5",
        "createservice hdfs4 HDFS cluster4",
        "createconfig dfs_name_dir_list /data hdfs4 NAMENODE",
        "createconfig fs_checkpoint_dir_list /data hdfs4 SECONDARYNAMENODE",
        "createrole nnseis hdfs4 seis NAMENODE",
        "createrole snnsiete hdfs4 siete SECONDARYNAMENODE"));
    runInTransaction(false, new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        checkValidations = ImmutableList.of(
            MessageWithArgs.of("There is 1 NameNode and 1 SecondaryNameNode")
            );
        testCastingValidations(cmfEM, "hdfs4", v, errorValidations, warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testInsaneCDH3() {
    // This setup asks for two NAMENODE roles, which goes past the one-instance limit quoted below.
    // So this test checks the failure raised during CLI interpretation instead of running the
    // validator.
    try {
      TestUtils.interpretCli(sdp, Lists.newArrayList(
          "createhost ocho ocho 1.1.1.3 /default",
          "createhost nueve nueve 2.2.2.4 /default",
          "createhost dies dies 3.3.3.5 /default",
          "createhost once once 3.3.3.5 /default",
          "createcluster cluster5 5",
          "createservice hdfs5 HDFS cluster5",
          "createconfig dfs_name_dir_list /data hdfs5 NAMENODE",
          "createconfig fs_checkpoint_dir_list /data hdfs5 SECONDARYNAMENODE",
          "createrole nnocho hdfs5 ocho NAMENODE",
          "createrole nnnueve hdfs5 nueve NAMENODE",
          "createrole nndies hdfs5 dies SECONDARYNAMENODE",
          "createrole nnonce hdfs5 once SECONDARYNAMENODE"));
    } catch (RuntimeException e) {
      // Only the message text is checked. It must name the NAMENODE role type and the limit of 1.
      Assert.assertTrue(e.getMessage().contains("The maximum number of instances (1) of role type NAMENODE has been reached"));
    }
  }
}
