/*
 * Checks which warnings and errors the DataNode ports-and-security validator reports for
 * combinations of authentication mode, SSL, data transfer protection and DataNode ports. Each test
 * first calls setupTest to build a one-DataNode HDFS mock cluster for a given release, along with
 * a mocked ValidationContext that points at it. It then writes configs through mockConfigs and
 * checks the validator's output, either by counting results or through verifyValidation. The
 * service, role and context fields are shared state that setupTest must fill before mockConfigs or
 * verifyValidation runs.
 */
package com.wellerix.cmf.service.hdfs;

import static com.wellerix.cmf.version.CdhReleases.LATEST_CDH_RELEASE;
import static com.wellerix.cmf.version.CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE;
import static com.wellerix.enterprise.I18nKeyTestHelper.t;
import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.DataNodeRoleHandler.DataNodePortsAndSecurityValidator;
import com.wellerix.cmf.service.hdfs.HdfsParams.DfsDataTransferProtection;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.junit.Test;

/**
 * Tests the DataNodePortsAndSecurityValidator.
 */
public class DataNodePortsAndSecurityValidatorTest extends MockBaseTest {

  private static final Set<MessageWithArgs> EMPTY_SET = ImmutableSet.of();
  /**
   * Each of CONFIG_ERROR and CONFIG_WARNING holds a single message with no arguments, so a case
   * passes only if exactly that one message is expected.
   */
  private static final Set<MessageWithArgs> CONFIG_ERROR =
      ImmutableSet.of(MessageWithArgs.of(
          DataNodePortsAndSecurityValidator.I18nKeys.CONFIG_INVALID));
  private static final Set<MessageWithArgs> CONFIG_WARNING =
      ImmutableSet.of(
          MessageWithArgs.of(
              DataNodePortsAndSecurityValidator.I18nKeys.CONFIG_VALID_BUT_NOT_RECOMMENDED));
  private static final MessageWithArgs TX_PORT_ERROR = MessageWithArgs.of(
      DataNodePortsAndSecurityValidator.I18nKeys.TX_PORT_NOT_PRIVILEGED);
  private static final MessageWithArgs HTTP_PORT_ERROR = MessageWithArgs.of(
      DataNodePortsAndSecurityValidator.I18nKeys.HTTP_PORT_NOT_PRIVILEGED);
  private static final MessageWithArgs HTTPS_PORT_ERROR = MessageWithArgs.of(
      DataNodePortsAndSecurityValidator.I18nKeys.HTTPS_PORT_PRIVILEGED);

  ValidationContext validationContext;
  DbService service;
  DbRole role;

  /**
   * One validator instance serves every test; only the mocked context and the written configs
   * change between calls.
   */
  private final static DataNodePortsAndSecurityValidator validator =
      new DataNodePortsAndSecurityValidator();


  /**
   * Must run first in each test, because mockConfigs and verifyValidation read the service, role
   * and validationContext fields set here.
   */
  public void setupTest(Release version) {
    MockTestCluster cluster =
        MockTestCluster.builder(this)
          .cdhVersion(version)
          .services("HDFS")
          .roles("hdfs1", "host1", DN_RT)
          .build();
    service = cluster.getService("hdfs1");
    role = cluster.getRole("hdfs1", "host1", DN_RT);

    // Mock the validation context.
    validationContext = mock(ValidationContext.class);
    // The mocked context reports role scope together with this cluster's HDFS service and DataNode
    // role, so the validator sees that one DataNode.
    when(validationContext.getLevel()).thenReturn(ConfigScope.ROLE);
    when(validationContext.getService()).thenReturn(service);
    when(validationContext.getRole()).thenReturn(role);
  }

  /**
   * Test some combinations of deployment types. All nonsecure deployments,
   * secure deployments, privileged and nonprivileged ports and different client
   * protection settings need to be handled properly.
   */
  @Test
  public void testNonSecure52Plus() {
    setupTest(LATEST_CDH_RELEASE);
    // Non-secure cluster: no validation errors when running on any port.
    mockConfigs("simple", null, false, 20001l, 20002l);
    // Only the result count is checked here: simple authentication with SSL off and both ports
    // above 1023 must yield nothing.
    assertEquals(0, validator.validate(null, validationContext).size());
  }

   @Test
  public void testNonSecure51() {
    setupTest(OLDEST_SUPPORTED_CDH_RELEASE);
    // Non-secure cluster: no validation errors when running on any port.
    mockConfigs("simple", null, false, 20001l, 20002l);
    // Same expectation on the oldest supported release, where createConfigIfSupported may skip
    // params that release lacks.
    assertEquals(0, validator.validate(null, validationContext).size());
  }

  @Test
  public void testSecure52Plus() {
    setupTest(LATEST_CDH_RELEASE);
    // Secure cluster on unprivileged ports without SSL or data transfer
    // protection is an error.
    mockConfigs("kerberos", null, false, 20001l, 20002l);
    // Kerberos with transceiver port 20001, web port 20002, SSL off and no protection set must
    // give exactly CONFIG_ERROR and no warning.
    verifyValidation(EMPTY_SET, CONFIG_ERROR);

    // Privileged transceiver port: with SSL on an unprivileged HTTPS port only
    // a warning, with all ports privileged no problems.
    mockConfigs("kerberos", null, true, 1011l, 20002l);
    // With SSL on, 20002 is written to the HTTPS port rather than the web port, so this case is a
    // privileged transceiver with an unprivileged HTTPS port.
    verifyValidation(CONFIG_WARNING, EMPTY_SET);
    mockConfigs("kerberos", null, false, 1011l, 1012l);
    // mockConfigs writes only the port param that matches sslEnabled, so the HTTPS port keeps
    // 20002 from the previous call while SSL is now off.
    verifyValidation(EMPTY_SET, EMPTY_SET);

    // The following combinations are ok.
    mockConfigs("kerberos", DfsDataTransferProtection.AUTHENTICATION, true,
        20001l, 20002l);
    // Once set to AUTHENTICATION, protection stays for the rest of the test because mockConfigs
    // writes it only when non-null, so the cases without protection must come before this point.
    verifyValidation(EMPTY_SET, EMPTY_SET);

    // The following combinations are not ok.
    mockConfigs("kerberos", DfsDataTransferProtection.AUTHENTICATION, false,
        20001l, 20002l);
    verifyValidation(EMPTY_SET, CONFIG_ERROR);
    mockConfigs("kerberos", DfsDataTransferProtection.AUTHENTICATION, true,
        20001l, 1012l);
    // With protection set, mixing a privileged and an unprivileged port is an error in either
    // order.
    verifyValidation(EMPTY_SET, CONFIG_ERROR);
    mockConfigs("kerberos", DfsDataTransferProtection.AUTHENTICATION, true,
        1011l, 20002l);
    verifyValidation(EMPTY_SET, CONFIG_ERROR);
    mockConfigs("kerberos", DfsDataTransferProtection.AUTHENTICATION, false,
        1011l, 1012l);
    // All ports privileged but SSL off is an error once protection is set, unlike the same ports
    // without protection earlier.
    verifyValidation(EMPTY_SET, CONFIG_ERROR);
  }

  @Test
  public void testI18nKeys() {
    // Passes each of the validator's I18nKeys values to the helper imported from
    // I18nKeyTestHelper; there is no assertion here, so the test fails only if that call throws.
    for (I18nKey key : DataNodePortsAndSecurityValidator.I18nKeys.values()) {
      t(key);
    }
  }

  /**
   * Writes security settings on the service and port settings on the DataNode role. sslEnabled
   * must not be null, because the ternary unboxes it; it also decides whether webPort goes to the
   * HTTPS or the plain web port. Example: ("kerberos", null, true, 1011, 20002) sets transceiver
   * 1011 and HTTPS 20002.
   */
  private void mockConfigs(String secure,
      DfsDataTransferProtection protection, Boolean sslEnabled, Long txPort,
      Long webPort) {
    createConfigIfSupported(service, SecurityParams.SECURE_AUTHENTICATION,
        secure);
    createConfigIfSupported(service, HadoopSSLParams.CORE_HADOOP_SSL_ENABLED,
        sslEnabled);
    if (protection != null) {
      createConfigIfSupported(service, HdfsParams.DFS_DATA_TRANSFER_PROTECTION, protection);
    }
    createConfigIfSupported(role, HdfsParams.DATANODE_TRANSCEIVER_PORT, txPort);
    createConfigIfSupported(role,
        sslEnabled ? HdfsParams.DATANODE_HTTPS_PORT
            : HdfsParams.DATANODE_WEB_PORT,
        webPort);
  }

  /**
   * Older CDH versions may not have a config param. We only
   * want to create it if the version supports it.
   */
  private <T> void createConfigIfSupported(DbService service, ParamSpec<T> ps,
      T value) {
    // If the service's version does not support the param, the value is dropped without error,
    // which lets mockConfigs run unchanged across releases.
    if (ps.supportsVersion(service.getServiceVersion())) {
      createConfig(service, ps, value);
    }
  }

  /** Same as the above except for roles */
  private <T> void createConfigIfSupported(DbRole role, ParamSpec<T> ps,
      T value) {
    // The version check uses the role's owning service.
    if (ps.supportsVersion(role.getService().getServiceVersion())) {
      createConfig(role, ps, value);
    }
  }

  private void verifyValidation(Set<MessageWithArgs> expectedWarnings,
      Set<MessageWithArgs> expectedErrors) {
    // The first expected set passed along is always empty in these tests; only warnings and errors
    // vary per case.
    TestUtils.verifyValidations(validationContext, validator, shr, EMPTY_SET,
        expectedWarnings, expectedErrors);
  }
}
