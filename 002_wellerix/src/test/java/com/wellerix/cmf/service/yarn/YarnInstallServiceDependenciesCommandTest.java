/*
 * Checks the YARN command that uploads service dependencies. The command must be absent on CDH
 * 6.3.0, and its availability must flip to a dfsNotRunning message once the NameNode is stubbed
 * STOPPED. getDirectoryName turns the configured tarball path into a directory: it substitutes
 * ${cdhVersion} with the service's release version and drops the final file name. Each test builds
 * its own mock cluster and passes it along explicitly, so no cluster state is shared between
 * tests.
 */
package com.wellerix.cmf.service.yarn;

import static com.wellerix.cmf.service.yarn.YarnParams.YARN_SERVICES_FRAMEWORK_PATH;
import static com.wellerix.cmf.service.yarn.YarnServiceHandler.UPLOAD_SERVICES_JARS_SINCE;
import static com.wellerix.server.cmf.MockTestCluster.DN_RT;
import static com.wellerix.server.cmf.MockTestCluster.JHS_RT;
import static com.wellerix.server.cmf.MockTestCluster.NM_RT;
import static com.wellerix.server.cmf.MockTestCluster.NN_RT;
import static com.wellerix.server.cmf.MockTestCluster.RM_RT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Assume;
import org.junit.Test;

public class YarnInstallServiceDependenciesCommandTest extends MockBaseTest {

  /**
   * Returns the cluster rather than storing it in a field, so the helper below needs it as an
   * extra parameter.
   */
  public MockTestCluster setupCluster(Release version) {
    return MockTestCluster.builder(this)
        .cdhVersion(version)
        .services("HDFS", "YARN")
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("yarn1", "host1", NM_RT, RM_RT, JHS_RT)
        .build();
  }

  @Test
  public void testNoCommandCdh63() {
    // If the threshold release is not supported, the test is skipped instead of failing.
    Assume.assumeTrue(CdhReleases.SUPPORTED.contains(UPLOAD_SERVICES_JARS_SINCE));
    // CDH 6.3.0 is a release where the command must not be registered, so the lookup by name must
    // return null.
    MockTestCluster cluster = setupCluster(CdhReleases.CDH6_3_0);
    // YarnInstallServiceDependencies command should NOT be present in CDH 6.3.0
    DbService yarn = cluster.getService("yarn1");
    assertNull(shr.get(yarn).getServiceCommand("YarnInstallServiceDependencies"));
  }

  @Test
  public void testIsAvailableUploadYarnServicesSince() {
    Assume.assumeTrue(CdhReleases.SUPPORTED.contains(UPLOAD_SERVICES_JARS_SINCE));
    MockTestCluster cluster = setupCluster(UPLOAD_SERVICES_JARS_SINCE);
    // Test isAvailable works properly from UPLOAD_SERVICES_JARS_SINCE.
    setupAndVerifyIsAvailable(
        null,
        MessageWithArgs.of("message.command.service.dirCommand.dfsNotRunning",
            cluster.getService("yarn1").getDisplayName()), cluster);
  }

  /**
   * Runs two checks in order: null while HDFS is running, then the expected message after the
   * NameNode's configured status is stubbed STOPPED. That stub stays in place for the rest of the
   * test.
   */
  private void setupAndVerifyIsAvailable(
      MessageWithArgs expectedResultRunning,
      MessageWithArgs expectedResultStopped,
      MockTestCluster cluster) {
    DbService yarn = cluster.getService("yarn1");
    // The cast throws if another command class is registered under this name.
    YarnInstallServiceDependenciesCommand command = (YarnInstallServiceDependenciesCommand) shr.get(yarn).
        getServiceCommand("YarnInstallServiceDependencies");
    assertEquals(expectedResultRunning,
        command.checkAvailability(yarn));

    // Now stop HDFS, and try again.
    DbRole nn = cluster.getRole("hdfs1-host1-NAMENODE");
    // This stubbing needs the cluster's role to be a Mockito mock or spy; otherwise when fails.
    when(nn.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    assertEquals(expectedResultStopped,
        command.checkAvailability(yarn));
  }

  @Test
  public void testGetDirectoryNameWithVersion() {
    MockTestCluster cluster = setupCluster(UPLOAD_SERVICES_JARS_SINCE);
    DbService yarn = cluster.getService("yarn1");
    // The expected directory is built from the same release object used to create the cluster, so
    // the test does not depend on a literal version string.
    String expectedVersion = UPLOAD_SERVICES_JARS_SINCE.getVersion().toString();
    // With no override, the default tarball path resolves to
    // /user/yarn/services/service-framework/ followed by the version.
    assertEquals("/user/yarn/services/service-framework/" + expectedVersion, YarnInstallServiceDependenciesCommand.getDirectoryName(yarn, sdp));
    // For example, /dummy/${cdhVersion}/path/service-dep.tar.gz becomes /dummy/<version>/path. The
    // placeholder is replaced and the service-dep.tar.gz segment is removed.
    createConfig(yarn, YARN_SERVICES_FRAMEWORK_PATH,"/dummy/${cdhVersion}/path/service-dep.tar.gz");
    assertEquals("/dummy/" + expectedVersion + "/path", YarnInstallServiceDependenciesCommand.getDirectoryName(yarn, sdp));
  }

  @Test
  public void testGetDirectoryNameWithoutVersion() {
    MockTestCluster cluster = setupCluster(UPLOAD_SERVICES_JARS_SINCE);
    DbService yarn = cluster.getService("yarn1");
    createConfig(yarn, YARN_SERVICES_FRAMEWORK_PATH,"/dummy/path/service-dep.tar.gz");
    // Without a placeholder nothing is substituted, and only the last segment is cut:
    // /dummy/path/service-dep.tar.gz gives /dummy/path.
    assertEquals("/dummy/path", YarnInstallServiceDependenciesCommand.getDirectoryName(yarn, sdp));
  }


}
