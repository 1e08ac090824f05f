package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.EnableLlamaRmCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CmdWorkRoleGetterById;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class EnableLlamaRMCommandTest extends AbstractLlamaRMCommandTest {
  private static final BooleanParamSpec HOSTS_CG_ENABLED_PS = ResourceManagementParams.ENABLED;

  // YARN
  private static final ParamSpec<Boolean> YARN_CG_ENABLED_PS =
      YarnParams.YARN_ENABLE_CGROUPS;
  private static final ParamSpec<Boolean> YARN_LINUX_CTR_PS =
      YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS;
  private static final NumericParamSpec RM_MEM_MIN_PS =
      YarnParams.RM_SCHEDULER_MEMORY_MIN;
  private static final NumericParamSpec RM_VCORES_MIN_PS =
      YarnParams.RM_SCHEDULER_VCORES_MIN;

  // Impala
  private static final MemoryParamSpec NM_CTR_MEM_PS = YarnParams.NM_CONTAINER_MEMORY;
  private static final MemoryParamSpec IMPALAD_MEM_LIMIT_PS =
      ImpalaParams.IMPALAD_MEMORY_LIMIT;

  private static final long NM_RCG_CTR_MEM_VAL = 1000L;

  /**
   * Simple class for expected config updates.
   */
  private static class ConfigUpdate {
    private final ParamSpec<?> ps;
    private final Long serviceId;
    private final Long rcgId;
    private final Long roleId;

    private ConfigUpdate(ParamSpec<?> ps, Long serviceId, Long rcgId,
        Long roleId) {
      this.ps = ps;
      this.serviceId = serviceId;
      this.rcgId = rcgId;
      this.roleId = roleId;
    }

    public ParamSpec<?> getPs() {
      return ps;
    }

    public Long getServiceId() {
      return serviceId;
    }

    public Long getRcgId() {
      return rcgId;
    }

    public Long getRoleId() {
      return roleId;
    }
  }

  /**
   * Update ids say at which level a step is expected: service only, or RCG plus role, where the
   * role step removes the override.
   */
  private static final ConfigUpdate YARN_CG_ENABLED_UPDATE =
      new ConfigUpdate(YARN_CG_ENABLED_PS, YARN_ID, null, null);
  private static final ConfigUpdate YARN_LINUX_CTR_UPDATE =
      new ConfigUpdate(YARN_LINUX_CTR_PS, YARN_ID, null, null);
  private static final ConfigUpdate RM_MEM_MIN_UPDATE =
      new ConfigUpdate(RM_MEM_MIN_PS, null, RM_RCG_ID, RM_ID);
  private static final ConfigUpdate RM_VCORES_MIN_UPDATE =
      new ConfigUpdate(RM_VCORES_MIN_PS, null, RM_RCG_ID, RM_ID);
  private static final ConfigUpdate IMPALA_YARN_UPDATE =
      new ConfigUpdate(IMPALA_YARN_PS, IMPALA_ID, null, null);
  private static final ConfigUpdate IMPALA_DYNAMIC_RESOURCE_POOLS_UPDATE =
      new ConfigUpdate(ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED, IMPALA_ID, null,
          null);
  /**
   * Only the RCG level is expected for the impalad memory limit, with no role step, although
   * setupClusterWithRMConfigs also creates a role override for it.
   */
  private static final ConfigUpdate IMPALAD_MEM_LIMIT_UPDATE =
      new ConfigUpdate(IMPALAD_MEM_LIMIT_PS, null, IMPALAD_RCG_ID, null);

  private static final ImmutableList<ConfigUpdate> ALL_YARN_UPDATES =
      ImmutableList.of(YARN_CG_ENABLED_UPDATE, YARN_LINUX_CTR_UPDATE,
          RM_MEM_MIN_UPDATE,
          RM_VCORES_MIN_UPDATE);

  private static final ImmutableList<ConfigUpdate> ALL_IMPALA_UPDATES =
      ImmutableList.of(IMPALA_YARN_UPDATE, IMPALAD_MEM_LIMIT_UPDATE,
          IMPALA_DYNAMIC_RESOURCE_POOLS_UPDATE);

  private EnableLlamaRMCommand cmd =
      new EnableLlamaRMCommand(sh, sdp);

  @Test
  public void testRMAlreadyEnabled() {
    setupCluster(false /* create zk */, true,
                 false /* kerberized */);
    DbService impala = em.findService(IMPALA_ID);

    // No llama role - available
    Assert.assertNull(cmd.checkAvailabilityImpl(impala));

    // One llama role - already enabled
    createRole(LLAMA1_ID, LLAMA_RT, em.findHostByHostId("h1"), impala);
    MessageWithArgs msg = cmd.checkAvailabilityImpl(impala);
    Assert.assertEquals(EnableLlamaRMCommand.RMMessageKeys.LLAMA_RM_ALREADY_ENABLED.getKey(),
        msg.messageId);
  }

  @Test
  public void testYarnAvailability() {
    DbCluster cluster = setupCluster(false /* create zk */,
        false, false /* kerberized */);
    DbService impala = em.findService(IMPALA_ID);

    // No YARN - not available
    MessageWithArgs msg = cmd.checkAvailabilityImpl(impala);
    // Without YARN the command is unavailable with the dependent-service-not-found message.
    Assert.assertEquals("message.command.enableHA.dependentServiceNotFound", msg.messageId);

    // include yarn - available
    addYarn(cluster);
    Assert.assertNull(cmd.checkAvailabilityImpl(impala));

  }

  @Test
  public void testZkValidation() {
    EnableLlamaRmCmdArgs args = new EnableLlamaRmCmdArgs();
    args.setLlama1HostId("h1");
    checkZkValidation(cmd, args);
  }

  @Test
  public void testHostValidation() {
    // Set up a cluster with a zookeeper, host but no llama
    setupCluster();

    DbService impala = em.findService(IMPALA_ID);

    EnableLlamaRmCmdArgs args = new EnableLlamaRmCmdArgs();
    // Create a standby llama without a primary one should result in error
    args.setZkIdForAutoFailover(ZK_ID);
    // Setting a ZooKeeper id for failover without a primary host is rejected as a missing hostId.
    try {
      cmd.constructWork(impala, args);
      Assert.fail("No IllegalArgumentException thrown for missing " +
          "primary hostId argument");
    } catch (IllegalArgumentException e) {
      Assert.assertTrue(
          e.getMessage().toLowerCase().contains("missing argument: hostid"));
    }

    // Set the primary llama should work
    args.setLlama1HostId("h1");
    cmd.constructWork(impala, args);

    // Create llama on the same host as the primary should result in error
    args.setLlama2HostId("h1");
    try {
      cmd.constructWork(impala, args);
      Assert.fail("No IllegalArgumentException thrown for " +
          "same primary and standby host");
    } catch (IllegalArgumentException e) {
      Assert.assertTrue(e.getMessage().toLowerCase().contains("distinct"));
    }

    // Create llama on a bogus host should result in error
    args.setLlama2HostId("h2");
    args.setLlama1HostId("bogus");
    try {
      cmd.constructWork(impala, args);
      Assert.fail("No IllegalArgumentException thrown for host doesn't exist.");
    } catch (IllegalArgumentException e) {
      Assert.assertTrue(e.getMessage().toLowerCase().contains("doesn't exist"));
    }

    // Create llama on a host with one already exists should result in error
    createRole(LLAMA1_ID, LLAMA_RT, em.findHostByHostId("h1"), impala);
    args.setLlama1HostId("h1");
    try {
      cmd.constructWork(impala, args);
      Assert.fail("No IllegalArgumentException thrown for host already has llama");
    } catch (IllegalArgumentException e) {
      Assert.assertTrue(e.getMessage().toLowerCase().contains("already exists"));
    }

    checkStandbyHostValidation(cmd, args);
  }

  /**
   * Test cgroups validation on hosts. Cgroups must be enabled on every host
   * with a NodeManager.
   */
  @Test
  public void testHostCgroupsValidation() {
    setupCluster();
    DbService impala = em.findService(IMPALA_ID);
    DbService yarn = em.findService(YARN_ID);
    DbHost h1 = em.findHostByHostId("h1");
    DbHost h2 = em.findHostByHostId("h2");

    // Set up args
    EnableLlamaRmCmdArgs args = new EnableLlamaRmCmdArgs();
    args.setLlama1HostId("h1");

    // No NodeManagers - no error
    checkHostCgroupsCmdWork(impala, args, false);

    // Add a NM for host h1
    createRole(NM1_ID, NM_RT, h1, yarn);
    // cgroups not enabled for h1
    checkHostCgroupsCmdWork(impala, args, true);

    // create cgroups override for host h1
    createConfig(h1, HOSTS_CG_ENABLED_PS, true);
    // cgroups enabled for h1
    checkHostCgroupsCmdWork(impala, args, false);

    // Add a NM for host h2
    createRole(NM2_ID, NM_RT, h2, yarn);
    // cgroups not enabled for h2
    checkHostCgroupsCmdWork(impala, args, true);

    // create cgroups override for host h2
    createConfig(h2, HOSTS_CG_ENABLED_PS, true);
    // cgroups enabled for h2
    checkHostCgroupsCmdWork(impala, args, false);
  }

  /**
   * Validate host cgroups for current setup.
   *
   * @param args {@code EnableLlamaRmCmdArgs}
   * @param iseExpected {@code IllegalStateException} expected
   */
  private void checkHostCgroupsCmdWork(DbService impala,
      EnableLlamaRmCmdArgs args, boolean iseExpected) {
    try {
      cmd.constructWork(impala, args);
      if (iseExpected) {
        Assert.fail("No IllegalStateException thrown for Cgroups not enabled");
      }
    } catch (IllegalStateException e) {
      if (iseExpected) {
        Assert.assertTrue(e.getMessage().toLowerCase().contains("cgroups"));
      } else {
        Assert.fail("Unexpected IllegalStateException: " + e);
      }
    }
  }

  /**
   * Test logic to determine running dependents of a service.
   */
  @Test
  public void testGetRunningDependents() {
    setupCluster();
    DbService impala = em.findService(IMPALA_ID);
    DbService yarn = em.findService(YARN_ID);
    DbService hive = em.findService(HIVE_ID);
    DbService oozie = em.findService(OOZIE_ID);
    DbService hue = em.findService(HUE_ID);
    // Impala and YARN themselves are expected among the dependents alongside the services that
    // depend on YARN.
    Set<DbService> expectedDependents = ImmutableSet.of(impala, yarn, hive, oozie, hue);
    checkDependents(yarn, impala, expectedDependents);

    // Setup yarn-as-default service filtering.
    createConfig(impala, IMPALA_YARN_PS, yarn);
    // All other services should still be dependents.
    checkDependents(yarn, impala, expectedDependents);

    // Remove oozie from running roles.
    Mockito.when(oozie.hasRunningRoles()).thenReturn(false);
    checkDependents(yarn, impala, Sets.difference(expectedDependents, ImmutableSet.of(oozie)));
  }

  private void checkDependents(DbService yarn, DbService impala, Set<DbService> expectedDependents) {
    Set<DbService> deps = cmd.getRunningDependents(em, shr, yarn, impala);
    // The result is copied into a HashSet so the comparison ignores order and the concrete
    // collection type.
    Assert.assertTrue(expectedDependents.equals(Sets.newHashSet(deps)));
  }

  @Test
  public void testNonHAWork() {
    EnableLlamaRmCmdArgs args = new EnableLlamaRmCmdArgs();
    args.setLlama1HostId("h1");
    testCmdWork(args, false /* setZkDependency */, false /* kerberized */);
  }

  @Test
  public void testNonHANoRestartWork() {
    EnableLlamaRmCmdArgs args = new EnableLlamaRmCmdArgs();
    args.setLlama1HostId("h1");
    args.setSkipRestart(true);
    testCmdWork(args, false /* setZkDependency */, false /* kerberized */);
  }

  /**
   * Checks that configs already set to the required values need no update
   * work.
   */
  @Test
  public void testNonHASetConfigsWork() {
    DbCluster cluster = setupClusterWithRMConfigs(true /* with zookeeper */,
        false /* not kerberized */);
    EnableLlamaRmCmdArgs args = new EnableLlamaRmCmdArgs();
    args.setLlama1HostId("h1");
    testCmdWork(cluster, args, false /* setZkDependency */,
        false /* kerberized */, ALL_YARN_UPDATES, ALL_IMPALA_UPDATES);

    DbService yarn = em.findService(YARN_ID);
    DbService impala = em.findService(IMPALA_ID);
    DbRoleConfigGroup rmRcg = em.findRoleConfigGroup(RM_RCG_ID);
    DbRoleConfigGroup impaladRcg = em.findRoleConfigGroup(IMPALAD_RCG_ID);

    // Test without YARN CG enabled.
    createConfig(yarn, YARN_LINUX_CTR_PS, true);
    // A zero RM memory minimum set only at the RCG level, together with the container executor set
    // to true, marks those two updates as already satisfied.
    setConfigInRcgOnly(rmRcg, RM_MEM_MIN_PS, 0L);
    // 1048576000 at the RCG with no role override is treated as the required impalad limit, so its
    // update drops out.
    setConfigInRcgOnly(impaladRcg, IMPALAD_MEM_LIMIT_PS, 1048576000L);
    Collection<ConfigUpdate> yarnUpdates = collectionDiff(ALL_YARN_UPDATES,
        ImmutableList.of(YARN_LINUX_CTR_UPDATE, RM_MEM_MIN_UPDATE));
    Collection<ConfigUpdate> impalaUpdates = collectionDiff(ALL_IMPALA_UPDATES,
        ImmutableList.of(IMPALAD_MEM_LIMIT_UPDATE));
    testCmdWork(cluster, args, false /* setZkDependency */,
        false /* kerberized */, yarnUpdates, impalaUpdates);

    // Test with YARN CG enabled.
    createConfig(yarn, YARN_CG_ENABLED_PS, true);
    setConfigInRcgOnly(rmRcg, RM_VCORES_MIN_PS, 0L);
    createConfig(impala, IMPALA_YARN_PS, yarn);
    createConfig(impala, ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED, true);
    // All configs now have the required values; no updates should be required.
    Set<ConfigUpdate> noUpdates = ImmutableSet.of();
    testCmdWork(cluster, args, false /* setZkDependency */,
        false /* kerberized */, noUpdates, noUpdates);
  }

  @Test
  public void testHAWork() {
    EnableLlamaRmCmdArgs args = new EnableLlamaRmCmdArgs();
    args.setLlama1HostId("h1");
    args.setLlama2HostId("h2");
    args.setZkIdForAutoFailover(ZK_ID);
    testCmdWork(args, true, false /* kerberized */);
  }

  @Test
  public void testHAZkDependencyAlreadySetWork() {
    DbCluster cluster =
        setupClusterWithRMConfigs(true /* with zookeeper */,
            false /* not kerberized */);
    EnableLlamaRmCmdArgs args = new EnableLlamaRmCmdArgs();
    args.setLlama1HostId("h1");
    args.setLlama2HostId("h2");
    DbService impala = em.findService(IMPALA_ID);
    DbService zk = em.findService(ZK_ID);
    // The Impala ZooKeeper dependency is set beforehand, so no step for it is expected.
    createConfig(impala, IMPALA_ZK_PS, zk);
    testCmdWork(cluster, args, false /* setZkDependency */,
        false /* kerberized */, ALL_YARN_UPDATES, ALL_IMPALA_UPDATES);
  }

  @Test
  public void testCreatedNamedLlamaRolesWork() {
    EnableLlamaRmCmdArgs args = new EnableLlamaRmCmdArgs();
    args.setLlama1HostId("h1");
    args.setLlama1RoleName("llama1");
    args.setLlama2HostId("h2");
    args.setLlama2RoleName("llama2");
    args.setZkIdForAutoFailover(ZK_ID);
    testCmdWork(args, true, false /* kerberized */);
  }

  @Test
  public void testKerberizedWork() {
    EnableLlamaRmCmdArgs args = new EnableLlamaRmCmdArgs();
    args.setLlama1HostId("h1");
    testCmdWork(args, false /* setZkDependency */, true /* kerberized */);
  }

  @Test
  public void testI18nKeys() {
    // Every message key of the command must resolve to a translated message.
    for (I18nKey key : EnableLlamaRMCommand.RMMessageKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  /**
   * Sets up the cluster with RM and Impala configs that must be updated unless
   * indicated otherwise.
   *
   * @param createZk set up zookeeper
   * @param kerberized set kerberos flag
   * @return cluster database entity
   */
  private DbCluster setupClusterWithRMConfigs(boolean createZk, boolean kerberized) {
    DbCluster cluster = setupCluster(createZk, true,
                                     kerberized);
    DbService yarn = em.findService(YARN_ID);
    DbService impala = em.findService(IMPALA_ID);
    DbHost h1 = em.findHostByHostId("h1");
    DbRoleConfigGroup rmRcg = em.findRoleConfigGroup(RM_RCG_ID);
    DbRoleConfigGroup nmRcg = em.findRoleConfigGroup(NM_RCG_ID);
    DbRoleConfigGroup impaladRcg = em.findRoleConfigGroup(IMPALAD_RCG_ID);

    // Create roles on host h1.
    DbRole rm = createRole(RM_ID, rmRcg, h1, yarn);
    DbRole nm = createRole(NM1_ID, nmRcg, h1, yarn);
    DbRole impalad = createRole(IMPALA_ID, impaladRcg, h1, impala);

    // Enable cgroups for host h1, disable YARN cgroups and the linux container
    // executor; impala's yarn service stays unset.
    createConfig(h1, HOSTS_CG_ENABLED_PS, true);
    createConfig(yarn, YARN_CG_ENABLED_PS, false);
    createConfig(yarn, YARN_LINUX_CTR_PS, false);
    Assert.assertNull(impala.getServiceConfigsMap().get(IMPALA_YARN_PS.getTemplateName()));

    // Create non-zero values for YARN memory and cpu configs at the RM RCG
    // level and overrides for the RM role.
    createConfig(rmRcg, RM_MEM_MIN_PS, NM_RCG_CTR_MEM_VAL);
    createRoleConfig(rm, RM_MEM_MIN_PS, NM_RCG_CTR_MEM_VAL * 2);
    createConfig(rmRcg, RM_VCORES_MIN_PS, 1L);
    createRoleConfig(rm, RM_VCORES_MIN_PS, 2L);

    // Set default for Impala and YARN configs.
    createConfig(nmRcg, NM_CTR_MEM_PS, NM_RCG_CTR_MEM_VAL);
    createRoleConfig(nm, NM_CTR_MEM_PS, NM_RCG_CTR_MEM_VAL * 2);
    createConfig(impaladRcg, IMPALAD_MEM_LIMIT_PS, 3000L);
    createRoleConfig(impalad, IMPALAD_MEM_LIMIT_PS, 4000L);

    return cluster;
  }

  /**
   * Sets the role config and also adds a matching role-scope override to the service's immutable
   * configs, since the command can see overrides through either path.
   */
  private <T> void createRoleConfig(DbRole role, ParamSpec<T> ps, T value) {
    createConfig(role, ps, value);
    DbService service = role.getService();
    DbConfig config1 = newMockRoleOverrideConfig(role, ps.getTemplateName());
    Set<DbConfig> serviceConfigs = Sets.newHashSet();
    // The existing set is copied first, so earlier overrides on the same service are kept when the
    // stub is replaced.
    serviceConfigs.addAll(service.getImmutableConfigs());
    serviceConfigs.add(config1);
    Mockito.when(service.getImmutableConfigs())
        .thenReturn(ImmutableSet.copyOf(serviceConfigs));
  }

  /**
   * Set the value for a config at the RCG level and ensure it doesn't exist at the
   * role level either as a config or in the role overrides.
   *
   * @param rcg Role config group
   * @param ps Param spec
   * @param value Value
   */
  private <T> void setConfigInRcgOnly(DbRoleConfigGroup rcg, ParamSpec<T> ps, T value) {
    createConfig(rcg, ps, value);

    // Remove any role level overrides - both in the service config and the
    // role configs.
    DbService service = rcg.getService();
    String roleType = rcg.getRoleType();
    List<DbConfig> roleOverrides = Lists.newArrayList();
    for (DbRole role : rcg.getRoles()) {
      Map<String, String> configs = Maps.newHashMap();
      configs.putAll(role.getConfigsMap());
      configs.remove(ps.getTemplateName());
      Mockito.when(role.getConfigsMap()).thenReturn(ImmutableMap.copyOf(configs));
      roleOverrides.add(newMockRoleOverrideConfig(role, ps.getTemplateName()));
    }

    Set<DbConfig> newConfigs = Sets.newHashSet();
    Set<DbConfig> oldConfigs = service.getImmutableConfigs();
    for (DbConfig old : oldConfigs) {
      for (DbConfig override : roleOverrides) {
        // Skip role level overrides of this config for the rcg's role type.
        if (old.getConfigScope() == override.getConfigScope() &&
            old.getAttr().equals(override.getAttr()) &&
            old.getRole().getRoleType().equals(roleType)) {
          continue;
        }
        newConfigs.add(old);
      }
    }
    Mockito.when(service.getImmutableConfigs()).thenReturn(ImmutableSet.copyOf(newConfigs));
  }

  private DbConfig newMockRoleOverrideConfig(DbRole role, String templateName) {
    DbConfig config = Mockito.mock(DbConfig.class);
    Mockito.when(config.getRole()).thenReturn(role);
    Mockito.when(config.getConfigScope()).thenReturn(Enums.ConfigScope.ROLE);
    Mockito.when(config.getAttr()).thenReturn(templateName);
    return config;
  }

  /**
   * Create a cluster with a ZooKeeper service and host h1 and h2.
   * Then calls the command with the passed in arguments and performs various
   * checks on the resulting work.
   */
  private void testCmdWork(EnableLlamaRmCmdArgs args, boolean setZkDependency,
                           boolean kerberized) {
    DbCluster cluster = setupClusterWithRMConfigs(true, kerberized);
    testCmdWork(cluster, args, setZkDependency, kerberized,
        ALL_YARN_UPDATES, ALL_IMPALA_UPDATES);
  }

  /**
   * Call the command with the passed in arguments and performs various checks
   * on the resulting work.
   */
  private void testCmdWork(DbCluster cluster, EnableLlamaRmCmdArgs args,
      boolean setZkDependency, boolean kerberized,
      Collection<ConfigUpdate> expectedYarnUpdates,
      Collection<ConfigUpdate> expectedImpalaUpdates) {
    // Oozie is reported as not running, so it is left out of the dependents list checked below.
    DbService oozie = em.findService(OOZIE_ID);
    Mockito.when(oozie.hasRunningRoles()).thenReturn(false);

    DbService impala = em.findService(IMPALA_ID);
    CmdWork cmdWork = cmd.constructWork(impala, args);
    SeqCmdWork work = (SeqCmdWork) cmdWork;
    int expectedSteps = countSteps(args, setZkDependency, kerberized,
        expectedYarnUpdates, expectedImpalaUpdates);
    Assert.assertEquals(expectedSteps, work.getSteps().size());

    // Check Work
    int i = 0;
    // Role names of the running dependents expected in the prologue and epilogue; oozie1 is absent
    // because of the stub above.
    List<String> dependents = ImmutableList.of("yarn1", "hive1", "impala1", "hue1");
    List<String> empty = ImmutableList.of();

    // Command name, refresh configs, check CG work.
    i = checkWorkPrologue(work, i, (args.getSkipRestart() ? empty : dependents));

    // Configuration overrides.
    i = checkConfigUpdateWork(work, i, expectedYarnUpdates);
    i = checkConfigUpdateWork(work, i, expectedImpalaUpdates);

    // Create llama roles
    i = checkCreateLlamaWork(work, i, args.getLlama1HostId(),
                             args.getLlama1RoleName(), args.getLlama2HostId(),
                             args.getLlama2RoleName(), setZkDependency,
                             kerberized);

    // Epilogue.
    i = checkWorkEpilogue(work, i, (args.getSkipRestart() ? empty : dependents),
        args.getSkipRestart());

    // Final validations
    Assert.assertEquals(i, work.getSteps().size());
  }

  /**
   * Checks one nested SeqCmdWork of config updates and returns the next top-level step index; an
   * empty collection means no step was emitted, so the index is returned unchanged.
   */
  private int checkConfigUpdateWork(SeqCmdWork work, int step,
      Collection<ConfigUpdate> expectedUpdates) {
    if (expectedUpdates.isEmpty()) {
      // No work if no updates.
      return step;
    }
    // Config update.
    SeqCmdWork updateWork = getWorkAs(
        work.getSteps().get(step++).getWork(), SeqCmdWork.class);
    int expectedUpdateSteps = countUpdateSteps(expectedUpdates);
    Assert.assertEquals(expectedUpdateSteps, updateWork.getSteps().size());

    // Each update has its steps in order: service, rcg, role.
    int i = 0;
    for (ConfigUpdate update : expectedUpdates) {
      if (update.getServiceId() != null) {
        SetConfigCmdWork cfgWork = getWorkAs(updateWork.getSteps().get(
            i++).getWork(), SetConfigCmdWork.class);
        Assert.assertEquals(update.getServiceId(), cfgWork.getServiceId());
        Assert.assertEquals(update.getPs().getTemplateName(), cfgWork.getTemplateName());
      }
      if (update.getRcgId() != null) {
        SetConfigCmdWork cfgWork = getWorkAs(updateWork.getSteps().get(
            i++).getWork(), SetConfigCmdWork.class);
        Assert.assertEquals(update.getRcgId(), cfgWork.getRcgId());
        Assert.assertEquals(update.getPs().getTemplateName(), cfgWork.getTemplateName());
      }
      // A role-level step clears the override instead of setting it, so its value must be null;
      // the RCG step above carries the actual value.
      if (update.getRoleId() != null) {
        SetConfigCmdWork cfgWork = getWorkAs(updateWork.getSteps().get(
          i++).getWork(), SetConfigCmdWork.class);
        CmdWorkRoleGetterById roleGetter =
            (CmdWorkRoleGetterById) cfgWork.getRoleGetter();
        Assert.assertEquals(update.getRoleId().longValue(), roleGetter.getRoleId());
        Assert.assertEquals(update.getPs().getTemplateName(), cfgWork.getTemplateName());
        // A null value here is what removes the role override created in
        // setupClusterWithRMConfigs.
        Assert.assertNull(cfgWork.getValue());
      }
    }
    Assert.assertEquals(expectedUpdateSteps, i);
    return step;
  }

  /**
   * Predicts the number of top-level steps so a mismatch fails before any step is inspected. For
   * example, an HA run with restart, both update lists non-empty, ZooKeeper dependency set and no
   * kerberos gives 1 + 1 + 1 + 1 + 1 + 1 + 2 = 8 steps.
   */
  private int countSteps(EnableLlamaRmCmdArgs args, boolean setZkDependency,
      boolean kerberized, Collection<ConfigUpdate> expectedYarnUpdates,
      Collection<ConfigUpdate> expectedImpalaUpdates) {
    // One for the stop/refresh/start steps that are subclass dependent.
    int steps = args.getSkipRestart() ? 0 : 1;
    if (!expectedYarnUpdates.isEmpty()) {
      steps++;
    }
    if (!expectedImpalaUpdates.isEmpty()) {
      steps++;
    }
    if (setZkDependency) {
      steps++;
    }
    if (args.getLlama1HostId() != null) {
      steps++;
    }
    if (args.getLlama2HostId() != null) {
      steps++;
    }
    if (kerberized) {
      steps++;
    }
    // These two steps are the restart of running dependents and the restart of Impala, so skipping
    // restart removes both together with the prologue step.
    if (! args.getSkipRestart()) {
      // Restarting running dependencies and restarting impala
      steps += 2;
    }
    return steps;
  }

  /**
   * Each non-null id in an update stands for one SetConfigCmdWork. For example, RM_MEM_MIN_UPDATE
   * has an RCG and a role id, so it counts 2; YARN_CG_ENABLED_UPDATE counts 1. All YARN updates
   * give 1 + 1 + 2 + 2 = 6.
   */
  private int countUpdateSteps(Collection<ConfigUpdate> updates) {
    int steps = 0;
    for (ConfigUpdate update : updates) {
      if (update.getServiceId() != null) {
        steps++;
      }
      if (update.getRcgId() != null) {
        steps++;
      }
      if (update.getRoleId() != null) {
        steps++;
      }
    }
    return steps;
  }

  /**
   * Returns a live filtered view of c1 without the elements of c2, keeping c1's order, which
   * checkConfigUpdateWork relies on. Matching uses equals, and ConfigUpdate does not override it,
   * so the same constant instances must be passed.
   */
  private <T> Collection<T> collectionDiff(Collection<T> c1, Collection<T> c2) {
    return Collections2.filter(c1, Predicates.not(Predicates.in(c2)));
  }
}
