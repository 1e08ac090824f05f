/*
 * Checks that validating a new HBase cluster key against existing replication peers fails only
 * when the key clashes with a peer's key. Each case builds replication arguments holding just the
 * key, then passes the fixed peer list straight to processResult with a mocked context, so no
 * remote command runs. The cases expect a match to ignore letter case but otherwise be exact:
 * "some_Domain:999:/HBase-test" clashes with "some_domain:999:/hbase-test", while
 * "some_domain:999:/hbase" does not.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.api.dao.impl.replication.HBaseReplicationArgsBuilder;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class HBaseValidateClusterKeyRemoteCmdWorkTest {


  /**
   * Peers with unusual ids (negative, long numeric, spaces, commas, colons) and keys using single
   * hosts or comma-separated quorums; the clash cases match the fifth and eighth keys.
   */
  private static final List<HBaseListPeersRemoteCmdWork.HBasePeer> HBASE_PEERS = Lists.newArrayList(
      new HBaseListPeersRemoteCmdWork.HBasePeer("1", "a:1:/c"),
      new HBaseListPeersRemoteCmdWork.HBasePeer("-24", "a.b.com:2345:/h"),
      new HBaseListPeersRemoteCmdWork.HBasePeer("a", "zk4.vegas.example.com:5555:/h"),
      new HBaseListPeersRemoteCmdWork.HBasePeer("some id WITH space", "zk1.vegas.example.com:2181:/hbase"),
      new HBaseListPeersRemoteCmdWork.HBasePeer("id,with,comma", "zk1,zk2,zk3:21:/hbase-prod"),
      new HBaseListPeersRemoteCmdWork.HBasePeer("COLON:SEPARATED:ID", "zk4,zk5,zk6:11000:/hbase-test"),
      new HBaseListPeersRemoteCmdWork.HBasePeer("1234567890123456789", "a:2:/b/c/d"),
      new HBaseListPeersRemoteCmdWork.HBasePeer("id with number=42", "some_domain:999:/hbase-test"),
      new HBaseListPeersRemoteCmdWork.HBasePeer("5747 id with NUMBER", "domain1,domain2:1324:/hbase"),
      new HBaseListPeersRemoteCmdWork.HBasePeer("ID with, mi.X.eD:sePARators:/anything", "server1.cie.org:218:/hbase")
  );

  @Test
  public void testValidationSuccess1() {
    runAndVerifyTestCase("non.existing.cluster.key.com:999:/hbase-test", WorkOutputType.SUCCESS);
  }

  @Test
  public void testValidationSuccess2() {
    // Same host and port as the "some_domain" peer but a different path, so it must not count as a
    // clash.
    runAndVerifyTestCase("some_domain:999:/hbase", WorkOutputType.SUCCESS);
  }

  @Test
  public void testValidationSuccess3() {
    runAndVerifyTestCase("another_domain:5678:/hbase", WorkOutputType.SUCCESS);
  }

  @Test
  public void testClashingHBaseClusterKey1() {
    // Identical to the fifth peer's key, comma-separated quorum included.
    runAndVerifyTestCase("zk1,zk2,zk3:21:/hbase-prod", WorkOutputType.FAILURE);
  }

  @Test
  public void testClashingHBaseClusterKey2() {
    // Differs from the eighth peer's key only in letter case and is still expected to fail.
    runAndVerifyTestCase("some_Domain:999:/HBase-test", WorkOutputType.FAILURE);
  }

  private void runAndVerifyTestCase(String hbaseClusterKey, WorkOutputType expectedOutput) {
    HBaseReplicationCmdArgs cmdArgs =
        HBaseReplicationArgsBuilder
            .builder()
            .hbaseClusterKey(hbaseClusterKey)
            .toCmdArgs();
    HBaseValidateClusterKeyRemoteCmdWork cmdWork = new HBaseValidateClusterKeyRemoteCmdWork(cmdArgs);
    // The peer list stands in for the result of the remote list-peers call, so only the comparison
    // logic is exercised.
    WorkOutput output = cmdWork.processResult(MockUtil.mockCmdWorkCtx(), HBASE_PEERS);

    Assert.assertEquals(expectedOutput, output.getType());
  }
}
