/*
 * Applies Auto-TLS configuration, or removes it, on the existing services in one of three scopes:
 * every service, only services without a cluster, or the services of one cluster. Unless it is
 * disabling, doWork first refuses to run when the SCM-wide Auto-TLS setting is not ALL. It then
 * builds a service filter from the scope flags and asks each matching service's handler and role
 * handlers for their Auto-TLS config changes. Those changes go through one of the three
 * performConfigChanges overloads, which turn each entry into a SetConfigCmdWork and run it at once
 * in the same context. The disableTls flag and revMsg are both fixed at construction, and they
 * decide which values are written and which revision message is used.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.scm.ScmParams.AutoTLSServicesType;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command Work for ConfigureAutoTLS commands.
 *
 */
public class ConfigureAutoTlsServicesCmdWork extends AbstractCmdWork {

  private static Logger LOG = LoggerFactory.getLogger(ConfigureAutoTlsServicesCmdWork.class);

  /**
   * When true, every service is selected, whether or not it belongs to a cluster; the constructor
   * forbids combining it with configureOnlyMgmt.
   */
  private boolean configureAllServices; // All services including mgmt
  /**
   * When true, only services with no cluster are selected.
   */
  private boolean configureOnlyMgmt;
  /**
   * When true, TLS_ENABLED params are written as false and all other Auto-TLS params as null
   * instead of the handler-supplied values, and doWork skips the SCM Auto-TLS check.
   */
  private boolean disableTls;
  // Cluster to whose services will be Auto-TLS enabled
  // Used only when configureAllServices and configureOnlyMgmt are false
  private Long clusterId;
  /**
   * Revision message key chosen in the constructor from disableTls; each key takes one argument,
   * the display name of the service, role or group being changed. The no-arg constructor leaves it
   * null.
   */
  private ConfigureAutoTlsServicesCommand.I18nKeys revMsg;

  /**
   * Mgmt scope passes -1 as the cluster id, which the constructor requires whenever a non-cluster
   * scope is chosen.
   */
  public static ConfigureAutoTlsServicesCmdWork forMgmt() {
    return new ConfigureAutoTlsServicesCmdWork(false, true, -1, false);
  }

  /**
   * The cluster id is unboxed into the constructor's long parameter, so it must not be null.
   */
  public static ConfigureAutoTlsServicesCmdWork forCluster(Long clusterId) {
    return new ConfigureAutoTlsServicesCmdWork(false, false, clusterId, false);
  }

  public static ConfigureAutoTlsServicesCmdWork forAllServices() {
    return new ConfigureAutoTlsServicesCmdWork(true, false, -1, false);
  }

  /**
   * Same scope as forAllServices, but TLS settings are removed rather than applied.
   */
  public static ConfigureAutoTlsServicesCmdWork disableAllServices() {
    return new ConfigureAutoTlsServicesCmdWork(true, false, -1, true);
  }

  public static ConfigureAutoTlsServicesCmdWork disableCluster(Long clusterId) {
    return new ConfigureAutoTlsServicesCmdWork(false, false, clusterId, true);
  }

  /**
   * Leaves both scope flags and disableTls false and clusterId null, so doWork would use the
   * cluster filter, which then matches only services whose cluster id is also null.
   */
  public ConfigureAutoTlsServicesCmdWork() {
  }

  protected ConfigureAutoTlsServicesCmdWork(boolean configureAllServices,
      boolean configureOnlyMgmt, long clusterId, boolean disableTls) {
    // Throws IllegalStateException if both scopes are requested at once; for example, the
    // arguments (true, true, -1, false) fail here.
    Preconditions.checkState(!configureAllServices || !configureOnlyMgmt);
    if (configureAllServices || configureOnlyMgmt) {
      // The two non-cluster scopes must not carry a real cluster id; only -1 is accepted.
      Preconditions.checkState(clusterId == -1L);
    }
    this.configureAllServices = configureAllServices;
    this.configureOnlyMgmt = configureOnlyMgmt;
    this.clusterId = clusterId;
    this.disableTls = disableTls;
    revMsg = disableTls ? ConfigureAutoTlsServicesCommand.I18nKeys.REV_MSG_DISABLE
        : ConfigureAutoTlsServicesCommand.I18nKeys.REV_MSG;
  }

  private void performConfigChanges(Map<ParamSpec<?>, String> configs,
      DbService service, CmdWorkCtx ctx) {
    SetConfigCmdWork setConfig;
    for (Map.Entry<ParamSpec<?>, String> config : configs.entrySet()) {
      ParamSpec param = config.getKey();
      LOG.info("Setting param: " + param.getDisplayName());
      // For TLS_ENABLED params, the string value "true" with disableTls false gives true, while
      // "true" with disableTls true, or any other string, gives false.
      if (param.getLabels().contains(ParamSpecLabel.TLS_ENABLED)) {
        // configs has value of form String from the map. Needs to be converted
        // to Boolean
        setConfig = SetConfigCmdWork.forService(service, param,
            config.getValue().equals(Boolean.TRUE.toString()) && !disableTls,
            MessageWithArgs.of(revMsg, service.getDisplayName()));
      } else {
        // if disableTls, set everything to null (delete configuration),
        // otherwise set it to the Auto-TLS value
        setConfig = SetConfigCmdWork.forService(service, param,
          disableTls ? null : config.getValue(),
          MessageWithArgs.of(revMsg, service.getDisplayName()));
      }
      // Each change is applied immediately in the caller's context, one SetConfigCmdWork per
      // entry, in the map's iteration order.
      setConfig.doWork(ctx);
    }
  }

  /**
   * Same conversion rules as the service overload, applied to a single role.
   */
  private void performConfigChanges(Map<ParamSpec<?>, String> configs,
      DbRole role, CmdWorkCtx ctx) {
    SetConfigCmdWork setConfig;
    for (Map.Entry<ParamSpec<?>, String> config : configs.entrySet()) {
      ParamSpec param = config.getKey();
      LOG.info("Setting param: " + param.getDisplayName());
      if (param.getLabels().contains(ParamSpecLabel.TLS_ENABLED)) {
        setConfig = SetConfigCmdWork.forRole(role, param,
            config.getValue().equals(Boolean.TRUE.toString()) && !disableTls,
            MessageWithArgs.of(revMsg, role.getDisplayName()));
      } else {
        // if disableTls, set everything to null (delete configuration),
        // otherwise set it to the Auto-TLS value
        setConfig = SetConfigCmdWork.forRole(role, param,
          disableTls ? null : config.getValue(),
          MessageWithArgs.of(revMsg, role.getDisplayName()));
      }
      setConfig.doWork(ctx);
    }
  }

  /**
   * Same rules again for a role config group; doWork calls this both for groups that have roles
   * and for an empty base group.
   */
  private void performConfigChanges(Map<ParamSpec<?>, String> configs,
      DbRoleConfigGroup rcg, CmdWorkCtx ctx) {
    SetConfigCmdWork setConfig;
    for (Map.Entry<ParamSpec<?>, String> config : configs.entrySet()) {
      ParamSpec param = config.getKey();
      LOG.info("Setting param: " + param.getDisplayName());
      if (param.getLabels().contains(ParamSpecLabel.TLS_ENABLED)) {
        setConfig = SetConfigCmdWork.forRCG(rcg, param,
            config.getValue().equals(Boolean.TRUE.toString()) && !disableTls,
            MessageWithArgs.of(revMsg, rcg.getDisplayName()));
      } else {
        setConfig = SetConfigCmdWork.forRCG(rcg, param,
          disableTls ? null : config.getValue(),
          MessageWithArgs.of(revMsg, rcg.getDisplayName()));
      }
      setConfig.doWork(ctx);
    }
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    if (disableTls) {
      LOG.info("Disabling TLS for existing services");
    } else {
      LOG.info("Configuring existing services to use Auto-TLS");
    }
    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    CmfEntityManager cmf = ctx.getCmfEM();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // Return error if Auto-TLS is not enabled for all services
    if (!disableTls) {
      // The Auto-TLS services setting is read from the SCM config. Enabling goes ahead only when
      // it is ALL, so any other value ends the work with NOT_ENABLED before any config is touched.
      AutoTLSServicesType autoTlsType =
          ScmHandler.getScmConfigValue(ScmParams.AUTO_TLS_SERVICES,
          ctx.getCmfEM().getScmConfigProvider());
      if (autoTlsType != AutoTLSServicesType.ALL) {
        return WorkOutputs.failure(ctx.getCommandId(),
            ConfigureAutoTlsServicesCommand.I18nKeys.NOT_ENABLED.getKey());
      }
    }
    Predicate<DbService> predicate;
    // The scope flags are checked in this order; the constructor guarantees that at most one of
    // them is true.
    if (configureAllServices) {
      predicate = new Predicate<DbService>() {
        @Override
        public boolean apply(DbService input) {
          // No filters. All services
          return true;
        }
      };
    } else if (configureOnlyMgmt) {
      predicate = new Predicate<DbService>() {
        @Override
        public boolean apply(DbService input) {
          // All services with no cluster
          return input.getCluster() == null;
        }
      };
    } else {
      predicate = new Predicate<DbService>() {
        @Override
        public boolean apply(DbService input) {
          // Services without a cluster are excluded before the id comparison, which would
          // otherwise call getId on a null cluster.
          if (input.getCluster() == null) {
            // No cluster membership. (Mgmt Services)
            return false;
          } else {
            // Cluster matches
            return Objects.equal(input.getCluster().getId(), clusterId);
          }
        }
      };
    }

    for (DbService service : cmf.findAllServicesMatchingFilter(predicate)) {
      // For every service, get the list of TLS enabled params and set it
      ServiceHandler sh = shr.get(service);
      // In case of disabling, all services are disabled. Irrespective of what
      // the user had selected earlier
      LOG.info("Setting Auto-TLS params for service: " + service.getName());
      // Passing ALL makes the handler return its full Auto-TLS change set for this service, used
      // for both enabling and, after conversion, clearing.
      Map<ParamSpec<?>, String> serviceChanges = sh.getConfigChangesForAutoTls(
          AutoTLSServicesType.ALL, service);
      performConfigChanges(serviceChanges, service, ctx);

      for (RoleHandler rh : sh.getRoleHandlers()) {
        // Role changes are computed once per role handler and reused for every role and role
        // config group of that role type.
        Map<ParamSpec<?>, String> roleChanges = rh.getConfigChangesForAutoTls(
            AutoTLSServicesType.ALL, service);

        // Set for all roles
        for (DbRole role : service.getRolesWithType(rh.getRoleName())) {
          LOG.info("Setting Auto-TLS params for role: " + role.getName());
          performConfigChanges(roleChanges, role, ctx);
        }

        // Set for all RCGs
        for (DbRoleConfigGroup rcg : service.getRoleConfigGroups(rh.getRoleName())) {
          // Only groups that have roles get the changes here; an empty base group is handled
          // separately below.
          if (!rcg.getRoles().isEmpty()) {
            LOG.info("Setting Auto-TLS params for RCG: " + rcg.getName());
            performConfigChanges(roleChanges, rcg, ctx);
          }
        }

        DbRoleConfigGroup baseGroup =
            service.getBaseRoleConfigGroup(rh.getRoleName());
        // The base group gets the changes here only when it exists and has no roles; a null base
        // group is skipped.
        if (baseGroup != null && baseGroup.getRoles().isEmpty()) {
          // Also set for the base RCG when it has no roles
          LOG.info("Setting Auto-TLS params for base RCG: " +
              baseGroup.getName());
          performConfigChanges(roleChanges, baseGroup, ctx);
        }
      }
    }
    // Success is reported even when no service matched the filter.
    return WorkOutputs.success(
        ConfigureAutoTlsServicesCommand.I18nKeys.SUCCESS.getKey());
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // no-op
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(ConfigureAutoTlsServicesCommand.I18nKeys.HELP);
  }

}
