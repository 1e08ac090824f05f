/*
 * Checks the YARN command that installs MapReduce framework jars, plus two static path helpers it
 * exposes. Cluster tests first call setupCluster, which builds a one-host HDFS and YARN mock
 * cluster. They then look up the command by name, expecting it absent on an older release, and run
 * checkAvailability before and after the NameNode is stubbed as STOPPED. getScheme and
 * isMrFrameworkInCloudPath are pure string checks, so those tests never touch the cluster field.
 * The guarded tests are skipped, not failed, when UPLOAD_MR2_JARS_SINCE is not a supported
 * release.
 */
package com.wellerix.cmf.service.yarn;

import static com.wellerix.cmf.service.yarn.YarnInstallMrFrameworkJarsCommand.getScheme;
import static com.wellerix.cmf.service.yarn.YarnInstallMrFrameworkJarsCommand.isMrFrameworkInCloudPath;
import static com.wellerix.cmf.service.yarn.YarnServiceHandler.UPLOAD_MR2_JARS_SINCE;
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

public class YarnInstallMrFrameworkJarsCommandTest extends MockBaseTest {

  /**
   * Stays null until setupCluster runs, so any test that reads it must call setupCluster first.
   */
  private MockTestCluster cluster;

  public void setupCluster(Release version) {
    // All roles sit on host1. The later lookup of hdfs1-host1-NAMENODE depends on the service name
    // hdfs1 and host host1 chosen here, so renaming either breaks setupAndVerifyIsAvailable.
    cluster = MockTestCluster.builder(this)
        .cdhVersion(version)
        .services("HDFS", "YARN")
        .roles("hdfs1", "host1", NN_RT, DN_RT)
        .roles("yarn1", "host1", NM_RT, RM_RT, JHS_RT)
        .build();
  }

  @Test
  public void testNoCommandCdh54() throws Exception {
    // If the threshold release is not in the supported set, Assume marks the test as skipped
    // instead of letting it fail.
    Assume.assumeTrue(CdhReleases.SUPPORTED.contains(UPLOAD_MR2_JARS_SINCE));
    // CDH 5.4.0 is used as a release where the command must not be registered, so
    // getServiceCommand is expected to return null for its name.
    setupCluster(CdhReleases.CDH5_4_0);
    // YarnInstallMrFrameworkJars command should NOT be present in CDH 5.4
    DbService yarn = cluster.getService("yarn1");
    assertNull(shr.get(yarn).getServiceCommand("YarnInstallMrFrameworkJars"));
  }

  @Test
  public void testIsAvailableUploadMr2JarsSince() throws Exception {
    Assume.assumeTrue(CdhReleases.SUPPORTED.contains(UPLOAD_MR2_JARS_SINCE));
    // Builds the cluster exactly at the threshold release, so the availability check is exercised
    // on the first version that has the command.
    setupCluster(UPLOAD_MR2_JARS_SINCE);
    // Test isAvailable works properly from UPLOAD_MR2_JARS_SINCE.
    setupAndVerifyIsAvailable(
        null,
        MessageWithArgs.of("message.command.service.dirCommand.dfsNotRunning",
            cluster.getService("yarn1").getDisplayName()));
  }

  @Test
  public void testGetScheme() {
    // The scheme is the part before "://". Placeholders such as {version} or ${cdhVersion}, a
    // trailing #fragment, a user@host authority or a doubled slash in the path do not change the
    // result.
    assertEquals("hdfs", getScheme("hdfs://node-1.cluster.example/user/lib/{version}-mr-framework.tar.gz#mr-framework"));
    assertEquals("s3a", getScheme("s3a://hivebucket//user/lib/{version}-mr-framework.tar.gz#mr-framework"));
    assertEquals("file", getScheme("file:///user/lib/{version}-mr-framework.tar.gz#mr-framework"));
    assertEquals("abfs", getScheme("abfs://test@node-1.cluster.example/user/lib/{version}-mr-framework.tar.gz#mr-framework"));
    assertEquals("abfss", getScheme("abfss://test@node-1.cluster.example/user/yarn/services/service-framework/${cdhVersion}/service-dep.tar.gz"));
    // A bare absolute path has no scheme, so the result is null rather than an empty string.
    assertEquals(null, getScheme("/user/yarn/services/service-framework/${cdhVersion}/service-dep.tar.gz"));
    // Null input yields null instead of throwing, so callers may pass an unset config value
    // straight in.
    assertEquals(null, getScheme(null));
  }

  @Test
  public void testIsMrCloudPath() {
    // The second argument is a filesystem URI. In the cases below, any path with an explicit
    // scheme (hdfs, file, s3a or abfs) yields true whatever that second argument is.
    assertEquals(true, isMrFrameworkInCloudPath("hdfs://node-1.cluster.example/user/lib/{version}-mr-framework.tar.gz#mr-framework", "hdfs://node-1.cluster.example"));
    assertEquals(true, isMrFrameworkInCloudPath("file:///user/lib/{version}-mr-framework.tar.gz#mr-framework", "hdfs://node-1.cluster.example"));
    assertEquals(false, isMrFrameworkInCloudPath("/user/lib/{version}-mr-framework.tar.gz#mr-framework", "hdfs://node-1.cluster.example"));

    assertEquals(true, isMrFrameworkInCloudPath("s3a://hivebucket/user/lib/{version}-mr-framework.tar.gz#mr-framework", "hdfs://node-1.cluster.example"));
    assertEquals(true, isMrFrameworkInCloudPath("abfs://test@node-1.cluster.example/user/lib/{version}-mr-framework.tar.gz#mr-framework", "hdfs://node-1.cluster.example"));

    assertEquals(true, isMrFrameworkInCloudPath("hdfs://node-1.cluster.example/user/lib/{version}-mr-framework.tar.gz#mr-framework", "file:///"));
    assertEquals(true, isMrFrameworkInCloudPath("file:///user/lib/{version}-mr-framework.tar.gz#mr-framework", "file:///"));

    assertEquals(true, isMrFrameworkInCloudPath("s3a://hivebucket/user/lib/{version}-mr-framework.tar.gz#mr-framework", "file:///"));
    assertEquals(true, isMrFrameworkInCloudPath("abfs://test@node-1.cluster.example/user/lib/{version}-mr-framework.tar.gz#mr-framework", "file:///"));
    assertEquals(false, isMrFrameworkInCloudPath("/user/lib/{version}-mr-framework.tar.gz#mr-framework", "file:///"));

    // Other Services
    assertEquals(true, isMrFrameworkInCloudPath("hdfs://node-1.cluster.example/user/yarn/services/service-framework/${cdhVersion}/service-dep.tar.gz", "s3a://hivebucket"));
    assertEquals(true, isMrFrameworkInCloudPath("file:///user/yarn/services/service-framework/${cdhVersion}/service-dep.tar.gz", "s3a://hivebucket"));
    assertEquals(true, isMrFrameworkInCloudPath("s3a://hivebucket/user/yarn/services/service-framework/${cdhVersion}/service-dep.tar.gz", "s3a://hivebucket"));
    assertEquals(true, isMrFrameworkInCloudPath("abfs://node-1.cluster.example/user/yarn/services/service-framework/${cdhVersion}/service-dep.tar.gz", "s3a://hivebucket"));
    // A scheme-less path paired with an s3a filesystem URI is the only scheme-less case here that
    // yields true.
    assertEquals(true, isMrFrameworkInCloudPath("/user/yarn/services/service-framework/${cdhVersion}/service-dep.tar.gz", "s3a://hivebucket"));
  }

  /**
   * The expected value for the running cluster is checked first, then the NameNode is stubbed
   * STOPPED. The stub lasts for the rest of the test, so the two checks cannot be swapped.
   */
  private void setupAndVerifyIsAvailable(
      MessageWithArgs expectedResultRunning,
      MessageWithArgs expectedResultStopped) {
    DbService yarn = cluster.getService("yarn1");
    // The cast throws ClassCastException if a different class is registered under this name. A
    // missing command would instead fail with a NullPointerException at checkAvailability.
    YarnInstallMrFrameworkJarsCommand ch = (YarnInstallMrFrameworkJarsCommand) shr.get(yarn).getServiceCommand("YarnInstallMrFrameworkJars");
    // A null result means the command is available; a message explains why it is not.
    assertEquals(expectedResultRunning,
        ch.checkAvailability(yarn));

    // Now stop HDFS, and try again.
    DbRole nn = cluster.getRole("hdfs1-host1-NAMENODE");
    // Mockito's when only works because the role from the mock cluster is a mock or spy. Stubbing
    // its configured status to STOPPED is what makes HDFS count as not running.
    when(nn.getConfiguredStatusEnum()).thenReturn(RoleState.STOPPED);
    assertEquals(expectedResultStopped,
        ch.checkAvailability(yarn));
  }

}
