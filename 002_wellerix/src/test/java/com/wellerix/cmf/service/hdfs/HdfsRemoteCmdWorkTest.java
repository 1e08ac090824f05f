/*
 * Tests how HdfsRemoteCmdWork fills in DistCp arguments from a replication summary and the
 * source's API version, and which export task it returns. A Mockito spy stubs the summary lookup
 * and the source version calls. populateCmdArgs then runs twice: once at the minimum API version
 * for RAISE_SNAPSHOT_DIFF_FAILURES and once just below it. Each result is checked field by field
 * and again as serialized JSON.
 */
package com.wellerix.cmf.service.hdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;

import com.wellerix.api.ApiFeature;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RemoteCmdWork;
import com.wellerix.cmf.service.hdfs.DistCpCommand.DistCpCommandArgs;
import com.wellerix.cmf.service.hdfs.DistCpCommand.DistCpCommandArgs.FileAttribute;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.Maps;

import java.util.Map;

import org.junit.Test;
import org.mockito.Mockito;

public class HdfsRemoteCmdWorkTest extends MockBaseTest {

  @Test
  public void testPopulateCmdArgs() {
    // A spy keeps the real populateCmdArgs while the lookups that need a context get stubbed;
    // doReturn is used so the real methods are not invoked during stubbing.
    HdfsRemoteCmdWork cmdWork = Mockito.spy(
        new HdfsRemoteCmdWork(Mockito.mock(DistCpCommandArgs.class)));

    Map<String, Object> summary = Maps.newHashMap();
    summary.put("changesToTarget", true);
    summary.put("preserveAcl", false);
    summary.put("preserveXattr", false);

    // The summary decides the outcome: changes on the target turn on ignoreSnapshotDiff, and false
    // ACL and xattr flags strip those symbols from preserve.
    Mockito.doReturn(summary)
        .when(cmdWork)
        .getSummaryFromBag(any(CmdWorkCtx.class));

    // Returning exactly the feature's minimum version keeps raiseSnapshotDiffFailures in the
    // result.
    Mockito.doReturn(ApiFeature.RAISE_SNAPSHOT_DIFF_FAILURES.getMinVersion())
        .when(cmdWork)
        .getSourceCmApiVersion(any(CmfEntityManager.class), Mockito.anyString());

    Mockito.doReturn("5.15.0-SNAPSHOT")
        .when(cmdWork)
        .getSourceCmVersion(any(CmfEntityManager.class), Mockito.anyString());

    DistCpCommandArgs args = createArgs();
    DistCpCommandArgs cmdArgs = (DistCpCommandArgs) cmdWork.populateCmdArgs(Mockito.mock(CmdWorkCtx.class), args);

    assertTrue("Ignore Snapshots Diff should be true since there are changes on target",
        cmdArgs.ignoreSnapshotDiff);
    assertTrue("Should not be preserving ACLs",
        cmdArgs.preserve.indexOf(FileAttribute.ACL.symbol()) < 0);
    assertTrue("Should not be preserving Xattrs",
        cmdArgs.preserve.indexOf(FileAttribute.XATTR.symbol()) < 0);
    // createArgs sets different source and target proxy users, so "sourceUser" here shows that the
    // source proxy user replaced the target one.
    assertEquals("Proxy user is not set to source proxy user", "sourceUser", cmdArgs.proxyUser);
    assertEquals(Boolean.valueOf(true), cmdArgs.raiseSnapshotDiffFailures);

    // Worked result of the first pass: preserve "rbugpax" from createArgs comes back as "rbugp",
    // with ignoreSnapshotDiff true and raiseSnapshotDiffFailures true. The properties appear in
    // alphabetical order, with the class name under @class.
    String expectedHdfsArgs = "{\"@class\":\"com.wellerix.cmf.service.hdfs.DistCpCommand$DistCpCommandArgs\","
        + "\"args\":[],\"atomic\":false,\"delete\":false,\"dryRun\":false,"
        + "\"ignoreFailures\":false,\"ignoreSnapshotDiff\":true,\"overwrite\":false,"
        + "\"preserve\":\"rbugp\",\"proxyUser\":\"sourceUser\",\"raiseSnapshotDiffFailures\":true,"
        + "\"rebase\":false,\"skipCrcCheck\":false,\"sourcePeer\":\"p1\",\"sourceProxyUser\":"
        + "\"sourceUser\",\"targetRoleIds\":[],\"update\":false}";
    String serializedArgs = RemoteCmdWork.serializeCmdArgsVersionSafe(cmdArgs);
    assertEquals(expectedHdfsArgs, serializedArgs);

    // Serialization and populateCmdArgs should still work for an older source CM API version.
    Mockito.doReturn(ApiFeature.RAISE_SNAPSHOT_DIFF_FAILURES.getMinVersion() - 1)
    .when(cmdWork)
    .getSourceCmApiVersion(any(CmfEntityManager.class), Mockito.anyString());

    // Test also that we preserve ACLs and Xattrs.
    summary.put("changesToTarget", false);
    summary.put("preserveAcl", true);
    summary.put("preserveXattr", true);

    Mockito.doReturn(summary)
        .when(cmdWork)
        .getSummaryFromBag(any(CmdWorkCtx.class));

    // A fresh createArgs keeps fields set by the first pass out of this one.
    cmdArgs = (DistCpCommandArgs) cmdWork.populateCmdArgs(Mockito.mock(CmdWorkCtx.class), createArgs());

    assertTrue("Ignore Snapshots Diff should be false since there are no changes on target",
        !cmdArgs.ignoreSnapshotDiff);
    assertTrue("Should be preserving ACLs",
        cmdArgs.preserve.indexOf(FileAttribute.ACL.symbol()) >= 0);
    assertTrue("Should be preserving Xattrs",
        cmdArgs.preserve.indexOf(FileAttribute.XATTR.symbol()) >= 0);
    // One version below the minimum, the true that createArgs set is cleared to null, and the
    // second expected JSON has no raiseSnapshotDiffFailures property at all.
    assertNull(cmdArgs.raiseSnapshotDiffFailures);
    // Second pass: preserve keeps all of "rbugpax", ignoreSnapshotDiff stays false, and the proxy
    // user is still the source one.
    expectedHdfsArgs = "{\"@class\":\"com.wellerix.cmf.service.hdfs.DistCpCommand$DistCpCommandArgs\","
        + "\"args\":[],\"atomic\":false,\"delete\":false,\"dryRun\":false,"
        + "\"ignoreFailures\":false,\"ignoreSnapshotDiff\":false,\"overwrite\":false,"
        + "\"preserve\":\"rbugpax\","
        + "\"proxyUser\":\"sourceUser\",\"rebase\":false,\"skipCrcCheck\":false,"
        + "\"sourcePeer\":\"p1\",\"sourceProxyUser\":\"sourceUser\",\"targetRoleIds\":[],"
        + "\"update\":false}";
    serializedArgs = RemoteCmdWork.serializeCmdArgsVersionSafe(cmdArgs);
    assertEquals(expectedHdfsArgs, serializedArgs);
  }

  private DistCpCommandArgs createArgs() {
    // Source and target proxy users differ so the chosen one can be checked
    DistCpCommandArgs args = new DistCpCommandArgs();
    args.sourcePeer = "p1";
    args.ignoreSnapshotDiff = false;
    // The full preserve string, so each pass shows which symbols populateCmdArgs removes.
    args.preserve ="rbugpax";
    args.sourceProxyUser = "sourceUser";
    args.proxyUser = "targetUser";
    // Set to true here so that the null in the second pass can only come from populateCmdArgs.
    args.raiseSnapshotDiffFailures = true;
    return args;
  }

  @Test
  public void testGetExportTask() {
    HdfsRemoteCmdWork cmdWork = new HdfsRemoteCmdWork(Mockito.mock(DistCpCommandArgs.class));
    // Every argument is an empty string, null or false; only the type of the returned task is
    // checked.
    RemoteCmdWork.ExportTask exportTask = cmdWork.getExportTask("", "", "", "", "", null, "", null,
        false);
    assertTrue("Hdfs Remote Cmd Work should have a export task of type CopyListingExportTask",
        exportTask instanceof HdfsRemoteCmdWork.CopyListingExportTask);
  }

}
