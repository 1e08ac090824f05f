/*
 * Exercises HdfsDnDataDirPermsValidator against a small cluster with one HDFS service and one
 * Impala service on host1. Each test changes the configuration through CLI commands. Then, inside
 * a rolled-back transaction, it fills in the expected error, warning and check messages and passes
 * them, with the validator and PS, to testServiceValidations. The expected messages cover these
 * cases: mode 755 succeeds, and narrower or wider modes warn unless the process users or groups
 * match. Kerberos or disabled short-circuit reads suppress every message.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Test for {@link HdfsDnDataDirPermsValidator}.
 */
public class HdfsDnDataDirPermsValidatorTest extends AbstractServiceTest {
  /**
   * Parameter spec passed alongside the validator to every testServiceValidations call in this
   * class.
   */
  private static final BooleanParamSpec PS = ImpalaParams.IMPALAD_DFS_CLIENT_READ_SHORTCIRCUIT;

  private final Validator v = new HdfsDnDataDirPermsValidator();

  /**
   * Expected messages per severity, empty unless a test reassigns them; JUnit creates a fresh
   * instance for each test method, so one test's assignment never carries over to another.
   */
  private List<MessageWithArgs> errorValidations = ImmutableList.of();
  private List<MessageWithArgs> warningValidations = ImmutableList.of();
  private List<MessageWithArgs> checkValidations = ImmutableList.of();

  @After
  public void cleanup() {
    // Clears what the CLI setup created so the next test's fixture is built on an empty database.
    cleanDatabase();
  }

  @Before
  public void setupServices() {
    // Builds the shared fixture: a cdh4 cluster, HDFS service hdfs1 with a NameNode and a DataNode
    // on host1, and impala1 wired to hdfs1 through hdfs_service, with its StateStore and Impalad
    // also on host1. No data directory permission is set here, so each test either configures one
    // or relies on the default.
    TestUtils.interpretCli(sdp, Lists.newArrayList("createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4", "createhost host1 host1 1.1.1.1 /default",
        "createrole hdfs1_nn1 hdfs1 host1 NAMENODE",
        "createrole hdfs1_dn1 hdfs1 host1 DATANODE",
        "createservice impala1 IMPALA", "createconfig hdfs_service hdfs1 impala1",
        "createrole statestore1 impala1 host1 STATESTORE",
        "createrole impalad1 impala1 host1 IMPALAD"));
  }

  @Test
  public void testValidationFailure() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // The DataNode base role config group supplies the display name that the warning must
        // carry.
        DbRoleConfigGroup defaultRCG = cmfEM.findServiceByName("hdfs1").
            getBaseRoleConfigGroup(HdfsServiceHandler.RoleNames.DATANODE.name());
        // No permission was configured, yet the warning reports 700 against the required 755, so
        // this test expects the parameter's default to surface as 700.
        warningValidations = ImmutableList.of(
            MessageWithArgs.of("message.impala.hdfsDnDataDirPerms.validationWarningCheckAccessibleUsers",
                HdfsParams.DFS_DATANODE_DATA_DIR_PERM.getDisplayName(), "755",
                defaultRCG.getDisplayName(), "700"));
        testServiceValidations(cmfEM, "impala1", PS, v,
            ValidationContext.Category.CONFIGURATION, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testValidationFailureOneDnRCG() {
    // Sets the base DataNode group to 755 and adds host2, which will hold a second DataNode in its
    // own group.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_datanode_data_dir_perm 755 hdfs1 DATANODE",
        "createhost host2 host2 2.2.2.2 /default"));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Update the permissions on a new role config group to be less
        // permissive. This should cause validation warnings.
        om.beginConfigWork(cmfEM, "Creating RCG");
        // Creates group incorrect_dns for DataNodes, then places a new DataNode role on host2 in
        // it.
        DbRoleConfigGroup rcg = om.createRoleConfigGroup(cmfEM, "hdfs1",
            HdfsServiceHandler.RoleNames.DATANODE.name(), "incorrect_dns", null);
        om.createRole(cmfEM, rcg, "host2");
        DbService hdfs = cmfEM.findServiceByName("hdfs1");
        DbHost host = cmfEM.findHostByHostName("host2");
        // Sets 700 only on the new group, so the base group keeps its 755.
        om.setConfig(cmfEM, HdfsParams.DFS_DATANODE_DATA_DIR_PERM, "700", hdfs,
            null, rcg, null, host);
        // Only one warning is expected and it names rcg, so the base group at 755 must produce no
        // message of its own.
        warningValidations = ImmutableList.of(
            MessageWithArgs.of("message.impala.hdfsDnDataDirPerms.validationWarningCheckAccessibleUsers",
                HdfsParams.DFS_DATANODE_DATA_DIR_PERM.getDisplayName(), "755",
                rcg.getDisplayName(), "700"));
        testServiceValidations(cmfEM, "impala1", PS, v,
            ValidationContext.Category.CONFIGURATION, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  /**
   * Test that warnings are issued for overly permissive DataNode data directory
   * permissions.
   */
  @Test
  public void testValidationWarningOverPermissive() {
    // 777 also draws the accessible-users warning with 755 as the stated requirement, so a mode
    // wider than 755 does not count as success.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_datanode_data_dir_perm 777 hdfs1 DATANODE"));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRoleConfigGroup defaultRCG = cmfEM.findServiceByName("hdfs1").
            getBaseRoleConfigGroup(HdfsServiceHandler.RoleNames.DATANODE.name());
        warningValidations = ImmutableList.of(
            MessageWithArgs.of("message.impala.hdfsDnDataDirPerms.validationWarningCheckAccessibleUsers",
                HdfsParams.DFS_DATANODE_DATA_DIR_PERM.getDisplayName(), "755",
                defaultRCG.getDisplayName(), "777"));
        testServiceValidations(cmfEM, "impala1", PS, v,
            ValidationContext.Category.CONFIGURATION, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  /**
   * Test that the validation doesn't flag sufficient permissions on the
   * DataNode data directories.
   */
  @Test
  public void testValidationSuccess() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_datanode_data_dir_perm 755 hdfs1 DATANODE"));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Plain 755 yields only a check message naming the parameter and the mode, with no errors
        // or warnings.
        checkValidations = ImmutableList.of(
            MessageWithArgs.of("message.impala.hdfsDnDataDirPerms.validationSuccess",
                HdfsParams.DFS_DATANODE_DATA_DIR_PERM.getDisplayName(), "755"));
        testServiceValidations(cmfEM, "impala1", PS, v,
            ValidationContext.Category.CONFIGURATION, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  /**
   * Tests that the validator allows the mode to be group-blocked when the HDFS
   * and Impala users are the same.
   */
  @Test
  public void testValidationSuccessSameUsers() {
    // Mode 700 shuts out group and other, but hdfs1 and impala1 both run as user hdfs; the
    // expected success message takes no arguments.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_datanode_data_dir_perm 700 hdfs1 DATANODE",
        "createconfig process_username hdfs hdfs1",
        "createconfig process_username hdfs impala1"));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        checkValidations = ImmutableList.of(
            MessageWithArgs.of("message.impala.hdfsDnDataDirPerms.validationSuccessSameUsers"));
        testServiceValidations(cmfEM, "impala1", PS, v,
            ValidationContext.Category.CONFIGURATION, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  @Test
  public void testValidationSuccessSameGroups() {
    // 750 grants the group read and execute, and both services run with group hdfs, so the group
    // bits suffice and the success message reports 750.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_datanode_data_dir_perm 750 hdfs1 DATANODE",
        "createconfig process_groupname hdfs hdfs1",
        "createconfig process_groupname hdfs impala1"));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        checkValidations = ImmutableList.of(
            MessageWithArgs.of("message.impala.hdfsDnDataDirPerms.validationSuccessSameGroups",
                HdfsParams.DFS_DATANODE_DATA_DIR_PERM.getDisplayName(), "750"));
        testServiceValidations(cmfEM, "impala1", PS, v,
            ValidationContext.Category.CONFIGURATION, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  /**
   * Tests that a validation warning is issued when the other bits don't allow
   * read and execute permissions, so Impala can only read the data directories
   * through the group permissions.
   */
  @Test
  public void testValidationWarning() {
    // The same 750 mode without a shared group configured gives a warning to check accessible
    // groups instead of a success.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_datanode_data_dir_perm 750 hdfs1 DATANODE"));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        warningValidations = ImmutableList.of(
            MessageWithArgs.of("message.impala.hdfsDnDataDirPerms.validationWarningCheckAccessibleGroups",
                HdfsParams.DFS_DATANODE_DATA_DIR_PERM.getDisplayName(),
                "750"));
        testServiceValidations(cmfEM, "impala1", PS, v,
            ValidationContext.Category.CONFIGURATION, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  /**
   * Tests a non-standard permissions string that is still valid, since it is
   * equivalent to a permissive setting.
   */
  @Test
  public void testValidationSuccessEquivalentPerm() {
    // Octal form with a leading zero; the expected message still reports 755, so the validator
    // reads the value by its meaning and reports it in three-digit form.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_datanode_data_dir_perm 0755 hdfs1 DATANODE"));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        checkValidations = ImmutableList.of(
            MessageWithArgs.of("message.impala.hdfsDnDataDirPerms.validationSuccess",
                HdfsParams.DFS_DATANODE_DATA_DIR_PERM.getDisplayName(), "755"));
        testServiceValidations(cmfEM, "impala1", PS, v,
            ValidationContext.Category.CONFIGURATION, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  /**
   * Tests that the validation skips check on secure clusters.
   */
  @Test
  public void testValidationNoCheckSecureMode() {
    // Turn on security.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig hadoop_security_authentication kerberos hdfs1"));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // All three expected lists stay empty, so the validator must emit nothing once hdfs1 uses
        // kerberos, despite the default permission that warns in testValidationFailure.
        testServiceValidations(cmfEM, "impala1", PS, v,
            ValidationContext.Category.CONFIGURATION, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }

  /**
   * Tests that the validation skips the check if short circuit reads are
   * disabled.
   */
  @Test
  public void testValidationNoCheckShortCircuitReadsDisabled() {
    // Turn off short circuit reads.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_client_read_shortcircuit false impala1"));
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Expects no message at all once impala1 turns off dfs_client_read_shortcircuit, even
        // though the default permission would otherwise warn.
        testServiceValidations(cmfEM, "impala1", PS, v,
            ValidationContext.Category.CONFIGURATION, errorValidations,
            warningValidations, checkValidations);
      }
    });
  }
}
