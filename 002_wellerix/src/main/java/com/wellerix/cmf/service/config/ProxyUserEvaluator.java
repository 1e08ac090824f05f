/*
 * Evaluates a pair of proxy-user properties, one for hosts and one for groups, for a single
 * resolved user. Every constructor funnels into the seven-argument one. That constructor checks
 * that the groups and hosts param specs emit for the same role types and the same property-name
 * ranges, then wraps each spec in a ParamSpecEvaluator. At evaluation time the user is looked up
 * from the context's service, the configured service and role types, and an optional default user.
 * That user and the HOSTS or GROUPS param type then fill the two placeholders of the name format.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Writes out a hadoop.proxyuser.$USERNAME config param.
 */
public class ProxyUserEvaluator extends AbstractGenericConfigEvaluator {
  // Default proxy user property name format.
  public static final String HADOOP_PROXY_USER_FORMAT =
      "hadoop.proxyuser.%s.%s";

  /**
   * Format of the property name.
   */
  private final String propertyNameFormat;

  /**
   * Service type of the file generator. This is used to determine which
   * user to use.
   */
  private final String serviceType;

  /**
   * Role type of the file generator. This is used to determine which user to
   * use. Can be null when only the service needs to be consulted.
   */
  private final String roleType;

  /**
   * Param spec for the hosts or groups.
   */
  private final ParamSpecEvaluator<List<String>> groups;
  /**
   * Host list spec, paired with groups; both must share role types and property-name ranges.
   */
  private final ParamSpecEvaluator<List<String>> hosts;

  /**
   * Order in which to emit hosts and groups.
   */
  private final boolean emitGroupsFirst;

  /**
   * Default user passed to the user lookup.
   */
  private final String defaultUser;

  /**
   * Uses the default format, no role type, hosts emitted before groups, and no default user.
   */
  public ProxyUserEvaluator(
      String serviceType,
      ParamSpec<List<String>> groups,
      ParamSpec<List<String>> hosts) {
    this(HADOOP_PROXY_USER_FORMAT,
          serviceType,
          null,
          groups,
          hosts,
          false);
  }

  /**
   * Same as the three-spec form, but passes a default user to the user lookup.
   */
  public ProxyUserEvaluator(
      String serviceType,
      ParamSpec<List<String>> groups,
      ParamSpec<List<String>> hosts,
      String defaultUser) {
    this(HADOOP_PROXY_USER_FORMAT,
        serviceType,
        null,
        groups,
        hosts,
        false,
        defaultUser);
  }

  public ProxyUserEvaluator(
      String serviceType,
      ParamSpec<List<String>> groups,
      ParamSpec<List<String>> hosts,
      boolean emitGroupsFirst) {
    this(HADOOP_PROXY_USER_FORMAT,
          serviceType,
          null,
          groups,
          hosts,
          emitGroupsFirst);
  }

  public ProxyUserEvaluator(
      String serviceType,
      ParamSpec<List<String>> groups,
      ParamSpec<List<String>> hosts,
      boolean emitGroupsFirst,
      String defaultUser) {
    this(HADOOP_PROXY_USER_FORMAT,
          serviceType,
          null,
          groups,
          hosts,
          emitGroupsFirst,
          defaultUser);
  }

  /**
   * Adds a role type to the user lookup, keeping the default format and hosts-first order.
   */
  public ProxyUserEvaluator(
      String serviceType,
      String roleType,
      ParamSpec<List<String>> groups,
      ParamSpec<List<String>> hosts) {
    this(HADOOP_PROXY_USER_FORMAT,
          serviceType,
          roleType,
          groups,
          hosts,
          false);
  }

  public ProxyUserEvaluator(
      String propertyNameFormat,
      String serviceType,
      String roleType,
      ParamSpec<List<String>> groups,
      ParamSpec<List<String>> hosts,
      boolean emitGroupsFirst) {
    this(propertyNameFormat,
        serviceType,
        roleType,
        groups,
        hosts,
        emitGroupsFirst,
        null);
  }

  public ProxyUserEvaluator(
      String propertyNameFormat,
      String serviceType,
      String roleType,
      ParamSpec<List<String>> groups,
      ParamSpec<List<String>> hosts,
      boolean emitGroupsFirst,
      String defaultUser) {
    // The base class is set up from the groups spec alone; the checks below make that valid for
    // hosts too.
    super(groups.getRoleTypesToEmitFor(), groups.getPropertyNameMap());
    // The param specs need to emit for the same role types and property names.
    Preconditions.checkArgument(groups.getRoleTypesToEmitFor().equals(
        hosts.getRoleTypesToEmitFor()));
    // Only the ranges that key the maps are compared, not the property names mapped to them.
    Preconditions.checkArgument(groups.getPropertyNameMap().asMapOfRanges()
        .keySet().equals(hosts.getPropertyNameMap().asMapOfRanges().keySet()));

    this.propertyNameFormat = propertyNameFormat;
    this.serviceType = serviceType;
    this.roleType = roleType;

    this.groups = new ParamSpecEvaluator<List<String>>(groups);
    this.hosts = new ParamSpecEvaluator<List<String>>(hosts);
    this.emitGroupsFirst = emitGroupsFirst;
    this.defaultUser = defaultUser;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    // A service is required; a context without one fails here with NullPointerException.
    DbService currentService = Preconditions.checkNotNull(context.getService());
    // Figure out which user to use.
    String user = ConfigEvaluatorHelpers.getHadoopUser(
        currentService,
        CmfEntityManager.currentCmfEntityManager(),
        context.getSdp(),
        serviceType,
        roleType,
        defaultUser);

    // The format takes the user first and the param type second. The local name hosts shadows the
    // field, so the field is reached through this.hosts.
    EvaluatedConfig hosts = new EvaluatedConfig(
        String.format(propertyNameFormat, user,
            ProxyUserParamSpecs.ProxyParamType.HOSTS.getParamType()),
        this.hosts.getParamSpec().toConfigFileString(
            this.hosts.getParamSpecValue(context)));
    EvaluatedConfig groups = new EvaluatedConfig(
        String.format(propertyNameFormat, user,
            ProxyUserParamSpecs.ProxyParamType.GROUPS.getParamType()),
        this.groups.getParamSpec().toConfigFileString(
            this.groups.getParamSpecValue(context)));

    // emitGroupsFirst only changes the order of the two entries; with false, hosts comes first.
    List<EvaluatedConfig> ecs = emitGroupsFirst ?
           ImmutableList.of(groups, hosts) :
           ImmutableList.of(hosts, groups);
    return ecs;
  }

  public ParamSpec getGroupsParamSpec() {
    return this.groups.getParamSpec();
  }

  public ParamSpec getHostsParamSpec() {
    return this.hosts.getParamSpec();
  }
}
