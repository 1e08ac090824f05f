package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.rules.RulesEngine;
import com.wellerix.cmf.rules.ServiceConfiguration;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.python.google.common.collect.Maps;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Set Hive on Spark opt in configs to auto. */
@RegisteredVersion("5.7.0")
public class Hive57 extends AbstractUpgradeHandler {
  public static final Logger LOG = LoggerFactory.getLogger(Hive57.class);

  // Hive service configs of these attributes are inserted into the rules session.
  private static final Set<String> SERVICE_ATTRS_TO_INSERT = ImmutableSet.of(
      HiveParams.MAPREDUCE_YARN.getTemplateName()
  );

  private static final String ADD_SPARK_ON_YARN_DEPENDENCY =
      "message.command.service.hive.postUpgrade.addSparkOnYarnDependency";
  private static final String ADD_WEBUI =
      "message.command.service.hive.postUpgrade.addWebUI";

  /**
   * If any of these is already non-default on a HiveServer2 role, all five are left untouched.
   */
  @VisibleForTesting
  static final Set<ParamSpec<Long>> HS2_HIVE_ON_SPARK_AUTO_CONFIGS = ImmutableSet.of(
    HiveParams.HS2_SPARK_EXECUTOR_CORES,
    HiveParams.HS2_SPARK_DRIVER_MEMORY,
    HiveParams.HS2_SPARK_YARN_DRIVER_MEMORY_OVERHEAD,
    HiveParams.HS2_SPARK_EXECUTOR_MEMORY,
    HiveParams.HS2_SPARK_YARN_EXECUTOR_MEMORY_OVERHEAD
  );

  private final ServiceDataProvider sdp;

  public Hive57(ServiceDataProvider sdp) {
    super("HIVE");
    this.sdp = sdp;
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService hive) {
    // Failures are logged, not thrown, so these optional tunings never fail the upgrade. An error
    // in doConvert also skips disabling the web UI, since both share one try.
    try {
      doConvert(em, hive);
      disableHS2WebUI(em, hive);
    } catch (Exception e) {
      LOG.error("Unable to apply Hive on Spark optimizations due to: " +
          e.getMessage(), e);
    }
  }

  @VisibleForTesting
  void doConvert(CmfEntityManager em, DbService hive) throws Exception {
    // One non-default value on any HiveServer2 role counts as a user choice and skips the whole
    // recalculation.
    ParamSpec<Long> optimization = getFirstConfiguredOptimization(hive);
    if (null != optimization) {
      LOG.info(
          "Skipping Hive on Spark optimizations since " +
              optimization.getTemplateName() + " is set to a non-default " +
              "value. Assuming existing configs are satisfactory.");
      return;
    }

    // Map of template name -> ParamSpec for ease of use in the loop
    Map<String, ParamSpec<Long>> autoConfigsByName = Maps.newHashMap();
    for (ParamSpec<Long> ps : HS2_HIVE_ON_SPARK_AUTO_CONFIGS) {
      autoConfigsByName.put(ps.getTemplateName(), ps);
    }

    // We need to set the defaults in auto mode. In order to do so, we run the
    // rules engine and run the HS2 post configuration rule against it. This
    // will evaluate all of the Hive on Spark parameters (and write them out
    // into the session config item set).
    RulesEngine re = sdp.getRulesEngine();
    // The session is created inside try and disposed in finally, so it is released even when rules
    // fail.
    RulesEngine.RulesSession session = null;
    try {
      session = re.begin();
      // The rules read the service handler registry through the global "shr".
      session.setGlobal("shr", sdp.getServiceHandlerRegistry());

      // Every service, group and role in the cluster is inserted, since the rules may rely on
      // other services, such as YARN, for sizing.
      for (DbService svc : em.findServicesInCluster(hive.getCluster())) {
        session.insert(svc);
        for (DbRoleConfigGroup grp : svc.getRoleConfigGroups()) {
          session.insert(grp);
        }
        for (DbRole role : svc.getRoles()) {
          session.insert(role);
        }
      }
      for (DbHost host : hive.getCluster().getHosts()) {
        session.insert(host);
        // Heartbeats carry host resources the rules use to size executor and driver memory.
        session.insert(host.getHeartbeat());
      }

      session.insert(new ServiceConfiguration(hive));
      for (DbConfig c : hive.getEffectiveConfigs()) {
        if (SERVICE_ATTRS_TO_INSERT.contains(c.getAttr())) {
          session.insert(c);
        }
      }
      session.fireRules(RulesEngine.AgendaGroup.POST_CONFIGURATION);

      for (DbConfig c : session.findAllConfigs()) {
        // Identity comparison: only configs tied to this exact Hive service object are applied.
        if (hive != c.getService()) {
          // skip configs for a different service / cluster
          continue;
        }
        if (!c.getConfigScope().equals(Enums.ConfigScope.ROLE_CONFIG_GROUP)) {
          // only set configs at ROLE_CONFIG_GROUP scope
          continue;
        }
        DbRoleConfigGroup grp = c.getRoleConfigGroup();
        // Only HiveServer2 group configs from the auto set are persisted; all other rule output is
        // discarded.
        if (HiveServiceHandler.RoleNames.HIVESERVER2.name().equals(
            grp.getRoleType())) {
          String attr = c.getAttr();
          if (autoConfigsByName.containsKey(attr)) {
            sdp.getOperationsManager().setConfig(
                em,
                autoConfigsByName.get(attr),
                c);
          }
        }
      }
    } finally {
      if (session != null) {
        session.dispose();
      }
    }
  }

  /**
   * Returns the first configured optimization config (if any). If none was
   * found, returns null. Does not differentiate between a Role value being
   * set and an RCG or service level value being set.
   */
  private ParamSpec<Long> getFirstConfiguredOptimization(DbService hive)
      throws Exception {
    // Defaults depend on the service's config release, so values are compared with that release's
    // default.
    Release release = hive.getConfigRelease();

    for (DbRole r : hive.getRolesWithType(
        HiveServiceHandler.RoleNames.HIVESERVER2.name())) {
      for (ParamSpec<Long> ps : HS2_HIVE_ON_SPARK_AUTO_CONFIGS) {
        // Reads the role's effective value, so group or service settings count the same as role
        // overrides.
        Long value = ps.extract(r);
        // Objects.equal treats two nulls as equal, so an unset value with no default counts as
        // default.
        if (!Objects.equal(ps.getDefaultValue(release), value)) {
          // A non-default value was found, so we're good to go
          return ps;
        }
      }
    }

    // If we got here, none were non-default
    return null;
  }


  @Override
  public List<MessageWithArgs> getPostUpgradeMessages() {
    return ImmutableList.of(
        MessageWithArgs.of(ADD_SPARK_ON_YARN_DEPENDENCY),
        MessageWithArgs.of(ADD_WEBUI));
  }

  /**
   * Disables the HiveServer2 WebUI by setting its port to 0.
   */
  @VisibleForTesting
  void disableHS2WebUI(CmfEntityManager em, DbService hive) {
    // The port is set once per role on that role's config group, so groups shared by several roles
    // are set more than once.
    Set<DbRole> hiveServers =
        hive.getRolesWithType(HiveServiceHandler.RoleNames.HIVESERVER2.name());
    for (DbRole r : hiveServers) {
      // Port 0 turns the web UI off; the ADD_WEBUI message tells the user about it.
      sdp.getOperationsManager().setConfig(em,
          HiveParams.HS2_WEBUI_PORT,
          0L,
          hive,
          /* role */null,
          r.getRoleConfigGroup(),
          /* host */null,
          /* hostConfigGroup */null);
    }
  }
}
