/*
 * Checks how HBaseReplicationCommand turns replication arguments into HBase shell payloads. Each
 * test builds arguments with the builder and runs constructWork against a mocked service provider
 * and service. The result is cast to SeqCmdWork, and each step's work is cast to
 * HBaseRemoteCmdWork to read its payload. Cases cover schedule creation (validate, add peer,
 * enable peer), enabling or disabling a peer, combined state and table updates, and the two inputs
 * expected to raise CmdNoopException.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.api.dao.impl.replication.HBaseReplicationArgsBuilder;
import com.wellerix.api.model.HBasePeerState;
import com.wellerix.api.model.HBaseTableArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;

import java.util.Collections;

import org.drools.core.util.StringUtils;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.Mockito;

public class HBaseReplicationCommandTest {

  /**
   * Shared table arguments; the expected payloads refer to them by the names t1, t2 and t3.
   */
  private static final HBaseTableArgs TABLE_1 = new HBaseTableArgs("t1", false);
  private static final HBaseTableArgs TABLE_2 = new HBaseTableArgs("t2", false);
  private static final HBaseTableArgs TABLE_3 = new HBaseTableArgs("t3", false);

  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  @Test
  public void testConstructWorkForScheduleCreationEnabled() {
    // arrange
    HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder()
        .replicationOperations(HBaseReplicationCmdArgs.HBaseReplicationOperation.CREATE_SCHEDULE)
        .hbasePeerId("12345678901234567890")
        .hbaseClusterKey("zk4,zk5,zk6:11000:/hbase-test")
        .tables(TABLE_1, TABLE_2)
        .peerState(HBasePeerState.ENABLED)
        .toCmdArgs();

    // act
    CmdWork cmdWork = runConstructWork(cmdArgs);

    // verify
    // assert for validate work
    Assert.assertEquals(HBaseValidateClusterKeyRemoteCmdWork.class, getWorkAtIndex(cmdWork, 0).getClass());

    // assert for create_schedule work
    String expectedHBasePayload = "add_peer '12345678901234567890', CLUSTER_KEY => "
        + "\"zk4,zk5,zk6:11000:/hbase-test\", STATE => \"DISABLED\", TABLE_CFS => { "
        + "\"t1\" => [], \"t2\" => [] };\n"
        + "enable_table_replication 't1';\n"
        + "enable_table_replication 't2';";
    // Even though ENABLED is requested, add_peer uses STATE "DISABLED" and table replication is
    // enabled first. The peer is enabled only by the separate third step. Statements are joined by
    // ";\n", and the last one has no trailing newline.
    Assert.assertEquals(expectedHBasePayload, getHBasePayload(cmdWork, 1));

    // assert for enable peer work
    Assert.assertEquals("enable_peer '12345678901234567890';", getHBasePayload(cmdWork, 2));
  }

  /**
   * The peer id is quoted as-is inside single quotes, with its commas, dots, colons, slashes and
   * spaces unchanged.
   */
  @Test
  public void testConstructWorkForEnablePeer() {
    // arrange
    HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder()
        .replicationOperations(HBaseReplicationCmdArgs.HBaseReplicationOperation.UPDATE_PEER_STATE)
        .hbasePeerId("ID with, mi.X.eD:sePARators:/anything")
        .peerState(HBasePeerState.ENABLED)
        .toCmdArgs();

    // act
    CmdWork actualCmdWork = runConstructWork(cmdArgs);

    // verify
    Assert.assertEquals("enable_peer 'ID with, mi.X.eD:sePARators:/anything';", getHBasePayload(actualCmdWork));
  }

  @Test
  public void testConstructWorkForDisablePeer() {
    // arrange
    HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder()
        .replicationOperations(HBaseReplicationCmdArgs.HBaseReplicationOperation.UPDATE_PEER_STATE)
        .hbasePeerId("ID with number=42")
        .peerState(HBasePeerState.DISABLED)
        .toCmdArgs();

    // act
    CmdWork actualCmdWork = runConstructWork(cmdArgs);

    // verify
    Assert.assertEquals("disable_peer 'ID with number=42';", getHBasePayload(actualCmdWork));
  }

  /**
   * Asking for a state update with a null state is expected to produce no work, signalled by
   * CmdNoopException.
   */
  @Test
  public void testConstructWorkForPeerStateNull() {
    // arrange
    expectedException.expect(CmdNoopException.class);
    HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder()
        .replicationOperations(HBaseReplicationCmdArgs.HBaseReplicationOperation.UPDATE_PEER_STATE)
        .peerState(null)
        .toCmdArgs();

    // act
    runConstructWork(cmdArgs);
  }

  /**
   * An empty operation list is also expected to raise CmdNoopException instead of returning an
   * empty sequence.
   */
  @Test
  public void testConstructWorkForNoop() {
    // arrange
    expectedException.expect(CmdNoopException.class);
    HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder()
        .replicationOperations(Collections.emptyList())
        .toCmdArgs();

    // act
    runConstructWork(cmdArgs);
  }

  /**
   * With both operations, the state step comes first (index 0) and the table step second (index
   * 1).
   */
  @Test
  public void testConstructWorkForMultipleOperations1() {
    // arrange
    HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder()
        .replicationOperations(HBaseReplicationCmdArgs.HBaseReplicationOperation.UPDATE_PEER_STATE,
            HBaseReplicationCmdArgs.HBaseReplicationOperation.UPDATE_PEER_TABLES)
        .hbasePeerId("peer_id_213421")
        .peerState(HBasePeerState.DISABLED)
        .tableNamesToDisable(TABLE_2.getTableName())
        .tables(TABLE_1, TABLE_3)
        .toCmdArgs();

    // act
    CmdWork actualCmdWork = runConstructWork(cmdArgs);

    // verify
    Assert.assertEquals("disable_peer 'peer_id_213421';", getHBasePayload(actualCmdWork, 0));
    // set_peer_tableCFs lists only the tables given to tables(...), here t1 and t3. Names given to
    // tableNamesToDisable appear only as disable_table_replication statements after it.
    Assert.assertEquals(
        "set_peer_tableCFs 'peer_id_213421', { \"t1\" => [], \"t3\" => [] };\n"
        + "disable_table_replication 't2';",
        getHBasePayload(actualCmdWork, 1));
  }

  /**
   * The peer id is ten copies of a 51-character segment, 510 characters in all, and must come
   * through untruncated in both payloads.
   */
  @Test
  public void testConstructWorkForMultipleOperations2() {
    // arrange
    final String longHBasePeerId = StringUtils.repeat("schedule_name_123e4567_e89b_12d3_a456_556642440000_", 10);
    HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder()
        .replicationOperations(HBaseReplicationCmdArgs.HBaseReplicationOperation.UPDATE_PEER_STATE,
            HBaseReplicationCmdArgs.HBaseReplicationOperation.UPDATE_PEER_TABLES)
        .hbasePeerId(longHBasePeerId)
        .peerState(HBasePeerState.ENABLED)
        .tableNamesToDisable(TABLE_1.getTableName(), TABLE_2.getTableName(), TABLE_3.getTableName())
        .tables(Collections.emptyList())
        .toCmdArgs();

    // act
    CmdWork actualCmdWork = runConstructWork(cmdArgs);

    // verify
    Assert.assertEquals("enable_peer '" + longHBasePeerId + "';", getHBasePayload(actualCmdWork, 0));
    // An empty table list renders as "{  }" with two spaces, and each of the three disabled tables
    // gets its own statement in the order given.
    Assert.assertEquals("set_peer_tableCFs '" + longHBasePeerId + "', {  };\n" +
        "disable_table_replication 't1';\n" +
        "disable_table_replication 't2';\n" +
        "disable_table_replication 't3';",
        getHBasePayload(actualCmdWork, 1));
  }

  /**
   * Fresh, unstubbed mocks on each call, so constructWork's output depends only on cmdArgs.
   */
  private CmdWork runConstructWork(HBaseReplicationCmdArgs cmdArgs) {
    final ServiceDataProvider sdp = Mockito.mock(ServiceDataProvider.class);
    final HBaseReplicationCommand command = new HBaseReplicationCommand(sdp);
    final DbService target = Mockito.mock(DbService.class);
    return command.constructWork(target, cmdArgs);
  }

  /**
   * Single-operation shortcut; even one operation is expected to be wrapped in a SeqCmdWork, since
   * this reads step 0 of one.
   */
  private String getHBasePayload(CmdWork cmdWork) {
    return getHBasePayload(cmdWork, 0);
  }

  private String getHBasePayload(CmdWork cmdWork, int index) {
    final HBaseRemoteCmdWork hbaseRemoteCmdWork = (HBaseRemoteCmdWork) getWorkAtIndex(cmdWork, index);
    return hbaseRemoteCmdWork.getHbasePayload();
  }

  /**
   * If the top-level work is not a SeqCmdWork, the cast throws ClassCastException. An index past
   * the last step throws IndexOutOfBoundsException.
   */
  private CmdWork getWorkAtIndex(CmdWork cmdWork, int index) {
    SeqCmdWork seqCmdWork = (SeqCmdWork) cmdWork;
    return (seqCmdWork.getSteps().get(index)).getWork();
  }

}
