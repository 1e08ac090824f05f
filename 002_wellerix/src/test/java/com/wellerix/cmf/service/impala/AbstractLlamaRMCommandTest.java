/*
 * Shared base for Llama command tests: builds a mocked cluster with fixed ids and names, runs
 * ZooKeeper and standby-host validation scenarios against an enable-Llama command supplied by a
 * subclass, and checks the steps of the resulting SeqCmdWork. The step checkers each take a step
 * index, assert the work at that position, and return the next index. Subclasses can therefore
 * chain them in order: prologue (stop dependents), Llama creation, then epilogue (start dependents
 * and deploy client configs). Services are later fetched back through em by the id constants, so
 * setupCluster must run before addYarn or any scenario that looks them up.
 */
package com.wellerix.cmf.service.impala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.EnableLlamaHaCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CreateRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecGlobalCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hue.HueParams;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;

import java.util.List;

public abstract class AbstractLlamaRMCommandTest extends MockBaseTest {

  /**
   * Cluster id that setupCluster creates and that the prologue and epilogue checks pass to the
   * TestUtils stop/start verifications, so both must agree.
   */
  protected static final Long CLUSTER_ID = 1L;
  protected static final String HDFS_ST = "HDFS";
  protected static final String IMPALA_ST = "IMPALA";
  protected static final String YARN_ST = "YARN";
  protected static final String HIVE_ST = "HIVE";
  protected static final String OOZIE_ST = "OOZIE";
  protected static final String HUE_ST = "HUE";
  protected static final String ZK_ST = "ZOOKEEPER";
  protected static final String HDFS = "hdfs1";
  protected static final String IMPALA = "impala1";
  protected static final String YARN = "yarn1";
  protected static final String HIVE = "hive1";
  protected static final String OOZIE = "oozie1";
  protected static final String HUE = "hue1";
  protected static final String ZK = "zk1";
  /**
   * Service ids used both at creation and in em.findService lookups. The same numbers recur among
   * role group and role ids (1L is also IMPALAD_RCG_ID and LLAMA1_ID), so each is only meaningful
   * with the lookup it belongs to.
   */
  protected static final Long HDFS_ID = 1L;
  protected static final Long IMPALA_ID = 2L;
  protected static final Long YARN_ID = 3L;
  protected static final Long HIVE_ID = 4L;
  protected static final Long OOZIE_ID = 5L;
  protected static final Long HUE_ID = 6L;
  protected static final Long ZK_ID = 7L;
  protected static final String IMPALAD_RT = ImpalaServiceHandler.RoleNames.IMPALAD.name();
  protected static final String LLAMA_RT = ImpalaServiceHandler.RoleNames.LLAMA.name();
  protected static final String ZK_SERVER_RT =
      ZooKeeperServiceHandler.RoleNames.SERVER.name();
  protected static final String HUE_SERVER_RT = HueServiceHandler.RoleNames.HUE_SERVER.name();
  protected static final String NM_RT = YarnServiceHandler.RoleNames.NODEMANAGER.name();
  protected static final String RM_RT = YarnServiceHandler.RoleNames.RESOURCEMANAGER.name();
  protected static final Long IMPALAD_RCG_ID = 1L;
  protected static final Long NM_RCG_ID = 2L;
  protected static final Long RM_RCG_ID = 3L;
  /**
   * Role ids. ZK_SERVER_ID and HUE_SERVER_ID are used by setupCluster, and LLAMA1_ID by the
   * standby-host scenario to occupy h2.
   */
  protected static final Long LLAMA1_ID = 1L;
  protected static final Long LLAMA2_ID = 2L;
  protected static final Long ZK_SERVER_ID = 3L;
  protected static final Long HUE_SERVER_ID = 4L;
  protected static final Long NM1_ID = 5L;
  protected static final Long NM2_ID = 6L;
  protected static final Long RM_ID = 7L;
  protected static final Long IMPALAD_ID = 8L;
  /**
   * Host ids matching the ids setupCluster gives its two hosts; em.findHostByHostId(H2) relies on
   * this.
   */
  protected static final String H1 = "h1";
  protected static final String H2 = "h2";
  protected static final ServiceTypeParamSpec IMPALA_YARN_PS =
      ImpalaParams.YARN_FOR_RM;
  /**
   * checkCreateLlamaWork compares this spec's template name with the SetConfigCmdWork that wires
   * ZooKeeper into Impala.
   */
  protected static final ServiceTypeParamSpec IMPALA_ZK_PS =
      ImpalaParams.ZOOKEEPER_FOR_LLAMA_HA;

  /**
   * Fetched from the inherited shr registry for CDH 5.1.0, the same release setupCluster uses for
   * its cluster.
   */
  protected ImpalaServiceHandler sh =
      (ImpalaServiceHandler)shr.get(IMPALA_ST, CdhReleases.CDH5_1_0);

  /*
   * Creates a cluster with HDFS, YARN, ZooKeeper, Impala, Hive, Oozie, Hue services.
   * ZooKeeper is running. HDFS is not kerberized.
   */
  protected DbCluster setupCluster() {
    return setupCluster(true, true, false);
  }

  /**
   * Creates a cluster with HDFS, Impala, Hue, Hive, Oozie services. Optionally
   * creates ZooKeeper and YARN services and makes HDFS service kerberized.
   */
  protected DbCluster setupCluster(boolean createZk, boolean createYarn,
      boolean kerberized) {
    // Both hosts are created and started before any service, because roles below are placed on h1
    // and h2.
    DbCluster cluster = createCluster(CLUSTER_ID, "cluster", CdhReleases.CDH5_1_0);

    DbHost h1 = createHost(1L, "h1", "h1", cluster);
    startHost(h1);
    DbHost h2 = createHost(2L, "h2", "h2", cluster);
    startHost(h2);

    DbService hdfs = createService(HDFS_ID, HDFS, HDFS_ST, cluster);
    // The services are stubbed with when(), so running state is faked directly. HDFS, Impala, Hive
    // and Oozie get no started roles, yet still report running roles.
    when(hdfs.hasRunningRoles()).thenReturn(true);
    DbService impala = createService(IMPALA_ID, IMPALA, IMPALA_ST, cluster);
    when(impala.hasRunningRoles()).thenReturn(true);
    DbService hive = createService(HIVE_ID, HIVE, HIVE_ST, cluster);
    when(hive.hasRunningRoles()).thenReturn(true);
    DbService oozie = createService(OOZIE_ID, OOZIE, OOZIE_ST, cluster);
    when(oozie.hasRunningRoles()).thenReturn(true);
    DbService hue = createService(HUE_ID, HUE, HUE_ST, cluster);

    // Only an impalad role group is created; no Impala role exists, so the Llama scenarios start
    // with no Llama on any host.
    createGroup(IMPALAD_RCG_ID, IMPALAD_RT, impala, true);

    DbRole hueServer = createRole(HUE_SERVER_ID, HUE_SERVER_RT, h1, hue);
    startRole(hueServer);
    // Hue's running state is stubbed only after its server role on h1 is started.
    when(hue.hasRunningRoles()).thenReturn(true);

    // Impala depends on HDFS and Hive; Hue depends on Impala, Hive and Oozie.
    createConfig(impala, (ParamSpec) ImpalaParams.DFS_CONNECTOR, hdfs);
    createConfig(impala, (ParamSpec) ImpalaParams.HIVE, hive);
    createConfig(hue, (ParamSpec) HueParams.IMPALA, impala);
    createConfig(hue, (ParamSpec) HueParams.HIVE, hive);
    createConfig(hue, (ParamSpec) HueParams.OOZIE, oozie);

    if (createZk) {
      // ZooKeeper gets one started server on h1, so it meets the single running server that the
      // ZooKeeper scenario expects.
      DbService zk = createService(ZK_ID, ZK, ZK_ST, cluster);
      DbRole zkServer = createRole(ZK_SERVER_ID, ZK_SERVER_RT, h1, zk);
      startRole(zkServer);
      when(zk.hasRunningRoles()).thenReturn(true);
    }

    if (createYarn) {
      addYarn(cluster);
    }

    if (kerberized) {
      // Kerberos is signalled only by this HDFS security setting; no other service is configured
      // for it.
      createConfig(hdfs, (ParamSpec) SecurityParams.SECURE_AUTHENTICATION, "kerberos");
    }
    return cluster;
  }

  /**
   * Looks up HDFS, Hive and Oozie by id, so they must already exist from setupCluster. Creates
   * ResourceManager and NodeManager groups without roles, wires YARN to HDFS, and points Hive and
   * Oozie at YARN.
   */
  protected DbService addYarn(DbCluster cluster) {
    DbService yarn = createService(YARN_ID, YARN, YARN_ST, cluster);
    when(yarn.hasRunningRoles()).thenReturn(true);
    DbService hdfs = em.findService(HDFS_ID);
    DbService hive = em.findService(HIVE_ID);
    DbService oozie = em.findService(OOZIE_ID);
    createGroup(RM_RCG_ID, RM_RT, yarn, true);
    createGroup(NM_RCG_ID, NM_RT, yarn, true);
    createConfig(yarn, (ParamSpec) YarnParams.DFS_CONNECTOR, hdfs);
    createConfig(hive, (ParamSpec) HiveParams.MAPREDUCE_YARN, yarn);
    createConfig(oozie, (ParamSpec) OozieParams.MAPREDUCE_YARN, yarn);
    return yarn;
  }

  /*
   * Tests how a command of type <T> is validating if the user
   * fails to have zk available.
   */
  protected <T extends EnableLlamaHaCmdArgs> void checkZkValidation(
      AbstractEnableLlamaCommand<T> cmd, T args) {
    // Cluster without ZooKeeper but with YARN and no Kerberos, so the first failure comes from the
    // missing ZooKeeper argument.
    DbCluster cluster = setupCluster(false, true, false);
    DbService impala = em.findService(IMPALA_ID);
    args.setLlama2HostId(H2);

    try {
      cmd.constructWork(impala, args);
      fail("No IllegalArgumentException thrown for missing ZK service.");
    } catch (IllegalArgumentException e) {
      // Only a lowercase substring is matched, so wording and casing of the rest of the message
      // may vary.
      assertTrue(e.getMessage().toLowerCase().contains("missing argument: zookeeper"));
    }

    // The service now exists with no roles. The expected message reports 0 running server roles
    // where 1 is required.
    DbService zk = createService(ZK_ID, ZK, ZK_ST, cluster);
    String noServerRoleMsg = I18n.t("message.insufficientRunningRoles",
        0, Humanize.humanizeRoleType(ZK_SERVER_RT), 1);

    args.setZkIdForAutoFailover(ZK_ID);
    try {
      cmd.constructWork(impala, args);
      fail("No IllegalArgumentException thrown for missing ZK server role");
    } catch (IllegalArgumentException e) {
      assertEquals(noServerRoleMsg, e.getMessage());
    }

    // A created but unstarted server role must give the same message, so the check counts running
    // roles, not existing ones.
    DbRole zkServer = createRole(ZK_SERVER_ID, ZK_SERVER_RT, em.findHostByHostId(H2), zk);
    try {
      cmd.constructWork(impala, args);
      fail("No IllegalArgumentException thrown for ZK server role not running");
    } catch (IllegalArgumentException e) {
      assertEquals(noServerRoleMsg, e.getMessage());
    }

    // start ZK and do validation again
    startRole(zkServer);
    // Once the role is started and the service stubbed as running, constructWork must complete
    // without throwing.
    when(zk.hasRunningRoles()).thenReturn(true);
    cmd.constructWork(impala, args);
  }


  /*
   * Tests how a command of type <T> is validating if the user
   * has chosen an invalid host for the standby llama.
   */
  protected <T extends EnableLlamaHaCmdArgs> void checkStandbyHostValidation(
      AbstractEnableLlamaCommand<T> cmd, T args) {
    // The default cluster has ZooKeeper running, so only the host checks below can fail.
    setupCluster();
    DbService impala = em.findService(IMPALA_ID);

    // test that we can specify the standby host
    args.setZkIdForAutoFailover(ZK_ID);
    args.setLlama2HostId(H2);
    // A valid standby host on h2 with the ZooKeeper id set must build without error.
    cmd.constructWork(impala, args);

    // test how command handles invalid host
    args.setLlama2HostId("bogus");

    try {
      cmd.constructWork(impala, args);
      fail("No IllegalArgumentException thrown for host"
          + " doesn't exist.");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().toLowerCase().contains("doesn't exist"));
    }

    // assign LLAMA1 to h2
    createRole(LLAMA1_ID, LLAMA_RT, em.findHostByHostId(H2), impala);

    args.setLlama2HostId(H2);

    try {
      cmd.constructWork(impala, args);
      fail("No IllegalArgumentException thrown for host already has llama");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().toLowerCase().contains("already exists"));
    }
  }

  /**
   * An empty dependent list consumes no step. Otherwise the step at the index must stop those
   * services in parallel. For example, step 0 with one dependent verifies step 0 and returns 1.
   */
  protected int checkWorkPrologue(SeqCmdWork work, int step, List<String> orderedDependents) {
    if (!orderedDependents.isEmpty()) {
      TestUtils.verifyParallelServicesStopWork(work.getSteps().get(step++).getWork(),
          CLUSTER_ID, orderedDependents);
    }
    return step;
  }

  protected int checkWorkEpilogue(SeqCmdWork work, int step, List<String> orderedDependents) {
    return checkWorkEpilogue(work, step, orderedDependents, false);
  }

  /**
   * Optionally checks a parallel start of the dependents, then, unless skipped, a
   * DeployClusterClientConfig cluster command. For example, step 3 with one dependent and no skip
   * checks steps 3 and 4 and returns 5.
   */
  protected int checkWorkEpilogue(SeqCmdWork work, int step, List<String> orderedDependents,
      boolean skipClientConfigs) {
    if (!orderedDependents.isEmpty()) {
      TestUtils.verifyParallelServicesStartWork(work.getSteps().get(step++).getWork(),
          CLUSTER_ID, orderedDependents);
    }
    if (!skipClientConfigs) {
      // Verify we run DeployCC at the end
      ExecClusterCmdWork deployCCWork =
          getWorkAs(work.getSteps().get(step++).getWork(), ExecClusterCmdWork.class);
      assertEquals("DeployClusterClientConfig", deployCCWork.getCmdName());
    }
    return step;
  }

  /*
   * Verifies the work items that create the llama roles. If setZkDependency
   * is true, first verifies the work setting the Impala service's ZooKeeper
   * dependency for llama HA. If llama1HostId is non-null, verifies a create
   * role work for llama1Name on that host; likewise for llama2HostId and
   * llama2Name. If kerberized, verifies the credential generation work.
   */
  protected int checkCreateLlamaWork(SeqCmdWork work, int step, String llama1HostId,
      String llama1Name, String llama2HostId, String llama2Name,
      boolean setZkDependency, boolean kerberized) {

    // The checks follow the expected step order: ZooKeeper config, first Llama, second Llama,
    // credentials. Each item that applies consumes exactly one step.
    if (setZkDependency) {
      SetConfigCmdWork setZkWork = getWorkAs(work.getSteps().get(step++).getWork(),
          SetConfigCmdWork.class);
      assertEquals(IMPALA_ID, setZkWork.getServiceId());
      assertEquals(IMPALA_ZK_PS.getTemplateName(), setZkWork.getTemplateName());
    }

    if (llama1HostId != null) {
      CreateRoleCmdWork createLlamaWork = getWorkAs(work.getSteps().get(step++)
          .getWork(), CreateRoleCmdWork.class);
      assertEquals(llama1HostId, createLlamaWork.getHostId());
      assertEquals(LLAMA_RT, createLlamaWork.getRoleType());
      assertEquals(llama1Name, createLlamaWork.getRoleName());
    }
    if (llama2HostId != null) {
      CreateRoleCmdWork createLlamaWork = getWorkAs(work.getSteps().get(step++)
          .getWork(), CreateRoleCmdWork.class);
      assertEquals(llama2HostId, createLlamaWork.getHostId());
      assertEquals(LLAMA_RT, createLlamaWork.getRoleType());
      assertEquals(llama2Name, createLlamaWork.getRoleName());
    }
    if (kerberized) {
      ExecGlobalCmdWork genCredWork = getWorkAs(work.getSteps().get(step++).getWork(),
          ExecGlobalCmdWork.class);
      assertEquals("GlobalWait", genCredWork.getCommandName());
      // getOnlyElement fails unless the GlobalWait work carries exactly one argument, which must
      // be GenerateCredentials.
      assertEquals("GenerateCredentials", Iterables.getOnlyElement(genCredWork.getArgs().getArgs()));
    }
    return step;
  }


  protected static <T> T getWorkAs(CmdWork work, Class<T> expectedClass) {
    // The assignability assertion turns a wrong work type into a test failure before the cast
    // instead of a ClassCastException.
    assertTrue(expectedClass.isAssignableFrom(work.getClass()));
    return expectedClass.cast(work);
  }
}
