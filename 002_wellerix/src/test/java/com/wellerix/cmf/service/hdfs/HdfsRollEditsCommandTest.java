/*
 * Exercises the HDFS "Roll edits" command's argument and precondition checks on a small cluster
 * built from CLI strings. Each test creates the command inside a transaction with makeCmd, passes
 * it to check, and compares its result message with the localized text for an expected key. The
 * last test only resolves every message key of the command.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class HdfsRollEditsCommandTest extends AbstractServiceTest {

  /**
   * Builds the cluster each test uses: two hosts, HDFS service hdfs1 with NameNode and
   * SecondaryNameNode on foo and a DataNode on bar, plus a NameNode data directory setting.
   */
  @Before
  public void createService() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createhost foo foo 1.1.1.1 /default",
        "createhost bar bar 2.2.2.2 /default",
        "createcluster cdh4 5",
        "createservice hdfs1 HDFS cdh4",
        "createrole nn1 hdfs1 foo NAMENODE",
        "createrole snn1 hdfs1 foo SECONDARYNAMENODE",
        "createrole dn1 hdfs1 bar DATANODE",
        "createconfig dfs_name_dir_list /data hdfs1 NAMENODE"
    ));
  }

  @After
  public void delete() {
    // Runs after every test so that the hosts, cluster and service made by createService are gone
    // before the next @Before creates them again under the same names.
    cleanDatabase();
  }

  /**
   * Fixes the service name to "hdfs1" and the command name to "Roll edits" and passes null in the
   * fourth position, so tests only choose the argument list.
   */
  private DbCommand makeCmd(final CmfEntityManager cmfEM,
                            final List<String> args) {
    return makeCmd(cmfEM, "hdfs1", "Roll edits", null, args);
  }

  @Test
  public void testCommandWrongArg() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // "a" matches no nameservice of hdfs1, so the expected INVALID_ARGUMENT text is filled
        // with the bad argument and the service name, in that order.
        DbCommand cmd = makeCmd(cmfEM, ImmutableList.of("a"));
        check(cmd, false, false);
        Assert.assertEquals(I18n.t(HdfsRollEditsCommand.I18nKeys.INVALID_ARGUMENT.getKey(), new String[]{"a", "hdfs1"}), cmd.getResultMessage());
      }
    });
  }

  @Test
  public void testStoppedNN() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        // With no argument the expected REQUIRE_RUNNING_NN text names the service, "hdfs1".
        DbCommand cmd = makeCmd(cmfEM, ImmutableList.<String>of());
        check(cmd, false, false);
        Assert.assertEquals(I18n.t(HdfsRollEditsCommand.I18nKeys.REQUIRE_RUNNING_NN.getKey(), new String[]{"hdfs1"}), cmd.getResultMessage());
      }
    });
  }

  @Test
  public void testStoppedNameservice() {
    // Adds a second NameNode on foo and assigns the NameNode role config group to nameservice ns1,
    // so "ns1" becomes a valid argument for this test only.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createrole nn2 hdfs1 foo NAMENODE",
        "createconfig dfs_federation_namenode_nameservice ns1 hdfs1 NAMENODE"
    ));
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      public void run(CmfEntityManager cmfEM) {
        DbCommand cmd = makeCmd(cmfEM, ImmutableList.of("ns1"));
        check(cmd, false, false);
        // When a nameservice is given, the same REQUIRE_RUNNING_NN key is expected but filled with
        // "ns1" instead of the service name.
        Assert.assertEquals(I18n.t(HdfsRollEditsCommand.I18nKeys.REQUIRE_RUNNING_NN.getKey(), new String[]{"ns1"}), cmd.getResultMessage());
      }
    });
  }

  @Test
  public void testHdfsFailoverI18nKeys() {
    // Passes every constant of the command's I18nKeys enum to the helper, so a newly added key is
    // covered without changing this test.
    for (I18nKey k : HdfsRollEditsCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }
}
