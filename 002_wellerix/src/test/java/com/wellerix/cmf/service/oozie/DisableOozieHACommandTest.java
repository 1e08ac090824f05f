/*
 * These tests build a cluster of Mockito-backed entities in which an Oozie service has three Oozie
 * server roles on three hosts. HDFS, MapReduce, Hive and Hue are linked to it through configs.
 * Each test calls DisableOozieHACommand.constructWork with "2", the ID of the server to keep, and
 * walks the returned steps in order. A test must call setupService, then stub getServiceVersion,
 * then call populateCluster, because populateCluster branches on that version. The expected
 * sequence stops oozie1 and hue1 and deletes roles 1 and 3. With kerberos set on HDFS, it also
 * deletes role 2's keytab and runs GenerateCredentials. It then clears the plugins config and
 * starts the services again.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.DeleteKeytabCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests DisableOozieHA command
 */
public class DisableOozieHACommandTest extends MockBaseTest {

  private DbCluster cluster;
  private static final String OOZIE = "OOZIE";
  private static final String OS =
      OozieServiceHandler.RoleNames.OOZIE_SERVER.name();
  private static final long OOZIE_ID = 1L;
  /**
   * This is the role that stays, and it matches the "2" passed as the command argument.
   */
  private static final long OS_ID = 2L;
  private static final long HUE_ID = 3L;
  /**
   * This ID is stubbed onto the base role config group, and the group-level plugin clearing step
   * must target it.
   */
  private static final long OS_RCG_ID = 99L;

  private DbService oozie;
  private DbRole os1, os2, os3;
  /**
   * This is a field initializer, so it runs after the superclass constructor, and shr must already
   * be set by then.
   */
  private OozieServiceHandler sh =
      (OozieServiceHandler) shr.get(OOZIE, Long.valueOf(5L));

  private DisableOozieHACommand ch =
      new DisableOozieHACommand(sh, sdp);

  public void setupService(Release clusterVersion) {
    cluster = createCluster(Long.valueOf(1L), "cluster", clusterVersion);

    oozie = createService(Long.valueOf(1L), "oozie1", OOZIE, cluster);
    DbHost h1 = createHost(1L, "h1", "h1", cluster);
    DbHost h2 = createHost(2L, "h2", "h2", cluster);
    DbHost h3 = createHost(3L, "h3", "h3", cluster);

    os1 = createRole(Long.valueOf(1L), OS, h1, oozie);
    os2 = createRole(Long.valueOf(2L), OS, h2, oozie);
    os3 = createRole(Long.valueOf(3L), OS, h3, oozie);
    // The services are mocks, and the stop and start steps are expected to name oozie1, which is
    // stubbed here as running.
    Mockito.when(oozie.hasRunningRoles()).thenReturn(true);
  }

  private void populateCluster(boolean secure) {
    // The base group is mocked with an empty config map and ID 99 so that the command finds a
    // group for OS.
    DbRoleConfigGroup baseOozieRcg = Mockito.mock(DbRoleConfigGroup.class);
    Mockito.when(baseOozieRcg.getConfigsMap()).thenReturn(ImmutableMap.of());
    Mockito.when(oozie.getBaseRoleConfigGroup(OS)).thenReturn(baseOozieRcg);
    Mockito.when(baseOozieRcg.getId()).thenReturn(OS_RCG_ID);

    DbService hdfs = createService(Long.valueOf(5L), "hdfs1",
        "HDFS", cluster);
    // Kerberos on HDFS is the only difference in secure mode, and it adds two steps to the
    // expected work.
    if (secure) {
      createConfig(hdfs, (ParamSpec) SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    }

    DbService mr = createService(Long.valueOf(4L), "mr1",
        "MAPREDUCE", cluster);
    // This links Oozie to MapReduce and MapReduce to HDFS, the only route in this setup from Oozie
    // to the service that carries the kerberos setting.
    createConfig(mr, (ParamSpec) MapReduceParams.DFS_CONNECTOR, hdfs);

    createConfig(oozie, (ParamSpec) OozieParams.MAPREDUCE_YARN, mr);

    // For example, CDH5_3_0 takes this branch and CDH5_4_0 takes the else branch. Either way the
    // expected cleared value is "".
    if (oozie.getServiceVersion().lessThan(CdhReleases.CDH5_4_0)) {
      createConfig(os1, (ParamSpec) OozieParams.OOZIE_PLUGINS,
          OozieParams.OOZIE5_TO_5_3_HA_PLUGINS);
      createConfig(os2, (ParamSpec) OozieParams.OOZIE_PLUGINS,
          OozieParams.OOZIE5_TO_5_3_HA_PLUGINS);
      createConfig(os3, (ParamSpec) OozieParams.OOZIE_PLUGINS,
          OozieParams.OOZIE5_TO_5_3_HA_PLUGINS);
    } else {
      createConfig(os1, (ParamSpec) OozieParams.OOZIE_PLUGINS,
          OozieParams.OOZIE_HA_PLUGINS);
      createConfig(os2, (ParamSpec) OozieParams.OOZIE_PLUGINS,
          OozieParams.OOZIE_HA_PLUGINS);
      createConfig(os3, (ParamSpec) OozieParams.OOZIE_PLUGINS,
          OozieParams.OOZIE_HA_PLUGINS);
    }

    DbService hive = createService(Long.valueOf(6L), "hive1",
        "HIVE", cluster);
    createConfig(hive, (ParamSpec) HiveParams.MAPREDUCE_YARN, mr);

    DbService hue = createService(Long.valueOf(3L), "hue1",
        "HUE", cluster);
    // Hue depends on Oozie and is running, which is why hue1 appears in the expected stop and
    // start lists.
    Mockito.when(hue.hasRunningRoles()).thenReturn(true);
    createConfig(hue, (ParamSpec) HueParams.OOZIE, oozie);
    createConfig(hue, (ParamSpec) HueParams.HIVE, hive);
  }

  // Verifies that the work passed as an argument is correctly constructed
  private void checkSetConfigCmdWork(CmdStep step, Long serviceId, Long rcgId,
      Long roleId, ParamSpec<?> ps, String value) {
    // The cast throws ClassCastException if the step holds some other kind of work. A null roleId
    // skips the role check, which is how a group-level step is checked.
    SetConfigCmdWork scWork = (SetConfigCmdWork) step.getWork();
    Assert.assertEquals(serviceId, scWork.getServiceId());
    Assert.assertEquals(rcgId, scWork.getRcgId());
    if (roleId != null) {
      Assert.assertEquals(roleId.longValue(),
          ((CmdWorkRoleGetterById) scWork.getRoleGetter()).getRoleId());
    }
    Assert.assertEquals(ps.getTemplateName(), scWork.getTemplateName());
    Assert.assertEquals(value, scWork.getValue());
  }

  private void checkConstructedWork(CmdWork cmdWork, boolean secure) {
    SeqCmdWork work = (SeqCmdWork) cmdWork;
    // The base count is four steps: stop, delete scatter, clear plugins and start. Secure mode
    // adds the keytab delete and GenerateCredentials.
    int steps = 4;
    if (secure) {
      steps += 2;
    }
    Assert.assertEquals(steps, work.getSteps().size());

    // i moves forward by one for each step read, so the checks enforce the step order as well as
    // the contents.
    int i = 0;
    // Check that Oozie and hue1 are stopped first.
    List<String> depNames = ImmutableList.of("oozie1", "hue1");
    TestUtils.verifyParallelServicesStopWork(work.getSteps().get(i++).getWork(),
        1L, depNames);
    // scatter with 2 DeleteRoleCmdWorks should follow for two Oozie server
    // roles.
    ScatterCmdWork deleteWorks =
        (ScatterCmdWork) (work.getSteps().get(i++)).getWork();
    Set<Long> deletedRoleIds = Sets.newHashSet();
    for (CmdWork delWork : deleteWorks.getWorks()) {
      deletedRoleIds.add(((DeleteRoleCmdWork) delWork).getDeleteRoleId());
    }
    // With "2" kept, roles 1 and 3 are deleted. A set is used because the scatter order is not
    // checked.
    Assert.assertEquals(ImmutableSet.<Long>of(1L, 3L), deletedRoleIds);
    if (secure) {
      // Delete keytab for the remaining Oozie server followed by generate
      // credentials
      DeleteKeytabCmdWork delKeytabWork =
          (DeleteKeytabCmdWork) (work.getSteps().get(i++)).getWork();
      Assert.assertEquals(2L, delKeytabWork.getRoleId());
      ExecGlobalCmdWork genCred =
          (ExecGlobalCmdWork) (work.getSteps().get(i++)).getWork();
      Assert.assertEquals("GenerateCredentials", genCred.getCommandName());
    }
    // Next sequence of works to clear the Oozie plugins config
    SeqCmdWork ooziePluginsWork =
        (SeqCmdWork) (work.getSteps().get(i++)).getWork();
    // Two steps are expected: first the base group (no service ID, group 99, no role), then role 2
    // alone (no group).
    Assert.assertEquals(2L, ooziePluginsWork.getSteps().size());
    checkSetConfigCmdWork(ooziePluginsWork.getSteps().get(0), null,
        OS_RCG_ID, null, (ParamSpec) OozieParams.OOZIE_PLUGINS, "");
    checkSetConfigCmdWork(ooziePluginsWork.getSteps().get(1), null, null, OS_ID,
        (ParamSpec) OozieParams.OOZIE_PLUGINS, "");
    TestUtils.verifyParallelServicesStartWork(work.getSteps().get(i++).getWork(),
        1L, depNames);
    // This confirms that every step was checked and none was left over.
    Assert.assertEquals(steps, i);
  }

  @Test
  public void testConstructWorkCDH53() {
    setupService(CdhReleases.CDH5_3_0);
    // The stub must come before populateCluster, which picks the plugin value from this version.
    Mockito.when(oozie.getServiceVersion()).thenReturn(CdhReleases.CDH5_3_0);
    populateCluster(false);
    // "2" names the Oozie server role to keep.
    SvcCmdArgs args = SvcCmdArgs.of("2");
    CmdWork work = ch.constructWork(oozie, args);
    checkConstructedWork(work, false);
  }

  @Test
  public void testConstructWorkSecureCDH53() {
    setupService(CdhReleases.CDH5_3_0);
    Mockito.when(oozie.getServiceVersion()).thenReturn(CdhReleases.CDH5_3_0);
    // The CDH5_3_0 setup again, this time with kerberos on HDFS, so six steps are expected.
    populateCluster(true);
    SvcCmdArgs args = SvcCmdArgs.of("2");
    CmdWork work = ch.constructWork(oozie, args);
    checkConstructedWork(work, true);
  }

  @Test
  public void testConstructWorkCDH54() {
    setupService(CdhReleases.CDH5_4_0);
    Mockito.when(oozie.getServiceVersion()).thenReturn(CdhReleases.CDH5_4_0);
    // With CDH5_4_0, populateCluster takes the OOZIE_HA_PLUGINS branch.
    populateCluster(false);
    SvcCmdArgs args = SvcCmdArgs.of("2");
    CmdWork work = ch.constructWork(oozie, args);
    checkConstructedWork(work, false);
  }

  @Test
  public void testConstructWorkSecureCDH54() {
    setupService(CdhReleases.CDH5_4_0);
    Mockito.when(oozie.getServiceVersion()).thenReturn(CdhReleases.CDH5_4_0);
    populateCluster(true);
    SvcCmdArgs args = SvcCmdArgs.of("2");
    CmdWork work = ch.constructWork(oozie, args);
    checkConstructedWork(work, true);
  }

  @Test
  public void testI18nKeys() {
    setupService(CdhReleases.CDH5_0_0);
    // Calls I18nKeyTestHelper.t on every key of the command's I18nKeys enum.
    for (I18nKey k : DisableOozieHACommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
  }
}
