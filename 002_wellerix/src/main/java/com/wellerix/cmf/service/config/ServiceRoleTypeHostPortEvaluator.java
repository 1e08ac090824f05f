package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.common.Util;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Lists;
import com.google.common.collect.RangeMap;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A ConfigEvaluator that produces a host:port list of all the hosts of
 * every role of a given roleType on a single target service. The target
 * service can either be referenced explicitly by a config locator,
 * or implicitly by the connector that connects it to the dependent service.
 *
 * If a connector type is given, the target service is the service of that
 * connector in the dependent service. Otherwise, the locator's service type
 * is used: either the dependent service itself, if it has that type, or the
 * dependency service of that type.
 */
public class ServiceRoleTypeHostPortEvaluator extends AbstractGenericConfigEvaluator {
  /**
   * Locates the target service type and role type.
   * Only valid if connectorType is null.
   */
  private final ConfigLocator roleTypeToQuery;

  /**
   * If provided, we find the target service through this connector in the
   * dependent service, instead of using roleTypeToQuery.
   * Only valid if roleTypeToQuery is null. */
  private ServiceConnectorType<? extends ServiceConnector> connectorType;
  /**
   * Only valid if we're using the service connector to find the target service.
   */
  private String roleTypeForConnector;

  /**
   * If not null, will generate host:port. If null (and portPsId is null),
   * then just return hosts.
   */
  private final PortNumberParamSpec portPs;

  /**
   * The `ParamSpecId` of the PortNumberParamSpec, resolved on the target role.
   */
  private final ParamSpecId<PortNumberParamSpec> portPsId;

  /**
   * Put once before the whole list.
   */
  private final String prefix;
  /**
   * Put between entries, so every entry carries the prefix. For example, prefix "p/" and separator
   * "," give "p/a,p/b".
   */
  private final String separatorAndPrefix;

  /**
   * Constructs a RoleTypeHostPortEvaluator that will look up the referenced
   * host:port of the referenced service, based on the given locator.
   *
   * @param roleTypesToEmitFor  Which roleTypes this evaluator will emit for.
   * @param versionToPropertyName Which property name to use for which versions.
   * @param roleTypeToQuery The locator giving the service type and role type
   * to query.
   * @param portPs The PortNumber ps to use to pick a port, if any.
   */
  private ServiceRoleTypeHostPortEvaluator(
      Set<? extends Enum<?>> roleTypesToEmitFor,
      RangeMap<Release, String> versionToPropertyName,
      ConfigLocator roleTypeToQuery, PortNumberParamSpec portPs,
      ParamSpecId<PortNumberParamSpec> portPsId,
      String prefix, String separator) {
    super(roleTypesToEmitFor, versionToPropertyName);
    this.roleTypeToQuery = roleTypeToQuery;
    this.portPs = portPs;
    this.portPsId = portPsId;
    this.prefix = prefix;
    this.separatorAndPrefix = separator + prefix;
  }


  /**
   * Constructs a RoleTypeHostPortEvaluator that will look up the referenced
   * host:port of the referenced service, where the service is taken
   * from the provided connector type of the dependent service.
   *
   * @param roleTypesToEmitFor  Which roleTypes this evaluator will emit for.
   * @param versionToPropertyName Which property name to use for which versions.
   * @param connectorType The connector to use to look up the referenced service.
   * @param roleTypeForConnector The role type within the connector service that
   * corresponds to the specified connectorType.
   * @param portPs The PortNumber ps to use to pick a port, if any.
   */
  private ServiceRoleTypeHostPortEvaluator(
      Set<? extends Enum<?>> roleTypesToEmitFor,
      RangeMap<Release, String> versionToPropertyName,
      ServiceConnectorType<? extends ServiceConnector> connectorType,
      String roleTypeForConnector,
      PortNumberParamSpec portPs,
      ParamSpecId<PortNumberParamSpec> portPsId,
      String prefix,
      String separator) {
    // Calls the locator constructor with a null locator, so roleTypeToQuery stays null whenever
    // connectorType is set.
    this(roleTypesToEmitFor, versionToPropertyName, (ConfigLocator)null,
       portPs, portPsId, prefix, separator);
    this.connectorType = connectorType;
    this.roleTypeForConnector = roleTypeForConnector;
  }

  /**
   * Builder for a {@link ServiceRoleTypeHostPortEvaluator}.
   */
  public static class Builder {
    private ConfigLocator roleTypeToQuery;
    private ServiceConnectorType<? extends ServiceConnector> connectorType;
    private String roleTypeForConnector;
    private PortNumberParamSpec portPs;
    private ParamSpecId<PortNumberParamSpec> portPsId;
    private String prefix = "";
    private String propertyName;
    private String separator = ",";
    private Set<? extends Enum<?>> roleTypesToEmitFor;
    private RangeMap<Release, String> versionToPropertyName;

    private Builder(ConfigLocator roleTypeToQuery) {
      this.roleTypeToQuery = roleTypeToQuery;
    }

    private Builder(ServiceConnectorType<? extends ServiceConnector> connectorType,
        String roleTypeForConnector) {
      this.connectorType = connectorType;
      this.roleTypeForConnector = roleTypeForConnector;
    }

    public Builder portPs(PortNumberParamSpec portPs) {
      this.portPs = portPs;
      return this;
    }

    public Builder portPsId(ParamSpecId<PortNumberParamSpec> portPsId) {
      this.portPsId = portPsId;
      return this;
    }

    public Builder prefix(String prefix) {
      this.prefix = prefix;
      return this;
    }

    public Builder propertyName(String propertyName) {
      this.propertyName = propertyName;
      return this;
    }

    public Builder separator(String separator) {
      this.separator = separator;
      return this;
    }

    public Builder roleTypesToEmitFor(Set<? extends Enum<?>> roleTypesToEmitFor) {
      this.roleTypesToEmitFor = roleTypesToEmitFor;
      return this;
    }

    public Builder versionToPropertyName(RangeMap<Release, String> versionToPropertyName) {
      this.versionToPropertyName = versionToPropertyName;
      return this;
    }

    public ServiceRoleTypeHostPortEvaluator build() {
      // At most one of portPs and portPsId may be set. With neither, only host names are produced.
      Preconditions.checkArgument(portPs == null || portPsId == null);
      // Give either a single property name or a version map, not both. A single name is mapped
      // over all service versions.
      Preconditions.checkArgument(propertyName == null || versionToPropertyName == null);
      if (versionToPropertyName == null && propertyName != null) {
        this.versionToPropertyName(ImmutableRangeMap.of(
            Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName));
      }

      // The connector takes priority, and the locator is ignored in this branch.
      if (connectorType != null) {
        // The target service is looked up implicitly through the connector.
        return new ServiceRoleTypeHostPortEvaluator(roleTypesToEmitFor, versionToPropertyName,
            connectorType, roleTypeForConnector, portPs, portPsId, prefix, separator);

      } else {
        // The target service is looked up explicitly; make sure a
        // non-service level locator was provided for roleTypeToQuery.
        Preconditions.checkArgument(roleTypeToQuery != null
            && !roleTypeToQuery.isServiceLevelConfig());
        return new ServiceRoleTypeHostPortEvaluator(roleTypesToEmitFor, versionToPropertyName,
            roleTypeToQuery, portPs, portPsId, prefix, separator);
      }
    }
  }

  /**
   * @param roleTypeToQuery The locator giving the service type and role type
   * to query.
   */
  public static Builder builder(ConfigLocator roleTypeToQuery) {
    return new Builder(roleTypeToQuery);
  }

  /**
   * @param connectorType The connector to use to look up the referenced service.
   * @param roleTypeForConnector The role type within the connector service that
   * corresponds to the specified connectorType.
   */
  public static Builder builder(ServiceConnectorType<? extends ServiceConnector> connectorType,
      String roleTypeForConnector) {
    return new Builder(connectorType, roleTypeForConnector);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    ServiceDataProvider sdp = context.getSdp();
    DbService service = context.getService();

    DbService correctService;
    String correctRoleType;
    // This is the handler of the dependent service; it is replaced below by the target service's
    // handler.
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);
    if (connectorType != null) {

      // The case of implicitly querying for the target service from a connector.
      ServiceHandlerRegistry shr = context.getSdp().getServiceHandlerRegistry();
      ServiceConnector conn = ConfigEvaluatorHelpers.getDependencyConnector(
          shr, service, connectorType);
      // Having no connector is not an error; the property is simply left out.
      if (conn == null) {
        // No connector, so nothing is emitted.
        return Collections.emptyList();
      }
      correctService = conn.getService();
      // The connector path needs roleTypeForConnector; it fails here if that was not given.
      correctRoleType = Preconditions.checkNotNull(roleTypeForConnector);
    } else if (sh.getServiceType().equals(roleTypeToQuery.getServiceType())) {
      // The dependent service itself has the queried service type.
     correctService = service;
     correctRoleType = roleTypeToQuery.getRoleType();
    } else {
      // The case of explicitly querying the dependency of the
      // locator's service type.
      correctService = ConfigEvaluatorHelpers.getDependencyService(
          sdp.getConfigHelper(), service, roleTypeToQuery.getServiceType());
      correctRoleType = roleTypeToQuery.getRoleType();
    }
    // When no target service is found, nothing is emitted rather than an empty value.
    if (null == correctService) {
      //if no correct service is found then we should not generate config
      return Collections.emptyList();
    }
    // The port spec must come from the target service's role handler, not the dependent's.
    sh = sdp.getServiceHandlerRegistry().get(correctService);

    // Use portPs if explicitly provided; otherwise, resolve via portPsId.
    PortNumberParamSpec effectivePortPs = portPs;
    if (effectivePortPs == null && portPsId != null) {
      RoleHandler roleHandler = sh.getRoleHandler(correctRoleType);
      // portPsId is resolved against the target role type, since the same id can differ per
      // service.
      effectivePortPs = roleHandler.getConfigSpec().getParam(portPsId);
    }

    return generateFinalConfig(sdp, correctService, correctRoleType,
                               propertyName, effectivePortPs);
  }

  private List<EvaluatedConfig> generateFinalConfig(
      ServiceDataProvider sdp,
      DbService service,
      String correctRoleType,
      String propertyName,
      PortNumberParamSpec effectivePortPs) throws
      ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    // Copies the roles into a new list before building the string.
    List<DbRole> roles = Lists.newArrayList(
        service.getRolesWithType(correctRoleType));

    // effectivePortPs may be null, in which case only host names are joined.
    String hostPortListString;
    if (effectivePortPs != null) {
      hostPortListString = ConfigEvaluatorHelpers.getHostPortForRoles(roles,
          effectivePortPs, sdp, separatorAndPrefix, false);

    } else {
      List<String> hosts = Lists.newArrayList();
      // Roles are sorted by host name so the output order is stable. With no roles the result is
      // just the prefix.
      for (DbRole role : Util.sortRolesByHostNames(roles)) {
        hosts.add(role.getHost().getName());
      }
      hostPortListString = Joiner.on(separatorAndPrefix).join(hosts);
    }
    String finalString = prefix + hostPortListString;
    return ImmutableList.of(new EvaluatedConfig(propertyName, finalString));
  }

}
