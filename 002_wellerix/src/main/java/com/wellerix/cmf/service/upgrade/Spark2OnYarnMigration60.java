/*
 * Upgrade handler registered at 6.0.0 that turns SPARK2_ON_YARN services into SPARK_ON_YARN
 * services. getPreUpgradeValidations maps each gateway client config priority to the host ids of
 * the gateway roles using it. It builds this map for the SPARK2 service and for every
 * SPARK_ON_YARN service in the same cluster, and reports an error when a shared priority also
 * shares a host. convertConfigs collects the dependent services first, copies the event log and
 * history server params, retypes the history server roles and groups, and changes the service
 * type. It then calls restoreDependency so the dependents point at the converted service. After a
 * non-rolling upgrade, the start command of the new type is returned.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.csd.components.ThirdPartyCsdServiceTypes;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts SPARK2_ON_YARN services to SPARK_ON_YARN, preserving config params,
 * history server roles and dependencies of other services.
 */
@RegisteredVersion("6.0.0")
public class Spark2OnYarnMigration60 extends AbstractUpgradeHandler {

  private final static Logger LOG = LoggerFactory.getLogger(Spark2OnYarnMigration60.class);

  /**
   * The message takes three arguments: the SPARK2 service's display name, the comma-joined names
   * of the conflicting services, and the priority param's display name.
   */
  protected static final String ERROR_KEY =
          "message.upgrade.disallowedUpgradeWithSparkAlternativePriorityConflict.error";
  private ServiceDataProvider sdp;
  /**
   * Cached once in the constructor. restoreDependency and convertConfigs's dependent lookup fetch
   * the registry from sdp again.
   */
  private ServiceHandlerRegistry shr;

  protected Spark2OnYarnMigration60(ServiceDataProvider sdp) {
    super("SPARK2_ON_YARN");
    this.sdp = sdp;
    this.shr = this.sdp.getServiceHandlerRegistry();
  }

  /**
   * Builds a map from priority to the host ids of every gateway role in groups with that priority.
   * For example, group A at 51 with roles on h1 and h2, plus group B at 51 with a role on h3,
   * gives {51: {h1, h2, h3}}.
   */
  private HashMap<Long, Set<String>> getGatewayClientConfigPriorities(DbService sparkService) {
    HashMap<Long, Set<String>> spark2ClientConfigPriorities = new HashMap<>();
    Set<DbRoleConfigGroup> cfgSpark2GatewayGroups =
            sparkService.getRoleConfigGroups("GATEWAY");

    for (DbRoleConfigGroup group : cfgSpark2GatewayGroups) {
      try {
        // The param is picked from the service's type: the SPARK2 priority for SPARK2_ON_YARN, and
        // the SPARK priority for anything else.
        NumericParamSpec clientConfigPrioritySpec =
                shr.get(sparkService).getRoleHandler("GATEWAY").getConfigSpec().getParam(
                        sparkService.getServiceType().equals("SPARK2_ON_YARN")
                                ? ThirdPartyCsdServiceTypes.SPARK2_CLIENT_CONFIG_PRIORITY
                                : FirstPartyCsdServiceTypes.RoleTypes.SPARK_CLIENT_CONFIG_PRIORITY);
        // Groups without the param are logged and left out of the map.
        if (clientConfigPrioritySpec != null) {
          long clientConfigPriority = clientConfigPrioritySpec.extract(group);
          // Groups that share a priority merge their hosts into one set.
          if (!spark2ClientConfigPriorities.containsKey(clientConfigPriority)) {
            spark2ClientConfigPriorities.put(clientConfigPriority, new HashSet<>());
          }
          Set<DbRole> cfgRoles = group.getRoles();
          for (DbRole role : cfgRoles) {
            spark2ClientConfigPriorities.get(clientConfigPriority).add(role.getHost().getHostId());
          }
        } else {
          LOG.warn("Did not find client_config_priority parameter for spark gateway group: " + group.getName());
        }
      } catch (ParamParseException e) {
        // A value that fails to parse aborts the whole validation.
        throw new RuntimeException(e);
      }
    }
    return spark2ClientConfigPriorities;
  }

  @Override
  public ValidationCollection getPreUpgradeValidations(DbService spark2, CmfEntityManager em) {
    ValidationCollection validations = new ValidationCollection();
    // Only SPARK_ON_YARN services in the same cluster are compared.
    List<DbService> sparkServiceList =
            em.findServicesInClusterByType(spark2.getCluster(), "SPARK_ON_YARN");

    HashMap<Long, Set<String>> spark2ClientConfigPriorities = getGatewayClientConfigPriorities(spark2);

    List<String> conflictingPrioritySparkServices = new ArrayList<>();
    for (DbService service : sparkServiceList) {
      HashMap<Long, Set<String>> clientConfigPriorities = getGatewayClientConfigPriorities(service);
      // This is a view of the priorities used by both services; an empty view means no conflict
      // with this service.
      Set<Long> conflictingPriorities =
              Sets.intersection(spark2ClientConfigPriorities.keySet(), clientConfigPriorities.keySet());
      if (conflictingPriorities.size() != 0) {
        for (Long priority : conflictingPriorities) {
          // A shared priority conflicts only if the same host has gateways at it in both services.
          // For example, SPARK2 {10: {h1}} against SPARK {10: {h2}, 20: {h1}} shares 10 but no
          // host, so nothing is added. A service is added once for each conflicting priority.
          if (Sets.intersection(spark2ClientConfigPriorities.get(priority),
                  clientConfigPriorities.get(priority)).size() != 0) {
            conflictingPrioritySparkServices.add(service.getDisplayName());
          }
        }
      }
    }

    if (conflictingPrioritySparkServices.size() != 0) {
      // The display name always comes from the SPARK2 param, because the error is reported against
      // the SPARK2 service.
      String clientConfigPriorityDisplayName = shr.get(spark2).getRoleHandler("GATEWAY")
              .getConfigSpec().getParam(ThirdPartyCsdServiceTypes.SPARK2_CLIENT_CONFIG_PRIORITY)
              .getDisplayName();
      MessageWithArgs msg = MessageWithArgs.of(ERROR_KEY, spark2.getDisplayName(),
              String.join(", ", conflictingPrioritySparkServices), clientConfigPriorityDisplayName);
      // All conflicts go into one error; with no conflicts the returned collection is empty.
      Validation error = Validation.error(ValidationContext.of(spark2), msg);
      validations.add(ImmutableList.of(error));
    }
    return validations;
  }

  @Override
  public void convertConfigs(CmfEntityManager em, DbService service) {
    OperationsManager op = sdp.getOperationsManager();
    ServiceHandler sHandler = shr.get(service);
    // The target is the SPARK_ON_YARN handler at the registered version, and the source is the
    // service's current SPARK2 handler.
    ServiceHandler sHandlerTarget = shr.get("SPARK_ON_YARN", getRegisteredVersion());
    RoleHandler rh = sHandler.getRoleHandler("SPARK2_YARN_HISTORY_SERVER");
    RoleHandler rhTarget = sHandlerTarget.getRoleHandler("SPARK_YARN_HISTORY_SERVER");

    List<DbService> dependents = DependencyUtils.getDependentServices(em, sdp.getServiceHandlerRegistry(), service, true);

    try {
      // This copies the service-level event log param from its SPARK2 name to its SPARK name.
      preserveServiceConfig(em, op, service, sHandler, sHandlerTarget,
              ThirdPartyCsdServiceTypes.SPARK2_ON_YARN_EVENT_LOG,
              FirstPartyCsdServiceTypes.SPARK_ON_YARN_EVENT_LOG);

      // Move the SPARK2_YARN_HISTORY_SERVER role to be an SPARK_YARN_HISTORY_SERVER.
      Set<DbRole> roles =
              service.getRolesWithType("SPARK2_YARN_HISTORY_SERVER");
      // Roles keep their identity; only their role type changes.
      for (DbRole role : roles) {
        role.setRoleType("SPARK_YARN_HISTORY_SERVER");
      }

      Set<DbRoleConfigGroup> cfgGroups =
              service.getRoleConfigGroups("SPARK2_YARN_HISTORY_SERVER");
      // Params are copied before each group is retyped, while the group still has the SPARK2 role
      // type that the source handler describes.
      for (DbRoleConfigGroup grp : cfgGroups) {
        // log_dir keeps the same name in both handlers.
        preserveGroupConfig(em, op, service, grp, rh, rhTarget,
                "log_dir",
                "log_dir");
        // The history port and SSL port are copied from their SPARK2 names to their SPARK names.
        preserveGroupConfig(em, op, service, grp, rh, rhTarget,
                ThirdPartyCsdServiceTypes.SPARK2_ON_YARN_HISTORY_PORT.getTemplateName(),
                FirstPartyCsdServiceTypes.RoleTypes.SPARK_ON_YARN_HISTORY_PORT.getTemplateName());
        preserveGroupConfig(em, op, service, grp, rh, rhTarget,
                ThirdPartyCsdServiceTypes.SPARK2_ON_YARN_SSL_PORT.getTemplateName(),
                FirstPartyCsdServiceTypes.RoleTypes.SPARK_ON_YARN_SSL_PORT.getTemplateName());

        grp.setRoleType("SPARK_YARN_HISTORY_SERVER");
      }
    } catch (ParamParseException e) {
      throw new RuntimeException(e);
    }
    // The type changes only after every copy is done, because the copies above look up params
    // through the SPARK2 handler.
    service.setServiceType("SPARK_ON_YARN");

    // This runs after the type change, so the params are matched against SPARK_ON_YARN.
    restoreDependency(em, service, dependents);
  }

  /**
   * Points the service params of the given dependent services, which accept
   * the converted service's type, back at the converted service.
   */
  private void restoreDependency(CmfEntityManager em, DbService service, List<DbService> dependents) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    Release version = getRegisteredVersion();

    for (DbService dependent : dependents) {
      // Each dependent's handler is taken at the registered version, not at the dependent's
      // current version.
      ServiceHandler sh = shr.get(dependent.getServiceType(), version);
      Set<ServiceParamSpec> serviceParams = sh.getConfigSpec().getServiceParams(version);
      for (ServiceParamSpec sps : serviceParams) {
        // Only params that accept the converted service's new type are set. A dependent with
        // several such params gets all of them pointed at this service.
        if (sps.getValidServiceTypes(shr, version, ConnectorContext.of(service))
                .contains(service.getServiceType())) {
          sdp.getOperationsManager().setConfig(em, sps, service, dependent, null, null, null, null);
        }
      }
    }
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em, DbService service,
                                                 boolean isServiceUpgradeRolling) {
    // No post-upgrade commands for a rolling upgrade
    if (isServiceUpgradeRolling) {
      // Rolling upgrades get an empty list.
      return ImmutableList.of();
    }

    // The start command is looked up on the SPARK_ON_YARN handler at the registered version, since
    // that is the type the service now has.
    ServiceHandler sHandler = sdp.getServiceHandlerRegistry().get("SPARK_ON_YARN",
            getRegisteredVersion());

    if (sHandler == null) {
      // A missing handler yields no commands instead of a failure.
      return ImmutableList.of();
    }

    ServiceCommandHandler<?> startCH =
            sHandler.getServiceCommand(CommandPurpose.START);
    // At most one command is returned: the name of the start command, which starts the converted
    // service.
    return ImmutableList.of(startCH.getName());
  }
}
