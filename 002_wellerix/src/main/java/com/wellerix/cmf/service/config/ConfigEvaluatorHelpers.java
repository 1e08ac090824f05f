package com.wellerix.cmf.service.config;

import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ConnectorContext;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.components.ParamResolver;
import com.wellerix.cmf.service.csd.components.CsdVariableProvider;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ConfigUtil;
import com.wellerix.server.common.Util;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Factory methods as well as helper methods and constants for
 * ConfigEvaluators.
 */
public class ConfigEvaluatorHelpers {

  private static final Logger LOG = LoggerFactory
      .getLogger(ConfigEvaluatorHelpers.class);

  public static final String HOST_PORT_FORMAT = "%s:%s";

  public static final String HTTP_HOST_PORT_FORMAT = "http://" + HOST_PORT_FORMAT;

  public static final String QUORUM_JOURNAL_URI_FORMAT = "qjournal://%s/%s";

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    /**
     * BAD_CONFIG takes two args, the owner and the param display name, matching
     * translateParseException.
     */
    BAD_CONFIG(2);

    private final int argc;

    private I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public int getNumArgs() {
      return this.argc;
    }

    @Override
    public String getKey() {
      // For BAD_CONFIG this yields "message.command.service.common.bad_config".
      return String.format("message.command.service.common.%s", name()
          .toLowerCase());
    }
  }

  /**
   * Throws when the dependency chain has no service of the type. Use the Optional variant when
   * absence is expected.
   */
  public static DbService getDependencyService(ConfigHelper cc,
      DbService service, String serviceType) throws ConfigGenException {
    DbService serviceDependency = cc.getDependencyTypeFromChain(
        service, CmfEntityManager.currentCmfEntityManager(), serviceType);
    if (serviceDependency == null) {
      throw new ConfigGenException("Unable to find service dependency with type " +
          serviceType);
    }
    return serviceDependency;
  }

  /**
   * Looks up a service by ServiceType in the passed service's dependency
   * chain. If the service has the queried type, return it.
   */
  public static DbService getCurrentOrDependencyService(ConfigHelper cc,
      DbService service, String serviceType) throws ConfigGenException {
    if (service.getServiceType().equals(serviceType)) {
      return service;
    }
    return getDependencyService(cc, service, serviceType);
  }

  public static Optional<DbService> getCurrentOrDependencyServiceIfPresent(
      ConfigHelper cc, DbService service, String serviceType) {
    // First try current Service, then try dependent service. Much like above.
    if (service.getServiceType().equals(serviceType)) {
      return Optional.of(service);
    }
    final DbService serviceDependency = cc.getDependencyTypeFromChain(service,
        CmfEntityManager.currentCmfEntityManager(), serviceType);
    return serviceDependency == null ? Optional.<DbService>absent() :
        Optional.of(serviceDependency);
  }

  /**
   * Return connectors of the given type for all dependent services that
   * support that connector type.
   */
  @SuppressWarnings("unchecked")
  public static <T extends ServiceConnector> List<T> getAllCurrentOrDependentConnectors(
      ServiceHandlerRegistry shr,
      ConfigHelper confHelper,
      DbService service,
      ServiceConnectorType<T> connectorType) {
    // Do a search over all dependent services looking for the connector type.
    List<DbService> services = confHelper.getDependentServices(
        CmfEntityManager.currentCmfEntityManager(), service, false, false, true);
    List<T> connectors = Lists.newArrayList();
    // Only dependents whose handler supports the connector type contribute. The result is empty if
    // none do.
    for (DbService dependent : services) {
      // if we found one, make a connector for it.
      ServiceHandler sh = shr.get(dependent);
      if (sh.supportsConnectorType(connectorType, ConnectorContext.of(dependent))) {
        // The unchecked cast relies on createConnector returning the type bound to connectorType.
        connectors.add(
            sh.createConnector(connectorType, dependent));
      }
    }
    return connectors;
  }

  /**
   * Looks up a connector of the given type in the passed service's dependency
   * chain.
   */
  public static <T extends ServiceConnector> T getDependencyConnector(
      ServiceHandlerRegistry shr, DbService service,
      ServiceConnectorType<T> connectorType) {
    T connector = DependencyUtils.createDependencyConnectorFromChain(service,
        shr, CmfEntityManager.currentCmfEntityManager(), connectorType);
    return connector;
  }

  /**
   * Looks up a connector of the given type in the passed service's dependency
   * chain. If the service itself supports the connector type, its connector
   * is returned.
   */
  public static <T extends ServiceConnector> T getCurrentOrDependencyConnector(
      ServiceHandlerRegistry shr, DbService service,
      ServiceConnectorType<T> connectorType) {
    // The service must have a registered handler. Its own connector is preferred over one from the
    // dependency chain.
    ServiceHandler sh = Preconditions.checkNotNull(shr.get(service));
    if (sh.supportsConnectorType(connectorType, ConnectorContext.of(service))) {
      return sh.createConnector(connectorType, service);
    }
    return getDependencyConnector(shr, service, connectorType);
  }

  /**
   * Convert XML handler generated docs into evaluated configs
   */
  public static List<EvaluatedConfig> documentToEvaluatedConfigs(Document d,
      boolean safetyValve) throws ConfigGenException {
    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();

    // Only "property" children of the root are read, so a root with none yields an empty list. A
    // property lacking name or value fails the whole document.
    for (Element config : d.getRootElement().elements("property")) {

      Element name = config.element("name");
      Element value = config.element("value");
      Element finalEl = config.element("final");

      if (name != null && value != null) {
        // A missing "final" element means false. Otherwise only text equal to "true", ignoring
        // case, counts as final.
        boolean isFinal = (finalEl == null) ? false : Boolean.parseBoolean(finalEl.getText());
        EvaluatedConfig ec = EvaluatedConfig.builder(name.getText(),
            value.getText()).finalConfig(isFinal).safetyValve(safetyValve).build();
        evaluatedConfigs.add(ec);
      } else {
        throw new ConfigGenException("Unable to parse XML property");
      }
    }
    return evaluatedConfigs;
  }

  public static List<EvaluatedConfig> xmlStringToSafetyValveEvaluatedConfigs(
      String safetyValve) throws ConfigGenException {
    // The snippet is wrapped into a full document before parsing. Every resulting config is marked
    // as coming from a safety valve.
    String xml = ConfigUtil.getValidXmlDocForHadoopConfSnippet(safetyValve);

    return documentToEvaluatedConfigs(parseXml(xml), true);
  }

  /**
   * Extracts the value of the ParamSpec with the given paramSpecName from the
   * given config spec and configs map, as a config file string.
   */
  public static String getParamSpecValue(ConfigSpec cs, Map<String, Object> configs,
      String paramSpecName) throws ConfigGenException {
    // The param must exist in the spec; a missing name fails with NullPointerException.
    ParamSpec<?> ps = cs.getParam(paramSpecName);
    Preconditions.checkNotNull(ps);
    return ps.extractToConfigFileString(configs);
  }

  /**
   * Constructs an evaluator which evaluates to "host:port".
   */
  public static final ConfigEvaluator
    makeHostPortEvaluator(PortNumberParamSpec port, String hostSvcType,
        Enum<?> hostRoleType) {
    // A null preferWildcard means no wildcard preference is applied.
    return makeHostPortEvaluator(port, hostSvcType, hostRoleType, (ParamSpec<Boolean>) null);
  }

  /**
   * Constructs an evaluator which evaluates to "host:port", where the host
   * may optionally prefer a wildcard address.
   */
  public static final ConfigEvaluator makeHostPortEvaluator(PortNumberParamSpec port,
          String hostSvcType, Enum<?> hostRoleType,
          ParamSpec<Boolean> preferWildcard) {
    // The host and port are combined as "host:port", for example "host1:8020". The value is
    // emitted under the port param's property names and role types.
    return new CombinedEvaluator(port.getRoleTypesToEmitFor(),
        port.getPropertyNameMap(),
        HOST_PORT_FORMAT,
        new HostNameEvaluator(hostSvcType, hostRoleType, preferWildcard),
        new ParamSpecEvaluator(port));
  }

  /**
   * Get the host:port entries for all roles of roleType in a cluster, joined
   * by the separator.
   */
  public static String getHostPortForRoleInCluster(CmfEntityManager cmfEM, String roleType,
      PortNumberParamSpec portPS, DbCluster cluster, ServiceDataProvider sdp, String separator,
      boolean useHttp) {
    List<DbRole> roles = cmfEM.findRolesInClusterByType(cluster, roleType);
    return getHostPortForRoles(roles, portPS, sdp, separator, useHttp);
  }

  public static String getHostPortForRoles(Iterable<DbRole> roles,
      PortNumberParamSpec portPS, ServiceDataProvider sdp, String separator,
      boolean useHttp) {
    List<String> hostPorts = Lists.newArrayList();
    for (DbRole role : Util.sortRolesByHostNames(Lists.newArrayList(roles))) {
      try {
        Long port = portPS.extract(role);
        hostPorts.add(String.format(useHttp ? HTTP_HOST_PORT_FORMAT : HOST_PORT_FORMAT,
            role.getHost().getName(), port));
      } catch (ParamParseException e) {
        // A port that fails to parse aborts the whole string as an unchecked exception.
        throw new RuntimeException(e);
      }
    }

    return Joiner.on(separator).join(hostPorts).toString();
  }

  /**
   * Picks one role from candidates that all share a role type, which callers must ensure because
   * only the first candidate's type is read. The role on the requesting role's host wins if that
   * host is commissioned. Otherwise the first commissioned candidate in host-name order wins. If
   * none are commissioned, the same-host role is used, else the first in host-name order. An empty
   * set fails the precondition.
   */
  public static DbRole pickRole(DbRole requestingRole, Set<DbRole> candidates) {
    Preconditions.checkArgument(!candidates.isEmpty());

    DbRole idealRole = null;
    if (requestingRole != null) {
      DbHost idealHost = requestingRole.getHost();

      // It is safe just to check the first candidate's roleType because all candidates
      // have the same roleType.
      DbRole role = Iterables.get(candidates, 0);
      Set<DbRole> idealRoles = idealHost.getRolesOfType(
          role.getService().getServiceType(), role.getRoleType());

      // XXX This is not ideal, but we'd need some way to detect if
      // that role was a candidate role too or not. There's no way to check from that
      // direction, so we just check if it's on the same host.
      idealRole = Iterables.getFirst(idealRoles, null);

      if (idealRole != null && idealHost.isCommissioned()) {
        return idealRole;
      }
    }

    // If none of the candidate roles is on the same host as this one, just pick the
    // first of them.  Return the first that is commissioned.
    List<DbRole> sortedCandidates = Util.sortRolesByHostNames(candidates);

    for (DbRole candidate : sortedCandidates) {
      if (candidate.getHost().isCommissioned()) {
        return candidate;
      }
    }

    // none were commissioned, so try them in order!
    return (idealRole != null) ? idealRole : sortedCandidates.get(0);
  }

  /**
   * Returns null rather than throwing when the target service, its handler or the role handler
   * cannot be found. Callers must handle null.
   */
  public static <T> ParamSpec<T> findParamSpec(
      ConfigEvaluationContext context,
      ConfigLocator paramLocator,
      ParamSpecId<? extends ParamSpec<T>> paramSpecId) {
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(paramLocator);
    Preconditions.checkNotNull(paramSpecId);

    DbService service = Preconditions.checkNotNull(context.getService());

    String targetServiceType = paramLocator.getServiceType();
    ServiceHandlerRegistry shr = context.getSdp().getServiceHandlerRegistry();
    DbService targetService =
        (service.getServiceType().equals(targetServiceType)) ? service :
        DependencyUtils.getDependencyTypeFromChain(service, shr,
          CmfEntityManager.currentCmfEntityManager(), targetServiceType);
    if (null == targetService) {
      return null;
    }

    ServiceHandler targetSh = shr.get(targetService);
    if (targetSh == null) {
      return null;
    }

    // Service-level locators ignore the role type.
    if (paramLocator.isServiceLevelConfig()) {
      return targetSh.getConfigSpec().getParam(paramSpecId);
    }

    RoleHandler targetRh = targetSh.getRoleHandler(paramLocator.getRoleType());
    if (null == targetRh) {
      return null;
    }
    return targetRh.getConfigSpec().getParam(paramSpecId);
  }

  /**
   * The release comes from the role handler's service handler, else from the service's handler,
   * else it is null. A null release skips the version check. With no role handler, the value is
   * read in service scope; otherwise it is read in role scope.
   */
  private static <T> T getParamValue(ParamSpec<T> paramSpec, ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh, Map<String, Object> configs)
      throws ConfigGenException {
    Release release = rh != null ? rh.getServiceHandler().getVersion() :
        (service != null ? sdp.getServiceHandlerRegistry().get(service).getVersion() :
            null);
    Preconditions.checkState(release == null ||
        paramSpec.supportsVersion(release));

    T paramValue = null;
    if (rh == null) {
      paramValue = getParamSpecValue(ConfigEvaluationContext.of(
          sdp, service, configs), paramSpec);
    } else {
      paramValue = getParamSpecValue(ConfigEvaluationContext.of(
          sdp, service, role, rh, configs), paramSpec);
    }
    return paramValue;
  }

  /**
   * Returns true if the specified condition should be satisfied.
   *
   * @param condition The ParamSpec whose condition to check.
   * @param regEx The regular expression the ParamSpec value must match for
   *              the condition to be true.
   * @param sdp ServiceDataProvider
   * @param service If valid, the service whose configuration is examined.
   * @param rh If valid, this role handler's service handler whose
   *           configuration is examined.
   * @param configs The configs of the entity being generated.
   * @return True if the condition should be satisfied.
   * @throws ConfigGenException
   */
  public static boolean checkParamSpecMatchesExpression(ParamSpec<String> condition,
      String regEx, ServiceDataProvider sdp, DbService service, DbRole role,
      RoleHandler rh, Map<String, Object> configs) throws ConfigGenException {
    // When rh is null, service must be non-null here, because the release is always looked up. An
    // unsupported release yields false rather than an error.
    Preconditions.checkNotNull(regEx);

    // Check if version supports param
    Release release = rh != null ? rh.getServiceHandler().getVersion() :
        sdp.getServiceHandlerRegistry().get(service).getVersion();

    if (!condition.supportsVersion(release)) {
      return false;
    }

    String condValue = getParamValue(condition, sdp, service, role, rh, configs);
    // Pattern.matches needs the whole value to match. For example, regEx "tr" does not match
    // "true", but "tr.*" does.
    return Pattern.matches(regEx, condValue);
  }

  /**
   * Returns true if the specified condition should be satisfied. This version
   * of the overload allows explicitly passing in the entities in question.
   *
   * @param condition The ParamSpec whose condition to check.
   * @param expected The desired value for the ParamSpec, returning true if
   *                 the actual value and desired value are equal.
   * @param sdp ServiceDataProvider
   * @param service If valid, the service whose configuration is examined.
   * @param rh If valid, this role handler's service handler whose
   *           configuration is examined.
   * @param configs The configs of the entity being generated.
   * @return True if the condition should be satisfied.
   * @throws ConfigGenException
   */
  public static <T> boolean checkParamSpecCondition(ParamSpec<T> condition,
      T expected, ServiceDataProvider sdp, DbService service, DbRole role,
      RoleHandler rh, Map<String, Object> configs) throws ConfigGenException {

      // Handle role cases which do not have a RoleHandler passed in yet
    Release release = rh != null ? rh.getServiceHandler().getVersion() :
        (service != null ? sdp.getServiceHandlerRegistry().get(service).getVersion() :
            null);
    // A null release skips the check here, and getParamValue skips it as well.
    if (release != null && !condition.supportsVersion(release)) {
      return false;
    }

    T condValue = getParamValue(condition, sdp, service, role, rh, configs);
    // Objects.equal is null-safe, so a null expected value matches an unset param.
    return Objects.equal(condValue, expected);
  }

  /**
   * Returns true if the parameter value contains a certain value. This is
   * only valid for parameters whose values are lists.
   *
   * @param condition The ParamSpec whose condition to check.
   * @param item The value to try to find.
   * @param sdp ServiceDataProvider
   * @param service If valid, the service whose configuration is examined.
   * @param rh If valid, this role handler's service handler whose
   *           configuration is examined.
   * @param configs The configs of the entity being generated.
   * @return True if the condition should be satisfied.
   * @throws ConfigGenException
   */
  public static <T> boolean checkParamSpecContains(ParamSpec<List<T>> condition,
      T item, ServiceDataProvider sdp, DbService service, DbRole role, RoleHandler rh,
      Map<String, Object> configs) throws ConfigGenException {

    // Handle role cases which do not have a RoleHandler passed in yet
    Release release = rh != null ? rh.getServiceHandler().getVersion() :
        (service != null ? sdp.getServiceHandlerRegistry().get(service).getVersion() :
            null);
    if (release != null && !condition.supportsVersion(release)) {
      return false;
    }

    List<T> values = getParamValue(condition, sdp, service, role, rh, configs);
    return values.contains(item);
  }

  /**
   * Returns true if the specified condition should be satisfied.
   *
   * @param paramSpec The ParamSpec whose condition to check.
   * @param value The threshold value for the condition.
   * @param sdp ServiceDataProvider
   * @param service If valid, the service whose configuration is examined.
   * @param rh If valid, this role handler's service handler whose
   *           configuration is examined.
   * @param configs The configs of the entity being generated.
   * @return True if the condition should be satisfied.
   * @throws ConfigGenException
   */
  public static <T extends Comparable<T>> boolean checkParamSpecAtLeast(
      ParamSpec<T> paramSpec,
      T value,
      ServiceDataProvider sdp,
      DbService service,
      DbRole role,
      RoleHandler rh,
      Map<String, Object> configs) throws ConfigGenException {
    Release release = null;
    if (rh != null) {
      release = rh.getServiceHandler().getVersion();
    } else if (service != null) {
      release = sdp.getServiceHandlerRegistry().get(service).getVersion();
    }
    // Unlike the equality and contains checks, an unsupported release fails the checkState instead
    // of returning false.
    if (release != null) {
      Preconditions.checkState(paramSpec.supportsVersion(release));
    }
    T paramSpecValue = getParamValue(paramSpec, sdp, service, role, rh, configs);
    // The threshold is inclusive: a value of 10 against a threshold of 10 gives true.
    return paramSpecValue.compareTo(value) >= 0;
  }

  /**
   * Returns true if the specified condition should be satisfied.
   * Roughly the opposite of
   * {@link ConfigEvaluatorHelpers#checkParamSpecAtLeast}
   *
   * @param paramSpec The ParamSpec whose condition to check.
   * @param value The threshold value for the condition.
   * @param sdp ServiceDataProvider
   * @param service If valid, the service whose configuration is examined.
   * @param rh If valid, this role handler's service handler whose
   *           configuration is examined.
   * @param configs The configs of the entity being generated.
   * @return True if the condition should be satisfied.
   * @throws ConfigGenException
   */
  public static <T extends Comparable<T>> boolean checkParamSpecAtMost(
      ParamSpec<T> paramSpec,
      T value,
      ServiceDataProvider sdp,
      DbService service,
      DbRole role,
      RoleHandler rh,
      Map<String, Object> configs) throws ConfigGenException {
    // There is no null guard, so service must be non-null whenever rh is null. An unsupported
    // release fails the checkState.
    Release release = rh != null ? rh.getServiceHandler().getVersion() :
        sdp.getServiceHandlerRegistry().get(service).getVersion();
    Preconditions.checkState(paramSpec.supportsVersion(release));
    T paramSpecValue = getParamValue(paramSpec, sdp, service, role, rh, configs);
    // The threshold is inclusive, so equal values give true.
    return paramSpecValue.compareTo(value) <= 0;
  }

  /**
   * Builds an evaluator which always emits the given hardcoded key-value pair.
   */
  public static HardcodedConfigEvaluator makeHardcodedConfigEvaluator(
      String name, String value, Enum<?> roleType) {
    return new HardcodedConfigEvaluator(name, value,
        roleType == null ? null : ImmutableSet.of(roleType));
  }

  /**
   * Builds an evaluator which always emits the given hardcoded key-value pair.
   */
  public static HardcodedConfigEvaluator makeHardcodedConfigEvaluator(
      String name, String value,
      Set<? extends Enum<?>> roleTypes) {
    return new HardcodedConfigEvaluator(name, value, roleTypes);
  }

  /**
   * Builds an evaluator which emits the given key and the value of the
   * delegate evaluator.
   */
  public static ConfigEvaluator makeNameOverrideEvaluator(ConfigEvaluator eval,
      String propName, Set<? extends Enum<?>> rolesToEmitFor) {
    // "%s" passes the delegate's value through unchanged under propName.
    return new CombinedEvaluator(
        rolesToEmitFor,
        propName,
        "%s",
        eval);
  }

  public static <T> ConfigEvaluator makeNameOverrideEvaluator(ParamSpec<T> ps,
      String propName, Set<? extends Enum<?>> rolesToEmitFor) {
    return makeNameOverrideEvaluator(new ParamSpecEvaluator(ps), propName,
        rolesToEmitFor);
  }

  public static <T> ConfigEvaluator makeNameOverrideEvaluator(ParamSpec<T> ps,
      String propName, Enum<?> roleToEmitFor) {
    return makeNameOverrideEvaluator(ps, propName, ImmutableSet.of(roleToEmitFor));
  }

  public static <T> ConfigEvaluator makeNameOverrideEvaluator(ParamSpec<T> ps,
      String propName) {
    return makeNameOverrideEvaluator(ps, propName, ps.getRoleTypesToEmitFor());
  }

  public static <T> ConfigEvaluator makeValueOverrideEvaluator(ParamSpec<T> ps,
      GenericConfigEvaluator override) {
    // Keeps the param's property names and role types but takes the value from override.
    return new CombinedEvaluator(ps.getRoleTypesToEmitFor(),
        ps.getPropertyNameMap(), "%s", true, override);
  }

  /**
   * Generate and save the evaluated config instances from the given properties
   * safety valve param.
   */
  public static void addPropertiesSafetyValve(String psTemplateName,
      List<EvaluatedConfig> evaluatedConfigs, ConfigEvaluationContext ctx,
      ConfigSpec cs)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    @SuppressWarnings("unchecked")
    ParamSpec<String> safetyValvePS =
        (ParamSpec<String>) cs.getParam(psTemplateName);
    // A missing param is logged with its template name before the NullPointerException is
    // rethrown. The cast assumes the param is string-valued.
    try {
      Preconditions.checkNotNull(safetyValvePS);
    } catch (NullPointerException e) {
      LOG.error("Bad param: {}", psTemplateName, e);
      throw e;
    }
    RawPropertiesEvaluator sve =
        new RawPropertiesEvaluator(safetyValvePS);
    // Results are appended to the caller's list, not returned.
    evaluatedConfigs.addAll(sve.evaluateConfig(ctx));
  }

  public static CombinedEvaluator makeQJUriEvaluator(ParamSpec<?> ps) {
    ImmutableSet<HdfsServiceHandler.RoleNames> namenodeOnlySet =
        ImmutableSet.of(HdfsServiceHandler.RoleNames.NAMENODE);
    return new CombinedEvaluator(namenodeOnlySet, ps.getPropertyNameMap(),
        QUORUM_JOURNAL_URI_FORMAT,
        false,
        ServiceRoleTypeHostPortEvaluator.builder(
            HdfsServiceHandler.RoleNames.JOURNALNODE.getConfigLocator())
            .roleTypesToEmitFor(namenodeOnlySet)
            .portPs(HdfsParams.DFS_JOURNALNODE_RPC_PORT)
            .separator(";")
            .build(),
        new ParamSpecEvaluator(HdfsParams.DFS_NAMENODE_QUORUM_JOURNAL_NAME));
  }

  /**
   * Get ParamSpec value of ParamSpec ps in current config context ctx.
   * <p>
   * The ParamSpec may be a in a different role/service, e.g., it may come
   * from a dependency service.
   *
   * @param ctx the current config evaluation context
   * @param ps  target parameter spec
   * @param <T> value type of ps
   * @return the value of ps.
   */
  public static <T> T getParamSpecValue(
    ConfigEvaluationContext ctx,
    ParamSpec<T> ps) throws ConfigGenException {

    // The release check runs first, so an unsupported param fails with IllegalArgumentException
    // even if it is an SCM param.
    Preconditions.checkArgument(ps.supportsVersion(ctx.getRelease()),
        String.format("Param spec %s does not support release %s",
            ps.getTemplateName(), ctx.getRelease()));

    ServiceDataProvider sdp = ctx.getSdp();

    // SCM params are read from the SCM config container before any scope handling, with no
    // version. So they resolve the same way in every scope, including CLUSTER.
    if (ScmParams.SCM_PARAMS.contains(ps)) {
      try {
        return ps.extractFromStringMapNoVersion(
            CmfEntityManager.currentCmfEntityManager()
                .getScmConfigProvider()
                .getConfigContainerConfigsMap());
      } catch (ParamParseException e) {
        throw new ConfigGenException(e.getMessage(), e);
      }
    }

    switch (ctx.getScope()) {
      case CLUSTER:
        throw new UnsupportedOperationException("Cluster configs not supported");
      case SERVICE:
      case ROLE:
      case ROLE_CONFIG_GROUP:
        DbService service = ctx.getService();
        ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);
        RoleHandler rh = ctx.getRh();
        ParamResolver.Owner owner = sdp.getConfigHelper()
            .findParamOwner(CmfEntityManager.currentCmfEntityManager(), ctx.getService(), rh, ps);
        if (owner == null) {
          throw new ConfigGenException("Unable to resolve owner of " + ps);
        }
        // A matching service type must mean the very same service; the checkState fails otherwise.
        // The value then comes from the service configs, from another role type's configs, or,
        // when the owner's role type equals the current role type, from the configs being
        // generated.
        if (sh.getServiceType().equals(owner.getService().getServiceType())) {
          // Same service type implies the owner is the current service
          Preconditions.checkState(owner.getService().equals(service));
          if (owner.getRoleHandler() == null) {
            return getConfigValueForService(owner.getService(), ps);
          }
          // If param is defined in role with same handler, extract from configs
          if (rh == null ||
              !owner.getRoleHandler().getRoleTypeEnum()
                .equals(rh.getRoleTypeEnum())) {
            // param not in the same role, e.g. dependency param
            return getConfigValueForRole(ctx, owner, ps);
          }
          return ps.extract(ctx.getConfigs());
        }
        // Different service type
        if (owner.getRoleHandler() == null) {
          // param is service level
          return getConfigValueForService(owner.getService(), ps);
        }
        // param is defined at a role
        return getConfigValueForRole(ctx, owner, ps);
      default:
        throw new UnsupportedOperationException("Scope not supported: " + ctx.getScope());
    }
  }

  /**
   * Get ps value from a dependent role. The dependentRole may either be
   * an instance or a role group base config.
   *
   * @param ctx           The current config search context.
   * @param owner         Owner object (with service and roleHandler)
   * @param ps            The param whose value to retrieve.
   * @return The value of ps as defined for the owner's role type in the
   *         owner's service.
   */
  private static <T> T getConfigValueForRole(
      ConfigEvaluationContext ctx,
      ParamResolver.Owner owner,
      ParamSpec<T> ps) throws ConfigGenException {
    DbService service = owner.getService();
    String dependencyRoleType = owner.getRoleHandler().getRoleName();
    DbRole role = null;
    Set<DbRole> roles = service.getRolesWithType(dependencyRoleType);
    Map<String, String> configsMap;
    // The order of these branches matters. A single role takes the fast path even for GATEWAY. The
    // size-zero check must come before the else branch, because pickRole rejects an empty set.
    if (roles.size() == 1) {
      // fast path
      role = Iterables.getOnlyElement(roles);
      configsMap = role.getConfigsMap();
    } else if (dependencyRoleType.equals("GATEWAY") || roles.size() == 0) {
      // special case to handle importing the GATEWAY’s base configuration
      // from a role config group.
      DbRoleConfigGroup group = service.getBaseRoleConfigGroup(dependencyRoleType);
      configsMap = service.getServiceConfigsMap(group);
    } else {
      // Several roles of the owner's type exist, so the one nearest the role being configured is
      // chosen.
      role = pickRole(ctx.getRole(), roles);
      configsMap = role.getConfigsMap();
    }

    try {
      return ps.extractFromStringMap(configsMap, service.getServiceVersion());
    } catch (ParamParseException e) {
      // The message names the role when one was read, and otherwise the role type whose base group
      // was read.
      String entity;
      if (role == null) {
        entity = String.format("roleType %s", dependencyRoleType);
      } else {
        entity = String.format("role %s", role);
      }
      throw new ConfigGenException(
          String.format("Unable to parse config value for param %s under %s", ps, entity), e);
    }
  }

  /**
   * Get ps value from service configs
   *
   * @param service The service from which to retrieve the param value.
   * @param ps The param whose value to retrieve.
   * @param <T> static type for ps
   * @return  The service's config for ps.
   * @throws ConfigGenException
   */
  private static <T> T getConfigValueForService(
      DbService service,
      ParamSpec<T> ps) throws ConfigGenException {
    try {
      return ps.extractFromStringMap(service.getServiceConfigsMap(), service.getServiceVersion());
    } catch (ParamParseException e) {
      throw new ConfigGenException(
          String.format("Unable to parse config value for param %s under service %s", ps, service), e);
    }
  }

  /**
   * Do user lookup for a particular service, returning the user it runs as
   * (secure or non-secure).
   *
   * @param currOrDepService the type of the service that will actually run
   *     (for cross dependent users from services).
   * @param roleType The role type whose credentials this config requires.  The
   *         configs used are derived in the following precedence:
   *         1. role type's base config group, if roleType is non-null
   *         2. the service's configs.
   */
  public static String getHadoopUser(DbService target, CmfEntityManager cmfEM,
      ServiceDataProvider sdp, String currOrDepService, String roleType)
      throws ConfigGenException {
    return getHadoopUser(target, cmfEM, sdp, currOrDepService, roleType, null);
  }

  /**
   * Resolves the user for the given service type. MGMT always uses CmReleases.MGMT and the
   * management handler. Other types use the target's version.
   */
  public static String getHadoopUser(DbService target, CmfEntityManager cmfEM,
      ServiceDataProvider sdp, String currOrDepService, String roleType,
      String defaultUser) throws ConfigGenException {

    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    ServiceHandler currentServiceHandler = shr.get(target);

    // handle the management service as a special case.  Otherwise use the
    // release of the target service to get the handler.
    final boolean isMgmt = "MGMT".equals(currOrDepService);
    Release release = isMgmt ? CmReleases.MGMT :
        target.getServiceVersion();
    ServiceHandler proxySH = isMgmt ? shr.getMgmtHandler() :
        shr.get(currOrDepService, release);

    // A null defaultUser here fails with NullPointerException. So callers that may hit a missing
    // handler must pass a default.
    if (proxySH == null) {
      // No handler found, so return the proposed default. If no default is
      // proposed, that is an error.
      Preconditions.checkNotNull(defaultUser);
      return defaultUser;
    }

    // When roleType is given, the handler must define that role type, and it must be a
    // DaemonRoleHandler for the cast to hold.
    DaemonRoleHandler proxyRH = roleType == null ? null :
        (DaemonRoleHandler) Preconditions.checkNotNull(proxySH.getRoleHandler(roleType));

    final DbService depService;

    if (target.getServiceType().equals(currOrDepService)) {
      depService = target;
    } else if (isMgmt) {
      List<DbService> mgmt = cmfEM.findServicesByType("MGMT");
      if (mgmt.isEmpty()) {
        depService = null;
      } else {
        depService = mgmt.get(0);
      }
    } else {
      List<DbService> dependents = sdp.getConfigHelper()
          .getDependentServicesOfType(CmfEntityManager.currentCmfEntityManager(), target,
              currOrDepService, false, false);

      if (dependents.isEmpty()) {
        depService = null;
      } else {
        // Sorting by name makes the choice deterministic when the target has several dependencies
        // of this type.
        Collections.sort(dependents, DbService.COMPARE_BY_NAME);
        depService = dependents.get(0);
      }
    }

    // Whether credentials are required is decided by the target's handler, not the proxy's. The
    // secure path returns the Kerberos principal; the other path returns the process user.
    return currentServiceHandler.requiresCredentials(cmfEM, target) ?
        getSecureUser(proxySH, proxyRH, depService, release) :
        getNonSecureUser(sdp.getScmParamTrackerStore(), proxySH, proxyRH, depService, release);
  }

  /**
   * Get the non-secure service's process user from the service or base role
   * config group configs. If proxyService is undefined, the param's default
   * for the given release is used.
   */
  private static String getNonSecureUser(ScmParamTrackerStore scmParamTrackerStore,
      ServiceHandler proxyServiceHandler,
      DaemonRoleHandler proxyRoleHandler,
      DbService proxyService,
      Release release)
      throws ConfigGenException {
    StringParamSpec userPS = proxyRoleHandler == null ?
        proxyServiceHandler.getProcessUserParamSpec() :
        proxyRoleHandler.getProcessUserParamSpec();

    // When no service of the type exists, the param's default for the release is returned.
    if (proxyService == null) {
      return userPS.getDefaultValue(release);
    }

    try {
      return userPS.extractFromStringMap(getConfigs(proxyRoleHandler, proxyService),
          release);
    } catch (ParamParseException e) {
      throw new ConfigGenException(e);
    }
  }

  /**
   * With a role handler, configs come from that role type's base config group; otherwise they come
   * from the service configs.
   */
  private static Map<String, String> getConfigs(DaemonRoleHandler rh, DbService service) {
    return rh == null ? service.getServiceConfigsMap() :
        service.getBaseRoleConfigGroup(rh.getRoleName()).getConfigsMap();
  }

  private static String getSecureUser(ServiceHandler proxyServiceHandler,
      DaemonRoleHandler proxyRoleHandler, DbService proxyService, Release release)
      throws ConfigGenException {
    StringParamSpec princPS = proxyRoleHandler == null ?
        proxyServiceHandler.getKerberosPrincipalParamSpec() :
        proxyRoleHandler.getKerberosPrincipalParamSpec();

    if (proxyService == null) {
      return princPS.getDefaultValue(release);
    }

    try {
      return princPS.extractFromStringMap(getConfigs(proxyRoleHandler, proxyService),
          release);
    } catch (ParamParseException e) {
      // Parse failures surface as unchecked exceptions here, whereas getNonSecureUser wraps them
      // in ConfigGenException.
      throw new RuntimeException(e);
    }
  }

  /**
   * The three features keep the reader from fetching external general or parameter entities or an
   * external DTD, so a document is built only from the given string. Malformed input and reader
   * setup failures both surface as ConfigGenException.
   */
  public static Document parseXml(String xml) throws ConfigGenException {
    SAXReader reader = new SAXReader();
    try {
      // Do not resolve external entities.
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      return reader.read(new StringReader(xml));
    } catch (DocumentException | SAXException e) {
      throw new ConfigGenException("Unable to parse XML: ", e);
    }
  }

  public static CsdVariableProvider getCsdVariableProvider(ConfigEvaluationContext context) {
    // Only service, role and role-config-group scopes have a CSD variable provider; any other
    // scope throws.
    switch (context.getScope()) {
      case SERVICE:
      case ROLE:
      case ROLE_CONFIG_GROUP:
        CsdVariableProvider varProvider = CsdVariableProvider.of(context);
        return varProvider;
      default:
        throw new RuntimeException("Unexpected scope: " + context.getScope());
    }
  }

  /**
   * Logs the failure and returns the exception; the caller must throw it.
   */
  public static CmdWorkCreationException translateParseException(
      ParamParseException e, String owner, String paramDisplayName) {
    String message = String.format(
        "Unable to parse value of %s parameter %s",
        owner, paramDisplayName);
    LOG.error(message, e);
    return new CmdWorkCreationException(MessageWithArgs.of(
        I18nKeys.BAD_CONFIG, owner, paramDisplayName));
  }

  /**
   * Produce a new GenericConfigEvaluationPredicate equivalent to the specified
   * ConfigEvaluationPredicate.
   *
   * @return a new GenericConfigEvaluationPredicate equivalent
   *         to the specified ConfigEvaluationPredicate.
   * @param cep
   */
  public static GenericConfigEvaluationPredicate asGenericConfigEvaluationPredicate(
      final ConfigEvaluationPredicate cep) {

    // Unpacks the context on every call, so the predicate always sees the context it is given.
    return new GenericConfigEvaluationPredicate() {
      @Override
      public boolean checkCondition(ConfigEvaluationContext context)
          throws ConfigGenException {
        return cep.checkCondition(context.getSdp(),
            context.getService(),
            context.getRole(),
            context.getRh(),
            context.getConfigs());
      }
    };
  }

  /**
   * Return the "original" context.
   * @param context The context to get the original for.
   * @return The original context.
   */
  public static ConfigEvaluationContext getOriginalContext(ConfigEvaluationContext context) {
    return ContextSwitchEvaluator.getOriginalContext(context);
  }
}
