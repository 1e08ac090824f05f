/*
 * Checks version-dependent behaviour of YarnServiceHandler on a one-host mock cluster running HDFS
 * and YARN roles. Each test first calls setupCluster with a release, then gets the handler for the
 * yarn1 service from the service handler registry. It then inspects one result: the steps run
 * before slave restarts, the decommission metadata, or the MapReduce shuffle SSL validator's
 * output. The cluster field is set only by setupCluster, so a test must call it before using
 * cluster.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DecommissionMetadata;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

public class YarnServiceHandlerTest extends MockBaseTest {
  private MockTestCluster cluster;

  public void setupCluster(Release version) {
    cluster = MockTestCluster.builder(this)
        .cdhVersion(version)
        .services("HDFS", "YARN")
        .roles("hdfs1", "host1",
            MockTestCluster.NN_RT,
            MockTestCluster.DN_RT)
        .roles("yarn1", "host1",
            MockTestCluster.NM_RT,
            MockTestCluster.RM_RT,
            MockTestCluster.JHS_RT)
        .build();
  }

  @Test
  public void testGetCommandsBeforeSlaveRestartsCDH55() throws Exception {
    setupCluster(CdhReleases.CDH5_5_0);

    DbService yarn = cluster.getService("yarn1");
    YarnServiceHandler sh = (YarnServiceHandler) sdp.getServiceHandlerRegistry().get(yarn);
    // Called with every yarn role, an empty list and an UpgradeRange of two empty strings; the
    // test requires at least one step, and the first must not be a service-level command.
    List<CmdStep> steps = sh.getCommandsBeforeSlaveRestarts(
        yarn,
        yarn.getRoles(),
        Collections.emptyList(),
        new UpgradeRange("", ""));
    Assert.assertFalse(steps.isEmpty());
    CmdStep cmdStep = steps.get(0);
    Assert.assertFalse(cmdStep.getWork() instanceof ExecSvcCmdWork);
  }

  @Test
  public void testGetCommandsBeforeSlaveRestartsWithMr2UploadNoUpgradeRange() throws Exception {
    // Assume skips the test, rather than failing it, when UPLOAD_MR2_JARS_SINCE is not in
    // CdhReleases.SUPPORTED.
    Assume.assumeTrue(CdhReleases.SUPPORTED.contains(YarnServiceHandler.UPLOAD_MR2_JARS_SINCE));

    setupCluster(YarnServiceHandler.UPLOAD_MR2_JARS_SINCE);

    DbService yarn = cluster.getService("yarn1");
    YarnServiceHandler sh = (YarnServiceHandler) sdp.getServiceHandlerRegistry().get(yarn);
    // Same check as above, but at the release where the MR2 jar upload begins and with a null
    // upgrade range, so the handler must accept null here without throwing.
    List<CmdStep> steps = sh.getCommandsBeforeSlaveRestarts(
        yarn,
        yarn.getRoles(),
        Collections.emptyList(), null);
    Assert.assertFalse(steps.isEmpty());
    CmdStep cmdStep = steps.get(0);
    Assert.assertFalse(cmdStep.getWork() instanceof ExecSvcCmdWork);
  }

  /**
   * Asserts that monitor decommission is supported by {@code release}.
   */
  private void testMonitorDecommissionSupported(Release release) {
    setupCluster(release);
    DbService yarn = cluster.getService("yarn1");
    YarnServiceHandler sh =
        (YarnServiceHandler) sdp.getServiceHandlerRegistry().get(yarn);

    // A non-null monitorCommandName marks monitor decommission as supported.
    DecommissionMetadata dm = sh.getDecommissionMetadata();
    Assert.assertNotNull(
        "Monitor Decommission should be supported for " + release.toString(),
        dm.monitorCommandName);
  }

  @Test public void testMonitorDecommissionSupported_5_10_3()
      throws Exception {
    testMonitorDecommissionSupported(CdhReleases.CDH5_10_3);
  }

  @Test public void testMonitorDecommissionSupported_5_11_2()
      throws Exception {
    testMonitorDecommissionSupported(CdhReleases.CDH5_11_2);
  }

  @Test public void testMonitorDecommissionSupported_5_12_0()
      throws Exception {
    testMonitorDecommissionSupported(CdhReleases.CDH5_12_0);
  }

  /**
   * Asserts that monitor decommission is not supported by {@code release}.
   */
  private void testMonitorDecommissionNotSupported(Release release)
      throws Exception {
    setupCluster(release);
    DbService yarn = cluster.getService("yarn1");
    YarnServiceHandler sh =
        (YarnServiceHandler) sdp.getServiceHandlerRegistry().get(yarn);

    DecommissionMetadata dm = sh.getDecommissionMetadata();
    Assert.assertNull("Monitor Decommission should not be supported",
        dm.monitorCommandName);
  }

  /**
   * Together with the supported cases, these pin the boundary in both the 5.10 and 5.11 lines:
   * 5.10.3 and 5.11.2 support it, while 5.10.2 and 5.11.1 do not.
   */
  @Test public void testMonitorDecommissionNotSupported_5_10_2()
      throws Exception {
    testMonitorDecommissionNotSupported(CdhReleases.CDH5_10_2);
  }

  @Test public void testMonitorDecommissionNotSupported_5_11_1()
      throws Exception {
    testMonitorDecommissionNotSupported(CdhReleases.CDH5_11_1);
  }

  /**
   * Test if shuffle SSL validation work well when core Hadoop SSL is off
   * but shuffle SSL is on.
   */
  @Test
  public void testMapreduceShuffleSSLEnabledCdh7_1_1() {
    setupCluster(CdhReleases.CDH7_1_1);
    DbService yarn = cluster.getService("yarn1");
    // Core Hadoop SSL is off while shuffle SSL is on, which is the combination the validator
    // rejects at this release.
    createConfig(yarn, HadoopSSLParams.CORE_HADOOP_SSL_ENABLED, false);
    createConfig(yarn, YarnParams.NM_MAPRED_SHUFFLE_SSL_ENABLED, true);
    YarnServiceHandler sh =
        (YarnServiceHandler) sdp.getServiceHandlerRegistry().get(yarn);

    Validator validator = sh.createMRShuffleSSLValidator();
    Collection<Validation> results = validator
        .validate(shr, ValidationContext.of(yarn));
    // Exactly one validation is expected, with the hadoopSSLError message key and the shuffle SSL
    // setting's localized display name as its only argument.
    Assert.assertEquals(1,  results.size());
    Validation validation = Iterables.getOnlyElement(results);
    MessageWithArgs expectedMsg = MessageWithArgs.of("message.mapredShuffleServiceValidator.hadoopSSLError",
        I18n.t("config.mapreduce.shuffle.ssl.enabled.display_name"));
    Assert.assertEquals(expectedMsg, validation.getMessageWithArgs());
  }


  /**
   * The same configuration at CdhReleases.CDH7_1_0 yields no validations, so in these tests the
   * check applies at 7.1.1 but not at 7.1.0.
   */
  @Test
  public void testMapreduceShuffleSSLEnabledCdh7_1_0() {
    setupCluster(CdhReleases.CDH7_1_0);
    DbService yarn = cluster.getService("yarn1");
    createConfig(yarn, HadoopSSLParams.CORE_HADOOP_SSL_ENABLED, false);
    createConfig(yarn, YarnParams.NM_MAPRED_SHUFFLE_SSL_ENABLED, true);
    YarnServiceHandler sh =
        (YarnServiceHandler) sdp.getServiceHandlerRegistry().get(yarn);

    Validator validator = sh.createMRShuffleSSLValidator();
    Collection<Validation> results = validator
        .validate(shr, ValidationContext.of(yarn));
    Assert.assertEquals(0,  results.size());
  }
}
