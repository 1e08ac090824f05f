/*
 * Checks that the YARN FPGA validator requires each of four plugin settings on a NodeManager that
 * has FPGA, cgroups and the Linux container executor switched on. Every test starts from one CDH
 * 6.2.0 host holding NameNode, ResourceManager, NodeManager and JobHistory roles, and applies the
 * common switches. Four tests then set three of the four settings and expect exactly one error
 * naming the missing one. The last test sets all four and expects no results at all.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.wellerix.test.matchers.ValidationMatchers;

import java.util.Collection;

import org.hamcrest.core.Is;
import org.hamcrest.core.IsEqual;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class YarnFpgaValidatorTest extends MockBaseTest {

  /**
   * NodeManager role whose configs are written and which each validation targets.
   */
  private DbRole nm;
  /**
   * Kept only to rebuild the host name the validator puts in its messages.
   */
  private Long clusterId;

  @Before
  public void setupClusterWithRoles() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_2_0)
        .services("HDFS", "YARN")
        .hostCount(1)
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .roles("yarn1", "host1", MockTestCluster.RM_RT, MockTestCluster.NM_RT, MockTestCluster.JHS_RT)
        .build();
    clusterId = cluster.getCluster().getId();

    nm = cluster.getRole("yarn1", "host1", MockTestCluster.NM_RT);
  }

  @Test
  public void testInitializerScriptValidation() {
    YarnFpgaValidator validator = new YarnFpgaValidator();
    setupCommonConfig();
    // The initializer script is left unset, so it is the only required setting missing.
    createConfig(nm, YarnParams.NM_FPGA_PLUGIN_DEVICE_LIST, "acl0/238:0");
    // The trailing l makes 238 a long literal for this parameter.
    createConfig(nm, YarnParams.NM_FPGA_PLUGIN_MAJOR_DEVICE_NUMBER, 238l);
    createConfig(nm, YarnParams.NM_FPGA_PLUGIN_TOOL_PATH, "/tmp/aocl");

    Collection<Validation> results = validator.validate(shr,
        ValidationContext.of(nm));
    verifyValidationError(results,
        "message.yarn_fpga_validator.initializerScriptRequired",
        YarnParams.NM_FPGA_PLUGIN_INITIALIZER_SCRIPT);
  }

  @Test
  public void testMajorDeviceNumberValidation() {
    YarnFpgaValidator validator = new YarnFpgaValidator();
    setupCommonConfig();
    createConfig(nm, YarnParams.NM_FPGA_PLUGIN_DEVICE_LIST, "acl0/238:0");
    createConfig(nm, YarnParams.NM_FPGA_PLUGIN_INITIALIZER_SCRIPT, "/home/fpga/init.sh");
    createConfig(nm, YarnParams.NM_FPGA_PLUGIN_TOOL_PATH, "/tmp/aocl");

    Collection<Validation> results = validator.validate(shr,
        ValidationContext.of(nm));
    verifyValidationError(results,
        "message.yarn_fpga_validator.majorDeviceNumberRequired",
        YarnParams.NM_FPGA_PLUGIN_MAJOR_DEVICE_NUMBER);
  }

  @Test
  public void testDeviceListValidation() {
    YarnFpgaValidator validator = new YarnFpgaValidator();
    setupCommonConfig();
    createConfig(nm, YarnParams.NM_FPGA_PLUGIN_MAJOR_DEVICE_NUMBER, 238l);
    createConfig(nm, YarnParams.NM_FPGA_PLUGIN_INITIALIZER_SCRIPT, "/home/fpga/init.sh");
    createConfig(nm, YarnParams.NM_FPGA_PLUGIN_TOOL_PATH, "/tmp/aocl");

    Collection<Validation> results = validator.validate(shr,
        ValidationContext.of(nm));
    verifyValidationError(results,
        "message.yarn_fpga_validator.deviceListRequired",
        YarnParams.NM_FPGA_PLUGIN_DEVICE_LIST);
  }

  @Test
  public void testToolPathValidation() {
    YarnFpgaValidator validator = new YarnFpgaValidator();
    setupCommonConfig();
    createConfig(nm, YarnParams.NM_FPGA_PLUGIN_MAJOR_DEVICE_NUMBER, 238l);
    createConfig(nm, YarnParams.NM_FPGA_PLUGIN_INITIALIZER_SCRIPT, "/home/fpga/init.sh");
    createConfig(nm, YarnParams.NM_FPGA_PLUGIN_DEVICE_LIST, "acl0/238:0");

    Collection<Validation> results = validator.validate(shr,
        ValidationContext.of(nm));
    verifyValidationError(results,
        "message.yarn_fpga_validator.toolPathRequired",
        YarnParams.NM_FPGA_PLUGIN_TOOL_PATH);
  }

  @Test
  public void testValidationPasses() {
    YarnFpgaValidator validator = new YarnFpgaValidator();
    setupCommonConfig();
    createConfig(nm, YarnParams.NM_FPGA_PLUGIN_MAJOR_DEVICE_NUMBER, 238l);
    createConfig(nm, YarnParams.NM_FPGA_PLUGIN_INITIALIZER_SCRIPT, "/home/fpga/init.sh");
    createConfig(nm, YarnParams.NM_FPGA_PLUGIN_DEVICE_LIST, "acl0/238:0");
    createConfig(nm, YarnParams.NM_FPGA_PLUGIN_TOOL_PATH, "/tmp/aocl");

    Collection<Validation> results = validator.validate(shr,
        ValidationContext.of(nm));
    // A size of zero means no validation of any state is returned, not even an informational one.
    Assert.assertThat(results.size(), Is.is(IsEqual.equalTo(0)));
  }

  /**
   * Applied in every test so that the only difference between cases is which plugin setting is
   * absent.
   */
  private void setupCommonConfig() {
    createConfig(nm, YarnParams.NM_FPGA_ENABLED, true);
    createConfig(nm, YarnParams.YARN_ENABLE_CGROUPS, true);
    createConfig(nm, YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS, true);
  }

  /**
   * Requires exactly one result: an error with the given message id whose arguments, passed to
   * hasError in this order, are the failed host name, the count "1" and the display name of the
   * missing parameter.
   */
  private void verifyValidationError(Collection<Validation> results,
      String expectedMessageId, ParamSpec<?> paramSpec) {
    String hostNameFailed = getFailedFullHostname("host1");
    Assert.assertThat(results.size(), Is.is(IsEqual.equalTo(1)));

    Assert.assertThat(results, ValidationMatchers.hasError(expectedMessageId,
        hostNameFailed,
        "1",
        paramSpec.getDisplayName()));
  }

  private String getFailedFullHostname(String hostName) {
    // With cluster id 7 and host1 this yields mocktestcluster7-host1, which must equal the name
    // the mock cluster gave the host for the matcher to succeed.
    return "mocktestcluster" + clusterId + "-" + hostName;
  }
}
