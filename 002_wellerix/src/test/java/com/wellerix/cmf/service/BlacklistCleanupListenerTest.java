/*
 * Verifies that deleting roles prunes host names from the NameNode's decommission list. The test
 * builds two hosts and an HDFS service with a NameNode on foo and one DataNode on each host. It
 * then sets the list to foo and bar on the NameNode's role config group in one transaction. After
 * each DataNode is deleted, checkBlacklist reads the NameNode's config in a rolled-back
 * transaction and compares it with the expected newline-separated value.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the blacklist cleanup listener that removes deleted roles from blacklists.
 *
 */
public class BlacklistCleanupListenerTest extends AbstractBaseTest {
  private static final StringListParamSpec EXCLUDE_PS =
      HdfsParams.DFS_HOSTS_DECOMMISSION;

  @BeforeClass
  public static void setup() throws Exception {
    AbstractBaseTest.setup(false);
  }

  @Test
  public void testBlacklistCleanupListener() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cluster1 5",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn hdfs1 foo NAMENODE",
        "createrole dn1 hdfs1 foo DATANODE",
        "createrole dn2 hdfs1 bar DATANODE"));
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        om.beginConfigWork(cmfEM, "Set blacklist");
        om.setConfig(cmfEM, EXCLUDE_PS, ImmutableList.of("foo", "bar"),
            cmfEM.findServiceByName("hdfs1"), null,
            cmfEM.findRoleByName("nn").getRoleConfigGroup(), null, null);
      }
    });
    // The stored value joins the list with newlines, so ["foo", "bar"] reads back as "foo\nbar".
    checkBlacklist("foo\nbar");

    TestUtils.interpretCli(sdp, Lists.newArrayList("deleterole dn1"));
    // Deleting dn1 is expected to remove foo from the list even though nn still runs on foo.
    checkBlacklist("bar");

    TestUtils.interpretCli(sdp, Lists.newArrayList("deleterole dn2"));
    // Once the last listed name is gone, the config is expected to be absent rather than an empty
    // string.
    checkBlacklist(null);
  }

  /**
   * The parameter is final so the anonymous RunnableWithCmfEM can read it; null means the config
   * is expected to be missing.
   */
  private void checkBlacklist(final String hdfsBlacklist) {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole nn = cmfEM.findRoleByName("nn");
        DbConfig dnBlacklist = nn.getConfig(EXCLUDE_PS.getTemplateName());
        if (hdfsBlacklist == null) {
          assertNull(dnBlacklist);
        } else {
          assertEquals(hdfsBlacklist, dnBlacklist.getValue());
        }
      }
    });
  }
}
