/*
 * Checks the directory YarnCreateNodeLabelsRootDirCommand resolves for the node labels root. With
 * nothing configured it is /yarn/node-labels; otherwise the configured value comes back unchanged,
 * for both an hdfs URI and an s3a URI.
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

public class YarnCreateNodeLabelsRootDirCommandTest extends MockBaseTest {

  private YarnServiceHandler sh;
  private DbService yarn;

  /**
   * Each test gets a fresh CDH 7.2.3 cluster with a single ResourceManager, plus the YARN service
   * handler the command is built from.
   */
  @Before
  public void before() {
    MockTestCluster cluster = MockTestCluster.builder(this)
        .cdhVersion(CdhReleases.CDH7_2_3)
        .hostCount(1)
        .services("YARN")
        .roles("yarn1", "host1", MockTestCluster.RM_RT)
        .build();
    yarn = cluster.getService("yarn1");
    sh = (YarnServiceHandler) shr.get(yarn);
  }

  @Test
  public void testSimple() throws ParamParseException {
    YarnCreateNodeLabelsRootDirCommand command =
        new YarnCreateNodeLabelsRootDirCommand(sh, sdp);
    assertEquals("/yarn/node-labels", command.getDirectoryName(yarn));
  }

  @Test
  public void testHdfs() throws ParamParseException {
    // Setting YARN_NODE_LABELS_ROOT_DIR on the service replaces the default, and the full URI,
    // scheme included, is returned as given.
    String hdfsPath = "hdfs://path/to/folder";
    YarnCreateNodeLabelsRootDirCommand command =
        new YarnCreateNodeLabelsRootDirCommand(sh, sdp);
    createConfig(yarn, YarnParams.YARN_NODE_LABELS_ROOT_DIR, hdfsPath);
    assertEquals(hdfsPath, command.getDirectoryName(yarn));
  }

  @Test
  public void testS3a() throws ParamParseException {
    // An s3a bucket path passes through the same way, so the scheme is not limited to hdfs.
    String s3aPath = "s3a://bucket/path/to/folder";
    YarnCreateNodeLabelsRootDirCommand command =
        new YarnCreateNodeLabelsRootDirCommand(sh, sdp);
    createConfig(yarn, YarnParams.YARN_NODE_LABELS_ROOT_DIR, s3aPath);
    assertEquals(s3aPath, command.getDirectoryName(yarn));
  }
}
