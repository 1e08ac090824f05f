package com.wellerix.cmf.service.hive;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.impl.ReplicationManagerDaoImpl;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.dao.impl.replication.ReplicationHandler;
import com.wellerix.api.model.ApiReplicationState;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.ResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbCommandSchedule;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ScheduleRepeatIntervalUnit;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests how Hive replication builds its steps and process arguments: incremental export, import
 * flags, cloud options and the Hive function kill switch.
 */
public class HiveReplicationCommandTest extends AbstractServiceTest {

	@Test
	public void testChangeInLastSuccessfulEventId() throws IOException {
		// clear the events
		evPub.getEvents().clear();

		runInTransaction(new RunnableWithCmfEM() {
			@Override
			public void run(CmfEntityManager cmfEM) {
				DbService hive1 = cmfEM.findServiceByName("hive1");

				HiveReplicationCmdArgs args = createArgsWithHdfsArgs(hive1, null);

				// The schedule is persisted with args serialized now, so the import step can
				// update its stored arguments when it finishes.
				DbCommandSchedule sch = new DbCommandSchedule("HiveReplicationCommand",
						JsonUtil2.valueAsString(args), "schedule1", null, null, hive1, null, null,
						Instant.now(), null, 1L, ScheduleRepeatIntervalUnit.DAY, true);
				// A fixed fire-after time keeps the persisted schedule independent of the current
				// clock.
				sch.setFireAfterTime(new Instant(150l));
				cmfEM.persistCommandSchedule(sch);

				// Setting the env safety valve to enable incr export support
				Map<String, String> env = Maps.newHashMap();
				env.put("USE_INCR_EXPORT_SUPPORT", "true");
				om.setConfig(cmfEM, HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE, env, hive1, null,
						null, null, null);

				DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
				cmd.setSchedule(sch);
				cmfEM.persistCommand(cmd);
				HiveReplicationCommand hiveReplicationCommand = new HiveReplicationCommand(sdp);
				ScmDAOFactory daoFactory = ScmDAOFactory.getSingleton();
				ReplicationManagerDaoImpl replicationManager = mock(ReplicationManagerDaoImpl.class);

				// Mocking the dao layer; to be able to mock the getReplicationState call.
				when(daoFactory.newReplicationManager()).thenReturn(replicationManager);
				ApiReplicationState replicationState = new ApiReplicationState(Boolean.valueOf(true));
				when(replicationManager.getReplicationState(anyString(), anyString(), eq(DataView.SUMMARY)))
						.thenReturn(replicationState);

				args.dryRun = false;
				args.overwrite = false;
				args.replicateData = true;
				// These fields change only the in-memory args after the schedule was serialized,
				// so the stored schedule still has no lastSuccessfulEventId until onFinish writes
				// one.
				args.lastSuccessfulEventId = Long.valueOf(100l);

				// Creating the sequence using the getSeqCmdWork method since we need
				// to verify the steps used for the incremental export.
				SeqCmdWork seq = hiveReplicationCommand.getSeqCmdWork(cmd, hive1, args);

				// Verify the steps.
				verifyClasses(seq.getSteps(), expectedHiveReplicationSteps(false, true, true));

				// Check if the lastSuccessfulEventId is set in the arguments passed.
				HiveReplicationWork importReplicationWork = spy(getImportStep(seq,
						args.dryRun || args.overwrite, args.replicateData, true));
				Assert.assertEquals(HiveCmdWork.Type.IMPORT, importReplicationWork.getHiveWorkType());
				Assert.assertEquals(new Long(100l), importReplicationWork.args.lastSuccessfulEventId);

				// The context is a spy so the real bag is kept while both steps' onFinish calls
				// run against it.
				CmdWorkCtx ctx = spy(CmdWorkCtx.of(cmd, sdp, cmfEM));
				Map exportSummary = ImmutableMap.<String, Object>builder()
						.put("lastSuccessfulEventId", 100l).build();

				// doReturn is used because the work is a spy: when() would call the real
				// getExportSummary while stubbing it.
				doReturn(exportSummary).when(importReplicationWork).getExportSummary(any(CmdWorkCtx.class));

				// Set mock of the WorkOutput output and set it to SUCCESS
				WorkOutput output = mock(WorkOutput.class);

				ResultFetcherWorkOutput op = mock(ResultFetcherWorkOutput.class);
				when(op.getType()).thenReturn(WorkOutputType.SUCCESS);
				// The output type must be SUCCESS, or onFinish does not record the event id from
				// the export summary.
				importReplicationWork.setOutput(op);
				// Before onFinish the stored schedule args carry no event id, because the value
				// set on args was never persisted.
				verifyLastSuccessfulEventId(cmfEM, null);
				importReplicationWork.onFinish(output, ctx);
				// The id 100 comes from the stubbed export summary, not from args, and is written
				// back into the schedule's command arguments.
				verifyLastSuccessfulEventId(cmfEM, 100l);

				// Step 0 is the incremental export step, given the step layout checked by
				// expectedHiveReplicationSteps(false, true, true) above.
				HiveReplicationWork incrExportWork = (HiveReplicationWork) spy(
						seq.getSteps().get(0).getWork());

				// Set mock of the WorkOutput output and set it to SUCCESS
				WorkOutput incrOutput = mock(WorkOutput.class);

				ResultFetcherWorkOutput incrOp = mock(ResultFetcherWorkOutput.class);
				when(incrOp.getType()).thenReturn(WorkOutputType.SUCCESS);
				incrExportWork.setOutput(incrOp);

				// Simulate the event of an incremental export step finish
				// The onFinish would set the bag with a key "incr-export-status" with
				// the output type SUCCESS as the value
				incrExportWork.onFinish(incrOutput, ctx);

				// The same ctx is shared with the import step, so the bag holds the export status
				// that later steps can read.
				Assert.assertEquals(WorkOutputType.SUCCESS.name(),
						ctx.getBag().get("incr-export-status"));
			}
		});
	}

	/**
	 * Adds the HDFS copy arguments that replicateData runs rely on, with a fixed target path and
	 * "mr1" as the MapReduce service.
	 */
	private HiveReplicationCmdArgs createArgsWithHdfsArgs(DbService hive1, String peerName) {
		HiveReplicationCmdArgs args = createArgs(hive1, peerName);
		args.hdfsArguments = new DistCpCommand.DistCpCommandArgs();
		args.hdfsArguments.destinationPath = "/target";
		args.hdfsArguments.mapreduceServiceName = "mr1";
		return args;
	}

	/**
	 * Reads the arguments back from the only "HiveReplicationCommand" schedule. A null expected
	 * value means the id was never stored.
	 */
	private void verifyLastSuccessfulEventId(CmfEntityManager cmfEM, Long lastSuccessfulEventId) {
		List<DbCommandSchedule> cmds = cmfEM.findCommandSchedulesByName("HiveReplicationCommand");
		Assert.assertEquals(1, cmds.size());
		DbCommandSchedule newSch = cmds.get(0);
		HiveReplicationCmdArgs newArgs = (HiveReplicationCmdArgs)
				JsonUtil2.valueFromString(HiveReplicationCmdArgs.class,
				newSch.getCommandArguments());
		Assert.assertEquals(lastSuccessfulEventId, newArgs.lastSuccessfulEventId);
	}

	@Test
	public void testIncremental() {
		HiveReplicationCmdArgs args = createArgsWithNoSrc();
		args.hdfsArguments = new DistCpCommand.DistCpCommandArgs();
		args.hdfsArguments.destinationPath = "/target";
		args.hdfsArguments.mapreduceServiceName = "mr1";

		// Running the scenario without any lastSuccessfulEventId; we should not
		// have the "-e" argument in the HIVE_REPLICATION process.
		args.lastSuccessfulEventId = null;
		List<String> argsList = runReplicationAndGetProcArgs("hive3", "hive4", args);
		// indexOf returns -1 when "-e" is absent.
		Assert.assertTrue(argsList.indexOf("-e") < 0);

		// Setting the lastSuccessfulEventId to 100
		args.lastSuccessfulEventId = 100l;
		args.replicateData = true;

		// By default USE_INCR_EXPORT_SUPPORT is not set on the destination; so even
		// if we set the lastSuccessfulEventId in the args; we should not get the
		// "-e" argument in the process arguments.
		argsList = runReplicationAndGetProcArgs("hive3", "hive4", args);
		// With lastSuccessfulEventId set but the destination flag off, "-e" must still be absent.
		Assert.assertTrue(argsList.indexOf("-e") < 0);

		// Setting the env safety valve on destination to enable the incremental repl
		runInTransaction(new RunnableWithCmfEM() {
			@Override
			public void run(CmfEntityManager cmfEM) {
				// Despite the variable name, this is hive4, the destination. The flag is read from
				// the destination service only.
				DbService hive3 = cmfEM.findServiceByName("hive4");
				Map<String, String> env = Maps.newHashMap();
				env.put("USE_INCR_EXPORT_SUPPORT", "true");
				om.setConfig(cmfEM, HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE, env, hive3, null,
						null, null, null);
			}
		});

		// Now we get the "-e" parameter in the process arguments.
		argsList = runReplicationAndGetProcArgs("hive3", "hive4", args);
		int idx = argsList.indexOf("-e");
		Assert.assertTrue(idx >= 0);
		// The event id is passed as a separate argument right after "-e".
		Assert.assertEquals("100", argsList.get(idx + 1));
	}

	@Test
	public void testCheckIfSourceHasIncrExportSupport() {
		ScmDAOFactory daoFactory = ScmDAOFactory.getSingleton();
		ReplicationManagerDaoImpl replicationManager = mock(ReplicationManagerDaoImpl.class);

		// Mocking the objects.
		when(daoFactory.newReplicationManager()).thenReturn(replicationManager);
		ApiReplicationState replicationState = new ApiReplicationState(Boolean.valueOf(false));
		when(replicationManager.getReplicationState(anyString(), anyString(), eq(DataView.SUMMARY)))
				.thenReturn(replicationState);
		boolean incrExportSupport = ReplicationHandler.checkIfSourceHasIncrExportSupport(daoFactory, null,
				"cluster1", "hive1");
		// Comparing boxed values makes a failure show both booleans instead of a bare assertion
		// error.
		Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(incrExportSupport));

		// change the scenario to return true
		replicationState = new ApiReplicationState(Boolean.valueOf(true));
		// Stubbing again replaces the earlier answer for the same matchers, so the second call
		// sees true.
		when(replicationManager.getReplicationState(anyString(), anyString(), eq(DataView.SUMMARY)))
				.thenReturn(replicationState);
		incrExportSupport = ReplicationHandler.checkIfSourceHasIncrExportSupport(daoFactory, null,
				"cluster1", "hive1");
		Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(incrExportSupport));
	}

	@Test
	public void testImportStep() {
		HiveReplicationCmdArgs args = createArgs("peer", "cluster", "service", "tableName");
		args.exportFile = "exportfile";
		// import step with the last argument set to true
		List<String> processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
		// -b should be present in import step if we pass true
		assertTrue(processArgs.contains("-b"));
		// import step with the last argument set to false
		processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", false);
		// -b should not be present in import step if we pass false
		assertFalse(processArgs.contains("-b"));
		// -i will exists in the import step
		assertTrue(processArgs.contains("-i"));
		// export step should get neither
		processArgs = args.toCommandArguments(HiveCmdWork.Type.EXPORT, "a", "b", "c", true);
		assertFalse(processArgs.contains("-b"));
		assertFalse(processArgs.contains("-i"));
		// check step should includes n
		processArgs = args.toCommandArguments(HiveCmdWork.Type.CHECK, "a", "b", "c", true);
		// CHECK adds "-n" and keeps "-i". The IMPORT call below shows that "-n" is specific to
		// CHECK.
		assertTrue(processArgs.contains("-n"));
		assertTrue(processArgs.contains("-i"));

		processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
		assertFalse(processArgs.contains("-n"));
		// -i will exists in the import step
		assertTrue(processArgs.contains("-i"));

		runInTransaction(new RunnableWithCmfEM() {
			@Override
			public void run(CmfEntityManager cmfEM) {
				DbService destService = cmfEM.findServiceByName("hive7");

				HiveReplicationCmdArgs args2 = createArgsWithHdfsArgs(destService, null);

				DbCommand cmd = CommandUtils.createCommand("HiveReplicationCommand");
				cmfEM.persistCommand(cmd);
				HiveReplicationCommand hiveReplicationCommand = new HiveReplicationCommand(sdp);

				args2.dryRun = false;
				args2.overwrite = false;
				args2.replicateData = true;

				// Creating the sequence using the getSeqCmdWork method.
				SeqCmdWork seq = hiveReplicationCommand.getSeqCmdWork(cmd, destService, args2);

				// This overload takes only dryRun and replicateData. The other call site also
				// passes an incremental flag.
				HiveReplicationWork work = spy(getImportStep(seq, args2.dryRun, args2.replicateData));
				// Set the exportSummary Map with the tables and currentCounter keys
				doReturn(ImmutableMap.of("tables",
						ImmutableMap.of("db1", ImmutableList.of("table")),
						"currentCounter",
						ImmutableMap.of(HiveReplicationCommand.StatType.Database.name(), 10))
				).when(work).getExportSummary(any(CmdWorkCtx.class));

				CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, cmfEM);
				// import step with the default replicate Hive parameters
				ResultFetcherWorkOutput wo = (ResultFetcherWorkOutput) work.doWork(ctx);
				DbProcess process = cmfEM.findProcess(wo.getProcessId());
				// The arguments are read from the persisted process, not from toCommandArguments,
				// so the environment config is taken into account.
				List<String> args = process.getArgumentsAsList();
				// -b should be present in import step with replicate parameter
				Assert.assertTrue(args.contains("-b"));

				Map<String, String> environment = process.getEnvironment();
				// check the process environment
				Assert.assertEquals("10", environment.get("TOTAL_NUMBER_OF_DB"));

				// set the config
				Map<String, String> env = Maps.newHashMap();
				env.put("REPLICATE_PARAMETERS", "false");
				// The same work object is run again, so this config change alone must remove "-b"
				// on the next doWork.
				om.setConfig(cmfEM, HiveParams.HIVE_REPLICATION_ENV_SAFETY_VALVE, env, destService, null,
						null, null, null);
				// import step without replicate Hive parameters
				wo = (ResultFetcherWorkOutput) work.doWork(ctx);
				process = cmfEM.findProcess(wo.getProcessId());
				args = process.getArgumentsAsList();
				// -b should be not present in import step without replicate parameter
				Assert.assertFalse(args.contains("-b"));
			}
		});
	}

	@Test
	public void testHiveFunctionCommandArgs() {
		HiveReplicationCmdArgs args = createArgs("peer", "cluster", "service", "tableName");
		args.exportFile = "exportfile";
		// test without killswitch
		args.allowHiveFunctions = true;
		List<String> processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
		Assert.assertTrue(processArgs.contains("-h"));
		// try not specifying allowHiveFunctions field
		args.allowHiveFunctions = null;
		processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
		assertFalse(processArgs.contains("-h"));
		args.allowHiveFunctions = false;
		processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
		assertFalse(processArgs.contains("-h"));
	}

	@Test
	public void testSkipExportTargetCommandArgs() {
		HiveReplicationCmdArgs args = createArgs("peer", "cluster", "service", "tableName");
		args.exportFile = "exportfile";
		args.skipExportToTarget = true;
		List<String> processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
		Assert.assertTrue(processArgs.contains("-x"));
		// try not specifying skipExportToTarget field
		args.skipExportToTarget = null;
		processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
		assertFalse(processArgs.contains("-x"));
		args.skipExportToTarget = false;
		processArgs = args.toCommandArguments(HiveCmdWork.Type.IMPORT, "a", "b", "c", true);
		assertFalse(processArgs.contains("-x"));
	}

	@Test
	public void testHiveCommandCloudArgs() {
		// With only the second account name set, "-g" is followed by TARGET. With only the first
		// set, it is followed by SOURCE.
		HiveCloudReplicationCmdArgs args1 = createCloudArgs(null, "accountName1");
		List<String> processArgs = args1.toCommandArguments(HiveCmdWork.Type.EXPORT, "a", "b", "c", true);
		Assert.assertTrue(processArgs.contains("-g"));
		int idx = processArgs.indexOf("-g");
		Assert.assertEquals("TARGET", processArgs.get(idx + 1));
		Assert.assertFalse(processArgs.contains("-j"));

		HiveCloudReplicationCmdArgs args2 = createCloudArgs("accountName1", null);
		processArgs = args2.toCommandArguments(HiveCmdWork.Type.EXPORT, "a", "b", "c", true);
		Assert.assertTrue(processArgs.contains("-g"));
		idx = processArgs.indexOf("-g");
		Assert.assertEquals("SOURCE", processArgs.get(idx + 1));
		Assert.assertFalse(processArgs.contains("-j"));

		// for cloud to cloud replication with path
		args2.replicationOption = HiveCloudReplicationCmdArgs.ReplicationOption.KEEP_DATA_IN_CLOUD;
		processArgs = args2.toCommandArguments(HiveCmdWork.Type.EXPORT, "a", "b", "c", true);
		Assert.assertTrue(processArgs.contains("-g"));
		idx = processArgs.indexOf("-g");
		Assert.assertEquals("SOURCE", processArgs.get(idx + 1));

		Assert.assertTrue(processArgs.contains("-j"));
		idx = processArgs.indexOf("-j");
		// The path value comes from the args built by createCloudArgs.
		Assert.assertEquals("s3a://my-bucket/path", processArgs.get(idx + 1));
	}

	@Test
	public void testHiveFunctionKillSwitchAndDefaults() {
		runInTransaction(new RunnableWithCmfEM() {
			@Override
			public void run(CmfEntityManager cmfEM) {

				// The current value is saved so the finally block can restore it. That stops the
				// kill switch leaking into other tests.
				String exportHiveFunctionsVal = System.getProperty(
						"hive.replication.skipHiveFunction");

				try {
					// The property is cleared first, so the runs before the kill switch see the
					// default behaviour.
					System.clearProperty("hive.replication.skipHiveFunction");
					// Run the replications.
					DbProcess process = getHiveReplicationWorkDbProcess(cmfEM, "hive3", "hive7", CdhReleases.CDH5_2_0);
					List<String> args = process.getArgumentsAsList();
					// test for null -h and -m
					assertFalse(args.contains("-h"));
					// The joined argument list is the failure message, making an unexpected "-m"
					// easier to trace.
					assertFalse(Joiner.on("-").join(args), args.contains("-m"));

					// Test for CDH 5.3.0; expect the -m arg to be set.
					process = getHiveReplicationWorkDbProcess(cmfEM, "hive6", "hive9", CdhReleases.CDH5_3_0);
					args = process.getArgumentsAsList();
					assertFalse(args.contains("-h"));
					assertTrue(args.contains("-m"));

					// Test for CDH 5.7.0; expect the -h arg and not the -m
					process = getHiveReplicationWorkDbProcess(cmfEM, "hive7", "hive8", CdhReleases.CDH5_7_0);
					args = process.getArgumentsAsList();
					assertTrue(args.contains("-h"));
					assertFalse(args.contains("-m"));

					// The same release constant as the first run expects "-m" here. The outcome
					// depends on the services involved, not only the release passed.
					process = getHiveReplicationWorkDbProcess(cmfEM, "hive9", "hive3", CdhReleases.CDH5_2_0);
					args = process.getArgumentsAsList();
					assertFalse(args.contains("-h"));
					assertTrue(args.contains("-m"));

					// Test with the kill switch set.
					System.setProperty(
							"hive.replication.skipHiveFunction", Boolean.TRUE.toString());

					// For any CDH versions "-h" will not be set; and "-m" will be set
					process = getHiveReplicationWorkDbProcess(cmfEM, "hive3", "hive7", CdhReleases.CDH5_2_0);
					args = process.getArgumentsAsList();
					assertFalse(args.contains("-h"));
					assertTrue(args.contains("-m"));

					// Test for CDH 5.3.0; expect the -m arg to be set.
					process = getHiveReplicationWorkDbProcess(cmfEM, "hive6", "hive9", CdhReleases.CDH5_3_0);
					args = process.getArgumentsAsList();
					assertFalse(args.contains("-h"));
					assertTrue(args.contains("-m"));

					// Test for CDH 5.7.0; expect the -m arg and not the -h
					process = getHiveReplicationWorkDbProcess(cmfEM, "hive7", "hive8", CdhReleases.CDH5_7_0);
					args = process.getArgumentsAsList();
					assertFalse(args.contains("-h"));
					assertTrue(args.contains("-m"));

					process = getHiveReplicationWorkDbProcess(cmfEM, "hive9", "hive3", CdhReleases.CDH5_2_0);
					args = process.getArgumentsAsList();
					assertFalse(args.contains("-h"));
					assertTrue(args.contains("-m"));
				} finally {
					// reset the system properties.
					if (exportHiveFunctionsVal != null) {
						System.setProperty("hive.replication.skipHiveFunction",
								exportHiveFunctionsVal);
					} else {
						System.clearProperty("hive.replication.skipHiveFunction");
					}
				}
			}
		});
	}

}
