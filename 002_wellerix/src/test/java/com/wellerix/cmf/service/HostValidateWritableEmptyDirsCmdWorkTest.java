/*
 * Tests the factory methods of HostValidateWritableEmptyDirsCmdWork, both with explicit directory
 * lists and with directories read from a role's configuration. Each built work goes through
 * verifyCmdWork, which checks the host, user, group, clear flag and directory list, and checks the
 * description against a mocked context. Malformed paths must make construction throw
 * CmdWorkCreationException. Another test feeds a sequence of exit codes through a mocked
 * ProcWaitOutput and checks which message the output wrapper returns for each call.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.ProcWaitOutput;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.PathListParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for {@link HostValidateWritableEmptyDirsCmdWork}
 */
public class HostValidateWritableEmptyDirsCmdWorkTest extends MockBaseTest {
  private static final String USER = "user";
  private static final String GROUP = "group";
  /**
   * The subpath is joined to each directory with "/", so "/a/b" becomes "/a/b/sub", as the
   * expected lists below spell out.
   */
  private static final String SUBPATH = "sub";

  private static final String VALID_DIR = "/x/y";
  private static final String VALID_DIR_WITH_SUBPATH = VALID_DIR + "/" + SUBPATH;
  private static final List<String> VALID_DIRS = ImmutableList.of("/a/b", "/c");
  private static final List<String> VALID_DIRS_WITH_SUBPATH = ImmutableList
      .of("/a/b/" + SUBPATH, "/c/" + SUBPATH);
  /**
   * The list holds a relative path, a path with spaces and a path with punctuation characters, and
   * construction from this list is expected to fail.
   */
  private static final List<String> INVALID_DIRS = ImmutableList.of("rel/path",
      "/path with/ spaces", "/path/with/$?!");

  /**
   * A single-path spec, used with forConfiguredDir.
   */
  private static final PathParamSpec JN_EDIT_DIR_PS =
      HdfsParams.DFS_JOURNALNODE_EDITS_DIR;
  /**
   * A path-list spec, used with forConfiguredDirs.
   */
  private static final PathListParamSpec NN_NAME_DIRS_PS =
      HdfsParams.DFS_NAME_DIR_LIST;

  @Test
  public void testExplicitDirs() {
    MockTestCluster cluster = MockTestCluster.builder(this).build();
    DbHost host1 = cluster.getHost("host1");

    // Basic multiple dirs.
    HostValidateWritableEmptyDirsCmdWork work =
        HostValidateWritableEmptyDirsCmdWork.forExplicitDirs(host1, USER, GROUP,
            VALID_DIRS, null, true);
    // With a null subpath the directories come back unchanged, and the true clear flag is passed
    // through.
    verifyCmdWork(work, host1, USER, GROUP, true, VALID_DIRS);

    // Basic multiple dirs with optional subpath.
    work =
        HostValidateWritableEmptyDirsCmdWork.forExplicitDirs(host1, USER, GROUP,
            VALID_DIRS, SUBPATH, false);
    // Subpath "sub" turns ["/a/b", "/c"] into ["/a/b/sub", "/c/sub"], keeping input order, and the
    // false clear flag is passed through.
    verifyCmdWork(work, host1, USER, GROUP, false, VALID_DIRS_WITH_SUBPATH);
  }

  /**
   * Here user and group are not passed in; the work must read them from the HDFS service
   * configuration set below.
   */
  @Test
  public void testConfiguredDirs() {
    // Create the service with a role for each type of role under test.
    MockTestCluster cluster =
        MockTestCluster.builder(this).services("HDFS")
            .roles("hdfs1", "host1", MockTestCluster.NN_RT,
                MockTestCluster.JN_RT).build();
    DbService hdfs1 = cluster.getService("hdfs1");
    DbRole nn = cluster.getRole("hdfs1-host1-namenode");
    DbRole jn = cluster.getRole("hdfs1-host1-journalnode");

    // Populate needed configs.
    createConfig(hdfs1, HdfsParams.HDFS_PROCESS_USER_NAME, USER);
    createConfig(hdfs1, HdfsParams.HDFS_PROCESS_GROUP_NAME, GROUP);
    createConfig(jn, JN_EDIT_DIR_PS, VALID_DIR);
    // The name node gets the list spec, so forConfiguredDirs below should return both entries.
    createConfig(nn, NN_NAME_DIRS_PS, VALID_DIRS);

    // The cast to HdfsServiceHandler exposes the journal node and name node role handlers, which
    // the configured-dir factories need.
    HdfsServiceHandler sh = (HdfsServiceHandler) shr.get(hdfs1);
    DbHost host1 = cluster.getHost("host1");

    // Edit dir from journal node.
    HostValidateWritableEmptyDirsCmdWork work =
        HostValidateWritableEmptyDirsCmdWork.forConfiguredDir(host1, jn,
            sh.getJournalNodeRoleHandler(), JN_EDIT_DIR_PS, null, true);
    // A single configured directory is checked through the String overload, which wraps it in a
    // one-element list.
    verifyCmdWork(work, host1, USER, GROUP, true, VALID_DIR);

    // Edit dir from journal node with optional subpath.
    work =
        HostValidateWritableEmptyDirsCmdWork.forConfiguredDir(host1, jn,
            sh.getJournalNodeRoleHandler(), JN_EDIT_DIR_PS, SUBPATH, false);
    verifyCmdWork(work, host1, USER, GROUP, false, VALID_DIR_WITH_SUBPATH);

    // Name dirs from name node.
    work =
        HostValidateWritableEmptyDirsCmdWork.forConfiguredDirs(host1, nn,
            sh.getNameNodeRoleHandler(), NN_NAME_DIRS_PS, null, true);
    verifyCmdWork(work, host1, USER, GROUP, true, VALID_DIRS);

    // Name dirs from name node with optional subpath.
    work =
        HostValidateWritableEmptyDirsCmdWork.forConfiguredDirs(host1, nn,
            sh.getNameNodeRoleHandler(), NN_NAME_DIRS_PS, SUBPATH, false);
    verifyCmdWork(work, host1, USER, GROUP, false, VALID_DIRS_WITH_SUBPATH);
  }

  @Test
  public void testConstructionFailure() {
    MockTestCluster cluster = MockTestCluster.builder(this).build();
    DbHost host1 = cluster.getHost("host1");

    // Invalid directory, no subpath.
    try {
      HostValidateWritableEmptyDirsCmdWork.forExplicitDirs(host1, USER, GROUP,
          INVALID_DIRS, null, true);
      // Reached only if construction did not throw, which turns the missing exception into a test
      // failure.
      Assert.fail("No CmdWorkCreationException thrown for malformed directory path.");
    } catch (CmdWorkCreationException e) {
      // Expected.
    }

    // Invalid directory, with subpath.
    try {
      HostValidateWritableEmptyDirsCmdWork.forExplicitDirs(host1, USER, GROUP,
          INVALID_DIRS, SUBPATH, false);
      Assert.fail("No CmdWorkCreationException thrown for malformed directory path.");
    } catch (CmdWorkCreationException e) {
      // Expected.
    }
  }

  @Test
  public void testWrapOutput() {
    MockTestCluster cluster = MockTestCluster.builder(this).build();
    HostValidateWritableEmptyDirsCmdWork work =
        HostValidateWritableEmptyDirsCmdWork.forExplicitDirs(
            cluster.getHost("host1"), USER, GROUP, VALID_DIRS, null, true);

    // Make sure the work wraps the process output.
    ProcWaitOutput output = Mockito.mock(ProcWaitOutput.class);
    // The default message the wrapper should fall back to, with an arbitrary key and argument.
    MessageWithArgs procWaitMsg =
        MessageWithArgs.of("ProcWaitOutput", "arg1");
    Mockito.when(output.getMessage()).thenReturn(procWaitMsg);
    WorkOutput transformed = work.transformWorkOutput(output);
    Assert.assertTrue(transformed instanceof
        HostValidateWritableEmptyDirsCmdWork.ValidateWritableMsgWrapper);
    HostValidateWritableEmptyDirsCmdWork.ValidateWritableMsgWrapper wrapper =
        (HostValidateWritableEmptyDirsCmdWork.ValidateWritableMsgWrapper)
            transformed;

    // Assume multiple exit codes, each signaling a different problem. Verify
    // that the right message is returned based on the exit code.
    Mockito.when(output.inWait()).thenReturn(false);
    // Mockito returns these values on successive getExitCode calls and repeats the last one after
    // that, so the order of the getMessage assertions below matters.
    Mockito.when(output.getExitCode()).thenReturn(null, 1, 2, 3, 4);
    // The expected message argument, here "/a/b, /c".
    String dirStr =  Joiner.on(", ").join(VALID_DIRS);

    // The first two calls return the default message; the following ones
    // return deterministic messages based on the exit code.
    Assert.assertEquals(procWaitMsg, wrapper.getMessage());
    // Each getMessage call draws the next stubbed exit code, so moving or removing an assertion
    // shifts every later expectation.
    Assert.assertEquals(procWaitMsg, wrapper.getMessage());
    Assert.assertEquals(MessageWithArgs.of(
        HostValidateWritableEmptyDirsCmdWork.I18nKeys.NOT_A_DIR, dirStr),
        wrapper.getMessage());
    // Unlike the other two messages, the not-writable message also carries the user as a second
    // argument.
    Assert.assertEquals(MessageWithArgs.of(
        HostValidateWritableEmptyDirsCmdWork.I18nKeys.DIR_NOT_WRITABLE, dirStr, USER),
        wrapper.getMessage());
    Assert.assertEquals(MessageWithArgs.of(
        HostValidateWritableEmptyDirsCmdWork.I18nKeys.DIR_NOT_EMPTY, dirStr),
        wrapper.getMessage());
  }

  @Test
  public void testI18nKeys() {
    // Passes every I18nKeys constant to the shared helper, so a newly added key is checked
    // automatically.
    I18nKeyTestHelper.test(HostValidateWritableEmptyDirsCmdWork.I18nKeys.values());
  }

  /**
   * Verify that the work passed as a parameter matches the expected values.
   */
  private void verifyCmdWork(HostValidateWritableEmptyDirsCmdWork work,
      DbHost expectedHost, String expectedUser, String expectedGroup,
      boolean expectedClearExistingDirs, String expectedDir) {
    // Wrapping the one directory in a list lets the list overload's equality check apply
    // unchanged.
    verifyCmdWork(work, expectedHost, expectedUser, expectedGroup,
        expectedClearExistingDirs, ImmutableList.of(expectedDir));
  }

  private void verifyCmdWork(HostValidateWritableEmptyDirsCmdWork work,
                        DbHost expectedHost, String expectedUser,
                        String expectedGroup,
                        boolean expectedClearExistingDirs,
                        List<String> expectedDirs) {
    // The host is matched by id, not by object identity.
    Assert.assertEquals(expectedHost.getId(), work.getHostId());
    Assert.assertEquals(expectedUser, work.getUser());
    Assert.assertEquals(expectedGroup, work.getGroup());
    Assert.assertEquals(expectedClearExistingDirs, work.getClearExistingDirs());
    // List equality is order-sensitive, so the dirs must keep input order with the subpath
    // appended.
    Assert.assertEquals(expectedDirs, work.getDirs());

    // Verify description
    CmdWorkCtx ctx = Mockito.mock(CmdWorkCtx.class);
    // getDescription takes its entity manager from the context, so the mock returns the base
    // test's em.
    Mockito.when(ctx.getCmfEM()).thenReturn(em);
    MessageWithArgs expectedMsg =
        MessageWithArgs.of(HostValidateWritableEmptyDirsCmdWork.I18nKeys.DESCRIPTION,
            expectedHost.getDisplayName());
    // The description uses the DESCRIPTION key with the host's display name as its only argument.
    Assert.assertEquals(expectedMsg, work.getDescription(ctx));
  }
}
