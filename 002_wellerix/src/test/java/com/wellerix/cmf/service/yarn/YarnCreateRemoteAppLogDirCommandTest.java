/*
 * Checks the directory YarnCreateRemoteAppLogDirCommand resolves for remote application logs. By
 * default it is /tmp/logs; otherwise the configured NM_REMOTE_APP_LOG_DIR value is returned as
 * given, whether it is an hdfs or an s3a URI.
 */
package com.wellerix.cmf.service.yarn;

import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;

import org.junit.Before;
import org.junit.Test;

public class YarnCreateRemoteAppLogDirCommandTest extends MockBaseTest {

  private YarnServiceHandler sh;
  private DbService yarn;

  /**
   * Builds a new CDH 6.3.0 cluster with one NodeManager before each test, so config set by one
   * test does not reach another.
   */
  @Before
  public void before() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH6_3_0)
        .hostCount(1)
        .services("YARN")
        .roles("yarn1", "host1", MockTestCluster.NM_RT)
        .build();
    yarn = cluster.getService("yarn1");
    sh = (YarnServiceHandler)shr.get(yarn);
  }

  @Test
  public void testSimple() throws ParamParseException {
    YarnCreateRemoteAppLogDirCommand command =
        new YarnCreateRemoteAppLogDirCommand(sh, sdp);
    assertEquals("/tmp/logs", command.getDirectoryName(yarn));
  }

  @Test
  public void testHdfs() throws ParamParseException {
    // A service-level value for the remote app log dir overrides /tmp/logs and comes back with its
    // hdfs scheme intact.
    String hdfsPath = "hdfs://path/to/folder";
    YarnCreateRemoteAppLogDirCommand command =
        new YarnCreateRemoteAppLogDirCommand(sh, sdp);
    createConfig(yarn, YarnParams.NM_REMOTE_APP_LOG_DIR, hdfsPath);
    assertEquals(hdfsPath, command.getDirectoryName(yarn));
  }

  @Test
  public void testS3a() throws ParamParseException {
    // An s3a path is also returned unchanged.
    String s3aPath = "s3a://bucket/path/to/folder";
    YarnCreateRemoteAppLogDirCommand command =
        new YarnCreateRemoteAppLogDirCommand(sh, sdp);
    createConfig(yarn, YarnParams.NM_REMOTE_APP_LOG_DIR, s3aPath);
    assertEquals(s3aPath, command.getDirectoryName(yarn));
  }
}
