package com.wellerix.api.dao.impl.replication;

import com.wellerix.api.model.ApiHBaseReplicationArguments;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.HBasePeerState;
import com.wellerix.api.model.HBaseTableArgs;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.hbase.HBaseReplicationCmdArgs;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.OperationsManager;

import java.util.Collections;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mockito.Matchers;
import org.mockito.Mockito;

/**
 * Test class for replication arguments conversion functions of {@link HBaseReplicationHandler}.
 */
public class HBaseReplicationHandlerTest {

  private final static HBaseTableArgs TABLE_1 = new HBaseTableArgs("table1", true);

  private final static HBaseTableArgs TABLE_2 = new HBaseTableArgs("table2", false);

  private final static HBaseTableArgs TABLE_3 = new HBaseTableArgs("table3", true);

  @Rule
  public ExpectedException exception = ExpectedException.none();

  /********************** Schedule creation tests ************************************************************/

  /**
   * Tests a simple use case of converting an API model object with all the values set, to a {@link HBaseReplicationCmdArgs} object.
   */
  @Test
  public void testConversionsForCreation() {
    final ApiReplicationSchedule apiSchedule = HBaseReplicationArgsBuilder.builder()
        .peerState(HBasePeerState.ENABLED)
        .displayName("hbase_repl")
        .toApiArgs();
    // Null old arguments select the creation path.
    final HBaseReplicationCmdArgs oldCmdArgs = null;
    final HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder()
        .replicationOperations(HBaseReplicationCmdArgs.HBaseReplicationOperation.CREATE_SCHEDULE)
        .peerState(HBasePeerState.ENABLED)
        .toCmdArgs();
    checkConversionFunctions(apiSchedule, oldCmdArgs, cmdArgs);
  }

  /**
   * Tests if a {@link NullPointerException} is thrown when the HBase replication
   * arguments are not set on the API model object.
   */
  @Test
  public void testConversionsFailureForHBaseArgsNull() {
    exception.expect(NullPointerException.class);

    final ApiReplicationSchedule apiSchedule = HBaseReplicationArgsBuilder.newApiArgs();
    apiSchedule.setHbaseArguments(null);
    final HBaseReplicationCmdArgs oldCmdArgs = null;
    final HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.newCmdArgs();
    // No old arguments, so this runs the creation path, which requires hbase arguments.
    checkApiToSvcCmdArgs(apiSchedule, cmdArgs, oldCmdArgs); // should fail
  }

  /**
   * Tests if an {@link IllegalArgumentException} is thrown when the peer state
   * is set to null during schedule creation.
   */
  @Test
  public void testConversionsFailureForPeerStateNull() {
    exception.expect(IllegalArgumentException.class);

    // Creation with no peer state must be rejected.
    final ApiReplicationSchedule apiSchedule = HBaseReplicationArgsBuilder.builder().peerState(null).toApiArgs();
    final HBaseReplicationCmdArgs oldCmdArgs = null;
    final HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.newCmdArgs();
    checkApiToSvcCmdArgs(apiSchedule, cmdArgs, oldCmdArgs); // should fail
  }

  /**
   * Tests if an {@link IllegalArgumentException} is thrown when the peer state
   * is set to 'DISABLED' during schedule creation.
   */
  @Test
  public void testConversionsFailureForPeerStateDisabled() {
    exception.expect(IllegalArgumentException.class);

    // A new schedule may only start with the peer ENABLED.
    final ApiReplicationSchedule apiSchedule = HBaseReplicationArgsBuilder.builder()
        .peerState(HBasePeerState.DISABLED).toApiArgs();
    final HBaseReplicationCmdArgs oldCmdArgs = null;
    final HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.newCmdArgs();
    checkApiToSvcCmdArgs(apiSchedule, cmdArgs, oldCmdArgs); // should fail
  }

  /********************** Table list change tests (when tables were added or removed) *********/


  /**
   * Tests if an {@link IllegalArgumentException} is thrown when
   * the input table list has added tables compared to the old schedule.
   */
  @Test
  public void testConversionsFailureForAddedTables() {
    exception.expect(IllegalArgumentException.class);

    // old schedule has 2 tables, new schedule has 3 tables
    final HBaseTableArgs table1Modified = negateInitialSnapshot(TABLE_1);
    final HBaseTableArgs table2Modified = negateInitialSnapshot(TABLE_2);
    final HBaseTableArgs table3Modified = negateInitialSnapshot(TABLE_3);

    final ApiReplicationSchedule apiSchedule = HBaseReplicationArgsBuilder.builder()
        .peerState(HBasePeerState.ENABLED)
        .tables(table1Modified, table2Modified, table3Modified)
        .toApiArgs();
    final HBaseReplicationCmdArgs oldCmdArgs =  HBaseReplicationArgsBuilder.builder()
        .tables(TABLE_1, TABLE_2)
        .toCmdArgs();

    // The expected value is never reached because the conversion throws first.
    final HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder()
        .replicationOperations(HBaseReplicationCmdArgs.HBaseReplicationOperation.UPDATE_PEER_TABLES)
        .tables(table1Modified, table2Modified, table3Modified)
        .toCmdArgs();

    checkApiToSvcCmdArgs(apiSchedule, cmdArgs, oldCmdArgs); // should fail
  }

  /**
   * Tests if the tables removed from the input table list compared to the old schedule
   * are listed as tables to disable.
   */
  @Test
  public void testConversionsForRemovedTables() {
    // old schedule has 3 tables, new schedule has 2 tables
    final HBaseTableArgs table1Modified = negateInitialSnapshot(TABLE_1);
    final HBaseTableArgs table3Modified = negateInitialSnapshot(TABLE_3);

    final ApiReplicationSchedule apiSchedule = HBaseReplicationArgsBuilder.builder()
        .peerState(HBasePeerState.ENABLED)
        .tables(table1Modified, table3Modified)
        .toApiArgs();
    final HBaseReplicationCmdArgs oldCmdArgs =  HBaseReplicationArgsBuilder.builder()
        .tables(TABLE_1, TABLE_2, TABLE_3)
        .toCmdArgs();

    // table2 is missing from the new list, so it must appear in tableNamesToDisable.
    final HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder()
        .replicationOperations(HBaseReplicationCmdArgs.HBaseReplicationOperation.UPDATE_PEER_TABLES)
        .tables(table1Modified, table3Modified)
        .tableNamesToDisable(TABLE_2.getTableName())
        .toCmdArgs();

    checkApiToSvcCmdArgs(apiSchedule, cmdArgs, oldCmdArgs);
  }

  /********************** Schedule modification tests where changed properties must be detected ***********/

  /**
   * Tests if the 'schedule edit' conversion detects that the peer state property has changed.
   */
  @Test
  public void testConversionsForPeerStateEnabled() {
    final ApiReplicationSchedule apiSchedule = HBaseReplicationArgsBuilder.builder()
        .peerState(HBasePeerState.DISABLED)
        .toApiArgs();
    final HBaseReplicationCmdArgs oldCmdArgs =  HBaseReplicationArgsBuilder.builder()
        .peerState(HBasePeerState.ENABLED)
        .toCmdArgs();
    // Only the peer state differs from the old arguments, so exactly one UPDATE_PEER_STATE
    // operation is expected.
    final HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder()
        .replicationOperations(HBaseReplicationCmdArgs.HBaseReplicationOperation.UPDATE_PEER_STATE)
        .peerState(HBasePeerState.DISABLED)
        .toCmdArgs();
    checkConversionFunctions(apiSchedule, oldCmdArgs, cmdArgs);
  }

  /**
   * Tests if no changes are detected when the peer state property
   * was DISABLED both before and after the update.
   */
  @Test
  public void testConversionsNoop1() {
    final ApiReplicationSchedule apiSchedule = HBaseReplicationArgsBuilder.builder().peerState(HBasePeerState.DISABLED).toApiArgs(); // new value
    final HBaseReplicationCmdArgs oldCmdArgs =  HBaseReplicationArgsBuilder.builder().peerState(HBasePeerState.DISABLED).toCmdArgs(); // old value
    // An empty operation list is the expected result when nothing changed.
    final HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder().replicationOperations(Collections.emptyList()).peerState(HBasePeerState.DISABLED).toCmdArgs(); // expected value
    checkConversionFunctions(apiSchedule, oldCmdArgs, cmdArgs);
  }

  /**
   * Tests if no changes are detected when the peer state property
   * was ENABLED both before and after the update.
   */
  @Test
  public void testConversionsNoop2() {
    final ApiReplicationSchedule apiSchedule = HBaseReplicationArgsBuilder.builder().peerState(HBasePeerState.ENABLED).toApiArgs(); // new value
    final HBaseReplicationCmdArgs oldCmdArgs =  HBaseReplicationArgsBuilder.builder().peerState(HBasePeerState.ENABLED).toCmdArgs(); // old value
    final HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder().replicationOperations(Collections.emptyList()).peerState(HBasePeerState.ENABLED).toCmdArgs(); // expected value
    checkConversionFunctions(apiSchedule, oldCmdArgs, cmdArgs);
  }

  /**
   * Tests if no changes are detected when the peer state property
   * was ENABLED before and is not set (null) on the update.
   */
  @Test
  public void testConversionsNoop3() {
    // peer state was not set (null) on the api model, so the old ENABLED state is kept
    final ApiReplicationSchedule apiSchedule = HBaseReplicationArgsBuilder.builder().peerState(null).toApiArgs(); // new value
    final HBaseReplicationCmdArgs oldCmdArgs =  HBaseReplicationArgsBuilder.builder().peerState(HBasePeerState.ENABLED).toCmdArgs(); // old value
    final HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder().replicationOperations(Collections.emptyList()).peerState(HBasePeerState.ENABLED).toCmdArgs(); // expected value, no changes
    checkConversionFunctions(apiSchedule, oldCmdArgs, cmdArgs);
  }

  /**
   * Tests if no changes are detected when the peer state property
   * was DISABLED before and is not set (null) on the update.
   */
  @Test
  public void testConversionsNoop4() {
    // peer state was not set (null) on the api model, so the old DISABLED state is kept
    final ApiReplicationSchedule apiSchedule = HBaseReplicationArgsBuilder.builder().peerState(null).toApiArgs(); // new value
    final HBaseReplicationCmdArgs oldCmdArgs =  HBaseReplicationArgsBuilder.builder().peerState(HBasePeerState.DISABLED).toCmdArgs(); // old value
    final HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder().replicationOperations(Collections.emptyList()).peerState(HBasePeerState.DISABLED).toCmdArgs(); // expected value, no changes
    checkConversionFunctions(apiSchedule, oldCmdArgs, cmdArgs);
  }

  /**
   * Tests if no changes are detected for table lists with the same table names
   * that differ only in the initial snapshot flag.
   */
  @Test
  public void testConversionsNoop5() {
    // Table lists compare by name only; flipping initial snapshot flags alone must not produce an
    // operation.
    final HBaseTableArgs table1Modified = negateInitialSnapshot(TABLE_1);
    final HBaseTableArgs table3Modified = negateInitialSnapshot(TABLE_3);
    final ApiReplicationSchedule apiSchedule = HBaseReplicationArgsBuilder.builder().tables(table1Modified, table3Modified).toApiArgs();
    final HBaseReplicationCmdArgs oldCmdArgs =  HBaseReplicationArgsBuilder.builder().tables(TABLE_1, TABLE_3).toCmdArgs();
    final HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder().replicationOperations(Collections.emptyList()).tables(table1Modified, table3Modified).toCmdArgs();
    checkConversionFunctions(apiSchedule, oldCmdArgs, cmdArgs);
  }

  /**
   * Helper method to execute both conversion APIs and perform validation steps.
   *
   * @param apiSchedule   The schedule parameters in the API model format
   * @param oldCmdArgs    The schedule parameters in the Command Args format before the update is performed
   * @param cmdArgs       The schedule parameters in the Command Args format after the update is performed
   */
  private void checkConversionFunctions(final ApiReplicationSchedule apiSchedule, final
    HBaseReplicationCmdArgs oldCmdArgs, final HBaseReplicationCmdArgs cmdArgs) {
    // Order matters: checkApiToSvcCmdArgs sets the generated peer id on cmdArgs, which the later
    // round-trip checks rely on.
    checkApiToSvcCmdArgs(apiSchedule, cmdArgs, oldCmdArgs);

    // Create an expected schedule for comparison wherein the fields that should not change are copied over
    final ApiHBaseReplicationArguments apiHBaseArgs = apiSchedule.getHbaseArguments();
    // A null peer state on update means "unchanged", so the expected API view falls back to the
    // old state.
    HBasePeerState expectedPeerState = apiHBaseArgs.getPeerState();
    if (expectedPeerState == null) {
      expectedPeerState = oldCmdArgs.getPeerState();
    }

    // Only peer state and tables come from the inputs; every other field uses the builder
    // defaults, matching what cmdArgs was built with.
    final ApiReplicationSchedule expectedApiSchedule = HBaseReplicationArgsBuilder.builder()
      .peerState(expectedPeerState)
      .tables(apiHBaseArgs.getTables())
      .toApiArgs();
    // Reverse conversion must rebuild the API arguments from the command arguments alone.
    checkSvcCmdArgsToApi(expectedApiSchedule, cmdArgs);
    // Serializing and parsing back must yield an equal object, so every field has to survive JSON.
    checkJsonToSvcCmdArgs(cmdArgs);
  }

  /**
   * Verifies that the API model object is converted correctly to a {@link HBaseReplicationCmdArgs} object
   *
   * @param apiSchedule       The schedule parameters in the API model format
   * @param expectedCmdArgs   The expected schedule parameters in the Command Args format
   * @param oldCmdArgs        The schedule parameters in the Command Args format before the update is performed
   */
  private void checkApiToSvcCmdArgs(ApiReplicationSchedule apiSchedule, HBaseReplicationCmdArgs expectedCmdArgs,
                                    HBaseReplicationCmdArgs oldCmdArgs) {
    HBaseReplicationHandler replicationHandler = new HBaseReplicationHandler();
    DbService hbase = createHBaseService();
    final String oldCmdArgsStr = oldCmdArgs != null ? JsonUtil2.valueAsString(oldCmdArgs) : null;
    // A null old argument string means schedule creation; otherwise the handler computes an update
    // against the stored arguments.
    HBaseReplicationCmdArgs actualCmdArgs = (HBaseReplicationCmdArgs) replicationHandler.createCommandArguments(hbase, apiSchedule, oldCmdArgsStr, false);
    // On creation the handler must generate a peer id; on update it must keep the old one.
    if (oldCmdArgs == null) {
      Assert.assertNotNull(actualCmdArgs.getHbasePeerId());
    } else {
      Assert.assertEquals(oldCmdArgs.getHbasePeerId(), actualCmdArgs.getHbasePeerId());
    }
    // The generated peer id cannot be predicted, so it is copied onto the expected value before
    // the full equality check.
    expectedCmdArgs.setHbasePeerId(actualCmdArgs.getHbasePeerId());
    Assert.assertEquals(expectedCmdArgs, actualCmdArgs);
  }

  /**
   * Verifies that the schedule is converted correctly to a {@link ApiReplicationSchedule} object
   *
   * @param expectedApiSchedule    The expected schedule parameters in the API model format
   * @param cmdArgs         The schedule parameters in the Command Args format to convert
   */
  private void checkSvcCmdArgsToApi(ApiReplicationSchedule expectedApiSchedule, HBaseReplicationCmdArgs cmdArgs) {
    HBaseReplicationHandler replicationHandler = new HBaseReplicationHandler();
    DbService hbase = createHBaseService();
    // Starts from a default schedule so only fields the handler writes can differ from the
    // expected value.
    ApiReplicationSchedule actualApiSchedule = HBaseReplicationArgsBuilder.newApiArgs();
    replicationHandler.createReplicationArguments(hbase, cmdArgs, actualApiSchedule);
    Assert.assertEquals(expectedApiSchedule.getHbaseArguments(), actualApiSchedule.getHbaseArguments());
  }

  /**
   * Verifies that the schedule parameters in JSON format is converted correctly to
   * a {@link HBaseReplicationCmdArgs} object
   *
   * @param expectedCmdArgs   The expected schedule parameters in the Command Args format
   */
  private void checkJsonToSvcCmdArgs(HBaseReplicationCmdArgs expectedCmdArgs) {
    HBaseReplicationHandler replicationHandler = new HBaseReplicationHandler();
    SvcCmdArgs actualCmdArgs = replicationHandler.createCommandArguments(JsonUtil2.valueAsString(expectedCmdArgs), false);
    Assert.assertEquals(expectedCmdArgs, actualCmdArgs);
  }

  /**
   * Creates a HBase service with fixed values. The unit tests run against this service.
   *
   * @return a service object
   */
  private DbService createHBaseService() {
    // A real cluster and service, not mocks, so the handler sees a concrete service type and
    // release.
    final DbCluster cluster = new DbCluster("test-cluster", CdhReleases.CDH7_1_1);
    return new DbService(cluster, "test-hbase", "HBASE");
  }

  /**
   * Little helper method to create a new {@link HBaseTableArgs} object with the initial snapshot flag negated.
   *
   * @param curValue the table arguments to copy
   * @return new table arguments containing negated initial snapshot flag
   */
  private HBaseTableArgs negateInitialSnapshot(final HBaseTableArgs curValue) {
    return new HBaseTableArgs(curValue.getTableName(), !curValue.isInitialSnapshot());
  }

  /********************** Schedule delete test ***********/

  @Test
  public void testDeleteSchedule() {
    // The same JSON string feeds both the mocked stored schedule and the expected peer id, so they
    // cannot differ.
    final String oldCmdArgsStr = HBaseReplicationArgsBuilder.newCmdArgsJsonStr();
    final HBaseReplicationCmdArgs oldCmdArgs = HBaseReplicationCmdArgs.fromJson(oldCmdArgsStr);
    final DbCommandSchedule dbSchedule = Mockito.mock(DbCommandSchedule.class);
    Mockito.when(dbSchedule.getCommandArguments()).thenReturn(oldCmdArgsStr);
    final ApiReplicationSchedule scheduleNew = HBaseReplicationArgsBuilder.newApiArgs();

    final OperationsManager om = Mockito.mock(OperationsManager.class);
    final CmfEntityManager em = Mockito.mock(CmfEntityManager.class);
    final DbService dbService = Mockito.mock(DbService.class);

    final HBaseReplicationHandler replicationHandler = new HBaseReplicationHandler();
    replicationHandler.deleteSchedule(om, em, dbService, dbSchedule, scheduleNew);

    // Removal must reuse the stored peer id, not one taken from the new schedule.
    final HBaseReplicationCmdArgs cmdArgs = new HBaseReplicationCmdArgs(scheduleNew);
    cmdArgs.setHbasePeerId(oldCmdArgs.getHbasePeerId());

    // Exactly one remove command must be issued, with arguments equal to those built here.
    Mockito.verify(om, Mockito.times(1)).executeServiceCmd(
        Matchers.eq(em),
        Matchers.eq(dbService),
        Matchers.eq("hbase remove_peer remote command"),
        Matchers.eq(cmdArgs));
  }
}
