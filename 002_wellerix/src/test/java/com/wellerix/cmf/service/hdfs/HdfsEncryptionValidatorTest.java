/*
 * Tests HdfsEncryptionValidator on an HDFS service hdfs1 in a fresh cluster1.
 * testConfigurationValidations compares the validator's output for that service with the expected
 * error, warning and check message lists. The three list fields start empty, and each test
 * replaces them just before validating. Configs created within one test build on each other, so
 * later steps see earlier settings. cleanup wipes the database after every test.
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

public class HdfsEncryptionValidatorTest extends AbstractServiceTest {

  /**
   * One validator instance serves every validation call in the class.
   */
  private final Validator v = new HdfsEncryptionValidator();

  private List<MessageWithArgs> errorValidations;

  private List<MessageWithArgs> warningValidations;

  private List<MessageWithArgs> checkValidations;

  /**
   * Empty lists mean no messages of that kind are expected. A test overrides only the lists it
   * expects to be non-empty.
   */
  public HdfsEncryptionValidatorTest() {
    this.errorValidations = ImmutableList.of();
    this.warningValidations = ImmutableList.of();
    this.checkValidations = ImmutableList.of();
  }

  @Before
  public void setupCluster() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1"));
  }

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testNoEncryptionsOrSecurity() {

    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        testConfigurationValidations(cmfEM, "hdfs1", v, errorValidations, warningValidations, checkValidations);
      }
    });
  }

  /**
   * Configs are added cumulatively: kerberos alone, then kerberos with RPC privacy, then all three
   * with data transfer encryption. Each of the three stages expects only the encryptionCheck check
   * message and no warnings.
   */
  @Test
  public void testValidSetups() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig hadoop_security_authentication kerberos hdfs1"));
    testCheck();
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig hadoop_rpc_protection privacy hdfs1"));
    testCheck();
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_encrypt_data_transfer true hdfs1"));
    testCheck();
  }

  /**
   * Sets the expected check message inside the transaction, right before comparing, and leaves
   * errors and warnings empty.
   */
  private void testCheck() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        checkValidations = ImmutableList.of(MessageWithArgs.of("message.hdfsEncryptionValidator.encryptionCheck"));
        testConfigurationValidations(cmfEM, "hdfs1", v, errorValidations, warningValidations, checkValidations);
      }
    });
  }

  /**
   * The three steps are cumulative. First, data transfer encryption alone gives dfsNoRpcOrKrb.
   * Adding RPC privacy without kerberos gives both dfsNoRpcOrKrb and rpcNoKrb. Turning data
   * transfer encryption off, with privacy still set, leaves only rpcNoKrb. checkValidations stays
   * empty throughout.
   */
  @Test
  public void testInvalidSetups() {
    // Data transfer set without security toggled on
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_encrypt_data_transfer true hdfs1"));
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        warningValidations = ImmutableList.of(MessageWithArgs.of("message.hdfsEncryptionValidator.dfsNoRpcOrKrb"));
        testConfigurationValidations(cmfEM, "hdfs1", v, errorValidations, warningValidations, checkValidations);
      }
    });

    // security toggled on, but rpc without kerberos
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig hadoop_rpc_protection privacy hdfs1"));
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        warningValidations = ImmutableList.of(MessageWithArgs.of("message.hdfsEncryptionValidator.dfsNoRpcOrKrb"),
            MessageWithArgs.of("message.hdfsEncryptionValidator.rpcNoKrb"));
        testConfigurationValidations(cmfEM, "hdfs1", v, errorValidations, warningValidations, checkValidations);
      }
    });

    // security toggled on, no rpc
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig dfs_encrypt_data_transfer false hdfs1"));
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        warningValidations = ImmutableList.of(MessageWithArgs.of("message.hdfsEncryptionValidator.rpcNoKrb"));
        testConfigurationValidations(cmfEM, "hdfs1", v, errorValidations, warningValidations, checkValidations);
      }
    });
  }
}
