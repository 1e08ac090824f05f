/*
 * Tests that the heapsize validator compares NameNode and SecondaryNameNode heapsizes, and
 * federated NameNodes within each nameservice, and reports matches as checks and mismatches as
 * warnings. Each test builds a cluster through CLI commands run by TestUtils.interpretCli. Inside
 * a transaction it sets the expected message lists and passes them with the validator to
 * testConfigurationValidations for one named HDFS service. Fields are reset before each test and
 * the database is cleaned after it, so every test starts from an empty model.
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

public class NameserviceNameNodesSameHeapsizesValidatorTest
  extends AbstractServiceTest {
  /**
   * Validator under test, rebuilt before every test so nothing carries over between tests.
   */
  private Validator v;
  /**
   * Expected error, warning and check messages, in that order, for testConfigurationValidations;
   * each test overwrites only the lists it expects to be non-empty.
   */
  private List<MessageWithArgs> errorValidations;
  private List<MessageWithArgs> warningValidations;
  private List<MessageWithArgs> checkValidations;

  @Before
  public void initializeLists() {
    v = new NameserviceNameNodesSameHeapsizesValidator();
    // Empty immutable lists are the defaults, so any severity a test does not set is passed as an
    // empty expectation.
    errorValidations = ImmutableList.of();
    warningValidations = ImmutableList.of();
    checkValidations = ImmutableList.of();
  }
  @After
  public void cleanup() {
    // The two Simple tests create the same hosts, service and role names, so they depend on this
    // cleanup running between tests.
    cleanDatabase();
  }

  /**
   * Check behavior when the NameNode and SecondaryNameNode have same heapsize.
   */
  @Test
  public void testSaneCDH3() {
    // No heapsize config is created for either role, so both keep whatever default applies, and
    // the test expects the same-heapsizes check.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost seis seis 1.1.1.6 /default",
        "createhost siete siete 2.2.2.7 /default",
        "createcluster cdh3 5",
        "createservice hdfs4 HDFS cdh3",
        "createconfig dfs_name_dir_list /data hdfs4 NAMENODE",
        "createconfig fs_checkpoint_dir_list /data hdfs4 SECONDARYNAMENODE",
        "createrole nnseis hdfs4 seis NAMENODE",
        "createrole snnsiete hdfs4 siete SECONDARYNAMENODE"
    ));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
            public void run(CmfEntityManager cmfEM) {
            // Assigned to the field rather than a local because the anonymous class cannot assign
            // a local variable of the enclosing method.
            checkValidations = ImmutableList.of(
                            MessageWithArgs.of("NameNode and SecondaryNameNode have same heapsizes"));

            testConfigurationValidations(cmfEM, "hdfs4", v, errorValidations,
                                         warningValidations, checkValidations);
          }
        });
  }


  /**
   * Check behavior when the NameNode and SecondaryNameNode have different
   * heapsizes.
   */
  @Test
  public void testInsaneCDH3() {
    // Only the NameNode gets an explicit heapsize of 1234 and the SecondaryNameNode keeps its
    // default, so the pair is expected to differ and raise the warning.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost ocho ocho 1.1.1.3 /default",
        "createhost nueve nueve 2.2.2.4 /default",
        "createcluster cdh3 5",
        "createservice hdfs5 HDFS cdh3",
        "createconfig dfs_name_dir_list /data hdfs5 NAMENODE",
        "createconfig fs_checkpoint_dir_list /data hdfs5 SECONDARYNAMENODE",
        "createrole nnocho hdfs5 ocho NAMENODE",
        "createrole snnnueve hdfs5 nueve SECONDARYNAMENODE",
        "createconfig namenode_java_heapsize 1234 hdfs5 nnocho"
    ));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
            public void run(CmfEntityManager cmfEM) {
            warningValidations = ImmutableList.of(
                            MessageWithArgs.of("NameNode and SecondaryNameNode have different heapsizes"));

            testConfigurationValidations(cmfEM, "hdfs5", v, errorValidations,
                                         warningValidations, checkValidations);
          }
        });
  }


  /**
   * Check behavior when the NameNode and SecondaryNameNode have same heapsize.
   */
  @Test
  public void testSaneSimple() {
    // Same layout as testSaneCDH3 but on a cdh4 cluster, again with no heapsize configs.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost uno uno 1.1.1.2 /default",
        "createhost dos dos 2.2.2.3 /default",
        "createcluster cdh4 5",
        "createservice hdfs2 HDFS cdh4",
        "createconfig dfs_name_dir_list /data hdfs2 NAMENODE",
        "createconfig fs_checkpoint_dir_list /data hdfs2 SECONDARYNAMENODE",
        "createrole nnuno hdfs2 uno NAMENODE",
        "createrole snnuno hdfs2 dos SECONDARYNAMENODE"
    ));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
            public void run(CmfEntityManager cmfEM) {
            checkValidations = ImmutableList.of(
                            MessageWithArgs.of("NameNode and SecondaryNameNode have same heapsizes"));

            testConfigurationValidations(cmfEM, "hdfs2", v, errorValidations,
                                         warningValidations, checkValidations);
          }
        });
  }

  /**
   * Check behavior when the NameNode and SecondaryNameNode have different
   * heapsizes.
   */
  @Test
  public void testInsaneSimple() {
    // Matches testSaneSimple except for the last command, which sets only the SecondaryNameNode
    // heapsize to 1234 so that the pair differs.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost uno uno 1.1.1.2 /default",
        "createhost dos dos 2.2.2.3 /default",
        "createcluster cdh4 5",
        "createservice hdfs2 HDFS cdh4",
        "createconfig dfs_name_dir_list /data hdfs2 NAMENODE",
        "createconfig fs_checkpoint_dir_list /data hdfs2 SECONDARYNAMENODE",
        "createrole nnuno hdfs2 uno NAMENODE",
        "createrole snnuno hdfs2 dos SECONDARYNAMENODE",
        "createconfig secondary_namenode_java_heapsize 1234 hdfs2 snnuno"
    ));

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
          @Override
            public void run(CmfEntityManager cmfEM) {
            warningValidations = ImmutableList.of(
                            MessageWithArgs.of("NameNode and SecondaryNameNode have different heapsizes"));

            testConfigurationValidations(cmfEM, "hdfs2", v, errorValidations,
                                         warningValidations, checkValidations);
          }
        });
  }

  /**
   * Check heapsize validations across several federated nameservices, some
   * with matching and some with differing heapsizes.
   */
  @Test
  public void testFederatedValidations() {
    // Nameservices traced: ns1 is nn1 and snn1, both 1234, giving the same check; ns2 is nn2 and
    // nn3, both 1234, giving the NameNodes-same check; ns3 is nn4 at 1234 and nn5 at 12345, giving
    // a warning; ns4 is nn6 at 12345 and snn2 at 1234, giving a warning; ns5 is nn8 with snn3 and
    // snn4 and sets no heapsizes.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
            "createhost foo foo 1.1.1.1 /default",
            "createhost bar bar 2.2.2.2 /default",
            "createhost bat bat 3.3.3.3 /default",
            "createcluster cdh4 5",
            "createservice hdfs1 HDFS cdh4",
            "createconfig dfs_name_dir_list /data hdfs1 NAMENODE",
            "createconfig fs_checkpoint_dir_list /data hdfs1 SECONDARYNAMENODE",
            "createrole nn1 hdfs1 foo NAMENODE",
            "createrole snn1 hdfs1 bar SECONDARYNAMENODE",
            "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 nn1",
            "createconfig dfs_secondarynamenode_nameservice ns1 hdfs1 snn1",
            "createconfig namenode_java_heapsize 1234 hdfs1 nn1",
            "createconfig secondary_namenode_java_heapsize 1234 hdfs1 snn1",
            "createrole nn2 hdfs1 foo NAMENODE",
            "createrole nn3 hdfs1 bar NAMENODE",
            "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn2",
            "createconfig dfs_federation_namenode_nameservice ns2 hdfs1 nn3",
            "createconfig namenode_java_heapsize 1234 hdfs1 nn2",
            "createconfig namenode_java_heapsize 1234 hdfs1 nn3",
            "createrole nn4 hdfs1 foo NAMENODE",
            "createrole nn5 hdfs1 foo NAMENODE",
            "createconfig dfs_federation_namenode_nameservice ns3 hdfs1 nn4",
            "createconfig dfs_federation_namenode_nameservice ns3 hdfs1 nn5",
            "createconfig namenode_java_heapsize 1234 hdfs1 nn4",
            "createconfig namenode_java_heapsize 12345 hdfs1 nn5",
            "createrole nn6 hdfs1 bar NAMENODE",
            "createrole snn2 hdfs1 bat SECONDARYNAMENODE",
            "createconfig dfs_federation_namenode_nameservice ns4 hdfs1 nn6",
            "createconfig dfs_secondarynamenode_nameservice ns4 hdfs1 snn2",
            "createconfig namenode_java_heapsize 12345 hdfs1 nn6",
            "createconfig secondary_namenode_java_heapsize 1234 hdfs1 snn2",
            "createrole nn8 hdfs1 foo NAMENODE",
            "createrole snn3 hdfs1 bar SECONDARYNAMENODE",
            "createrole snn4 hdfs1 bat SECONDARYNAMENODE",
            "createconfig dfs_federation_namenode_nameservice ns5 hdfs1 nn8",
            "createconfig dfs_secondarynamenode_nameservice ns5 hdfs1 snn3",
            "createconfig dfs_secondarynamenode_nameservice ns5 hdfs1 snn4"
            ));


    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // ns5 appears in neither expected list, and errorValidations stays empty for this service.
        warningValidations = ImmutableList.of(
                MessageWithArgs.of("NameNodes of Nameservice ns3 have different heapsizes"),
                MessageWithArgs.of("NameNode and SecondaryNameNode of Nameservice ns4 have different heapsizes")
        );
        checkValidations = ImmutableList.of(
                MessageWithArgs.of("NameNode and SecondaryNameNode of Nameservice ns1 have same heapsizes"),
                MessageWithArgs.of("NameNodes of Nameservice ns2 have same heapsizes")
        );
        // All four nameservices belong to the single service hdfs1, so one call checks every
        // federated message together.
        testConfigurationValidations(
                cmfEM, "hdfs1", v, errorValidations, warningValidations,
                checkValidations);
      }
    });
  }

}
