/*
 * Round-trips each kind of command argument object through JSON and asserts that the parsed copy
 * equals the original. testJson serializes once with JsonUtil2, then parses the same string as the
 * concrete class, as the CmdArgs base type and, for SvcCmdArgs subtypes, as SvcCmdArgs. deserAs
 * also requires the parsed object's runtime class to match, so parsing through a base type must
 * still lead back to the concrete subclass. Each test fills in one instance and calls testJson,
 * and a few also check role ids or default field values after parsing.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.cluster.ConfigureForKerberosCmdArgs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RollingRestartCmdArgs;
import com.wellerix.cmf.service.ScheduledSnapshotsCmdArgs;
import com.wellerix.cmf.service.hdfs.DisableNNHACmdArgs;
import com.wellerix.cmf.service.hdfs.DistCpCommand;
import com.wellerix.cmf.service.hdfs.EnableNNHACmdArgs;
import com.wellerix.cmf.service.hive.HiveReplicationCmdArgs;
import com.wellerix.cmf.service.upgrade.UpgradeRange;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Set;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class CmdArgsTest {
  /**
   * Tests JSON serialization to and from the given CmdArgs object.
   */
  public static void testJson(CmdArgs args) {
    // The concrete class drives both the exact-type parse and the SvcCmdArgs check below.
    Class<?> argsClass = args.getClass();
    String json = JsonUtil2.valueAsString(args);
    // The JSON is printed so that a failed round trip can be inspected in the test output.
    System.out.println(json);

    // deserialize as the exact class
    deserAs(args, argsClass, json);

    // deserialize as CmdArgs
    CmdArgs asCmdArgs = JsonUtil2.valueFromString(CmdArgs.class, json);
    // Unlike deserAs, this step checks only equals and not the runtime class of the parsed object.
    Assert.assertEquals(args, asCmdArgs);

    // if argsClass is a SvcCmdArgs, also try to deserialize as SvcCmdArgs
    // and test that it equals
    if (SvcCmdArgs.class.isAssignableFrom(argsClass)) {
      System.out.println("Deserializing " + args + " as SvcCmdArgs");
      deserAs(args, SvcCmdArgs.class, json);
    }
  }

  /**
   * Performs a JSON round trip deserialization as the given class.
   */
  private static void deserAs(CmdArgs args, Class<?> argsClass, String json) {
    Object asActual = JsonUtil2.valueFromString(argsClass, json);
    // The class is compared first, so a parse that yields a base type fails even if its equals
    // would match.
    Assert.assertEquals(args.getClass(), asActual.getClass());
    Assert.assertEquals(args, asActual);
  }

  @Test
  public void testBasicCmdArgs() {
    BasicCmdArgs args = BasicCmdArgs.of("foo", "bar");
    // The alert config, schedule id and scheduled time are optional base fields, set here so that
    // the round trip covers them too.
    args.setAlertConfig(new CmdAlertConfig(true, true, true, true));
    args.setScheduleId(1l);
    args.setScheduledTime(new Instant());
    testJson(args);
  }

  @Test
  public void testSvcCmdArgs() {
    DbRole foo = new DbRole("foo", "hmmType");
    DbRole bar = new DbRole("bar", "hmmType");
    // Only bar gets an id; foo keeps none.
    bar.setId(3735928559L);
    SvcCmdArgs args = SvcCmdArgs.of(ImmutableList.of("foo", "bar"), ImmutableSet.of(foo, bar));
    args.setAlertConfig(new CmdAlertConfig(true, true, true, true));
    args.setScheduleId(1l);
    args.setScheduledTime(new Instant());
    // The roles are stored as their ids when the args are built, so foo contributes null and bar
    // its id, giving a two-element set.
    Assert.assertEquals(Sets.newHashSet(null, 3735928559L), args.targetRoleIds);
    testJson(args);
  }

  @Test
  public void testScatterRoleWaitCmdArgs() {
    DbRole foo = new DbRole("foo", "hmmType");
    DbRole bar = new DbRole("bar", "hmmType");
    // Neither role has an id at this point, so both map to null in the target role ids.
    ScatterRoleWaitCmdArgs args = ScatterRoleWaitCmdArgs.of(
        "fooCmdToRun", ImmutableList.of("fooWait", "barWait"),
        ImmutableList.of("fooArg", "barArg"), ImmutableSet.of(foo, bar));
    args.setAlertConfig(new CmdAlertConfig(true, true, true, true));
    args.setScheduleId(1l);
    args.setScheduledTime(new Instant());
    testJson(args);
    // The target roles reach the JSON as their ids; bar has one and foo has none.
    bar.setId(3L);
    // The args are rebuilt after bar gets its id, this time with an empty argument list.
    args = ScatterRoleWaitCmdArgs.of("fooCmdToRun", ImmutableList.of("fooWait"),
        ImmutableList.<String>of(), ImmutableSet.of(foo, bar));
    // The args are parsed as the exact class, and only the target role ids are compared, which are
    // expected to be {null, 3}.
    Assert.assertEquals(Sets.newHashSet(null, 3L), JsonUtil2.valueFromString(
        ScatterRoleWaitCmdArgs.class, JsonUtil2.valueAsString(args)).targetRoleIds);
  }

  @Test
  public void testRollingRestartCmdArgs() {
    RollingRestartCmdArgs args = new RollingRestartCmdArgs();
    args.setSlaveBatchSize(5);
    args.setSlaveFailCountThreshold(2);
    args.setStaleConfigsOnly(true);
    args.setUnUpgradedOnly(true);
    args.setRestartRoleTypes(ImmutableSet.of("foo", "bar"));
    // An upgrade range between two release constants, so that a nested value object is serialized
    // as well.
    args.setUpgradeRange(UpgradeRange.of(CdhReleases.CDH5_0_0, CdhReleases.CDH5_1_0));
    testJson(args);
  }

  @Test
  public void testHaFedCmdArgs() {
    HaFedCommandArguments args = new HaFedCommandArguments();
    populateHaFedCmdArgs(args);
    testJson(args);
  }

  /**
   * Sets a name, a host id and a config map for each of three role groups, plus the service-wide
   * flags and configs, so that every field takes part in the round trip.
   */
  private void populateHaFedCmdArgs(HaFedCommandArguments args) {
    args.setAnnConfigs(ImmutableMap.of("one", "1", "two", "2"));
    args.setAnnHostId("annHostId");
    args.setAnnName("annName");
    args.setDeployClientConfigs(true);
    args.setSbnConfigs(ImmutableMap.of("foo", "bar"));
    args.setSbnHostId("sbnHostId");
    args.setSbnName("sbnName");
    args.setSnnConfigs(ImmutableMap.of("hmm", "umm"));
    args.setSnnHostId("snnHostId");
    args.setSnnName("snnName");
    args.setStartDependentServices(true);
    args.setServiceConfigs(ImmutableMap.of("abc", "def"));
  }

  @Test
  public void testEnableNNHACmdArgs() {
    EnableNNHACmdArgs args = new EnableNNHACmdArgs();
    args.setActiveNnName("ann");
    args.setStandbyNnHostId("h2");
    args.setStandbyNameDirList(ImmutableList.of("/dfs/nn"));
    args.setNameservice("ns1");
    args.setQjName("ns1");
    args.setZkNameForAutoFailover("zk1");
    // A linked set keeps the three entries in insertion order. They differ only in host id, so
    // they stay distinct in the set.
    Set<EnableNnHaJnArgs> jnArgs = Sets.newLinkedHashSet();
    EnableNnHaJnArgs jn1 = new EnableNnHaJnArgs();
    jn1.setJnEditsDir("/dfs/jn");
    jn1.setJnHostId("h1");
    jnArgs.add(jn1);
    EnableNnHaJnArgs jn2 = new EnableNnHaJnArgs();
    jn2.setJnEditsDir("/dfs/jn");
    jn2.setJnHostId("h2");
    jnArgs.add(jn2);
    EnableNnHaJnArgs jn3 = new EnableNnHaJnArgs();
    jn3.setJnEditsDir("/dfs/jn");
    jn3.setJnHostId("h3");
    jnArgs.add(jn3);
    args.setJns(jnArgs);
    testJson(args);
  }

  @Test
  public void testDisableNNHACmdArgs() {
    DisableNNHACmdArgs args = new DisableNNHACmdArgs();
    args.setActiveNnName("ann");
    args.setSnnHostId("hostId");
    args.setSnnCheckpointDirList(ImmutableList.of("/snn1", "/snn2"));
    args.setSnnName("snn");
    testJson(args);
  }

  @Test
  public void testHiveReplicationArguments() {
    // Test serialization between HiveReplicationCmdArgs and SvcCmdArgs
    // to ensure that the fields match up.
    HiveReplicationCmdArgs args = new HiveReplicationCmdArgs();
    args.sourcePeer = "peer";
    args.sourceService = "service";
    args.exportDir = "dir";
    // replicateData is set to false explicitly, so the round trip must keep a false value.
    args.replicateData = false;
    testJson(args);

    // hdfsArguments is set but replicateData is not. After parsing, replicateData is expected to
    // be true.
    args = new HiveReplicationCmdArgs();
    args.sourceService = "service";
    args.exportDir = "dir";
    args.hdfsArguments = new DistCpCommand.DistCpCommandArgs();
    String argsStr = JsonUtil2.valueAsString(args);
    // set the value expected after deserialization
    args.replicateData = true;
    // The parse goes through CmdArgs, so the JSON alone must select HiveReplicationCmdArgs.
    Assert.assertEquals(args, JsonUtil2.valueFromString(CmdArgs.class, argsStr));

    // This case has no hdfsArguments, and here the expected value after parsing is false, in
    // contrast to the case above.
    args = new HiveReplicationCmdArgs();
    args.sourceService = "service";
    args.exportDir = "dir";
    // The args are serialized before the expected value is set, so the JSON keeps replicateData
    // unset.
    argsStr = JsonUtil2.valueAsString(args);
    args.replicateData = false;
    Assert.assertEquals(args, JsonUtil2.valueFromString(SvcCmdArgs.class, argsStr));
  }

  @Test
  public void testScheduledSnapshotsCmdArgs() {
    ScheduledSnapshotsCmdArgs args = new ScheduledSnapshotsCmdArgs();
    args.setPolicyId("policyId1");
    args.setSnapshotPrefix("prefix1");
    args.setEntitiesToSnapshot(Arrays.asList("table1"));
    // A single weekly schedule, which checks that the nested schedule class and its enum survive
    // serialization.
    args.setSnapshotSchedules(Arrays.asList(
        new ScheduledSnapshotsCmdArgs.SnapshotSchedule(
            ScheduledSnapshotsCmdArgs.SnapshotScheduleFreq.WEEKLY, 5L)));
    args.setRemote(true);
    testJson(args);
  }

  @Test
  public void testConfigureForKerberosCmdArgs() {
    ConfigureForKerberosCmdArgs args = new ConfigureForKerberosCmdArgs();
    // The two ports get different values, so swapped fields would fail the equality check.
    args.setDatanodeTransceiverPort(12345L);
    args.setDatanodeWebPort(54321L);
    testJson(args);
  }
}
