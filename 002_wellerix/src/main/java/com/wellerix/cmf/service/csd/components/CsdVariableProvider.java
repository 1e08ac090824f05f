/*
 * Resolves named variables for string interpolation in the context of a service, role, role config
 * group or gateway. The factory methods collect the user-config map, the param specs keyed by
 * template name, the service version and optional user, group, host, principal, extended variables
 * and overrides from the handlers. The private constructor freezes the fixed variables into an
 * immutable map. provide first checks that map, then rewrites dependency-namespace names to a
 * "<name>_service" param. For a matching ParamSpec it then tries an auto-TLS override, the spec's
 * evaluator, the user config and the version default, in that order. No field changes after
 * construction.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.AbstractAutoTLSConfigEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.CMURLEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PathParamSpecEvaluator;
import com.wellerix.cmf.service.config.URIParamSpec;
import com.wellerix.cmf.service.config.URIParamSpecEvaluator;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.validation.references.naming.DependencyNameMapping;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code CsdVariableProvider} is responsible for providing os-level variables,
 * config system level parameters.
 *
 * <p>
 * Rules for value resolution. Each of the following steps are attempted; if
 * the step results in a value, the value is returned and no further steps are
 * attempted.
 *
 * 1. The regular variables (user, group, host, principal, CM urls, extended
 * variables and overrides).
 *
 * 2. For auto-TLS params, the overridden value from the user config.
 *
 * 3. The config evaluator for the corresponding {@link ParamSpec} instance for
 * the variable.
 *
 * 4. The user config for the service, role or role config group.
 *
 * 5. The default value of the {@link ParamSpec} for the service version.
 */
public class CsdVariableProvider implements StringInterpolator.VariableProvider {
  public static final String USER_PLACEHOLDER = "user";
  public static final String GROUP_PLACEHOLDER = "group";
  public static final String HOST_PLACEHOLDER = "host";
  public static final String PRINCIPAL_PLACEHOLDER = "principal";
  public static final String CM_URL = "cm_url";
  public static final String CM_INTERNAL_URL = "cm_internal_url";

  private static Logger LOG = LoggerFactory.getLogger(CsdVariableProvider.class);
  private static ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * {@code userConfigs} are the user-configured configs where key is the
   * config template name.
   */
  private final Map<String, String> userConfigs;
  /**
   * Selects the ParamSpec default value in getParamValue when neither the evaluator nor the user
   * config gives a value.
   */
  private final Release serviceVersion;
  /**
   * Fixed variables, consulted first by provide; they shadow any param spec with the same name.
   */
  private final Map<String, String> variables;
  /**
   * Keyed by config template name, so a variable name resolves through a spec only when it equals
   * a template name, or after the dependency rewrite in provide.
   */
  private final Map<String, ParamSpec<?>> paramSpecs;
  /**
   * Passed unchanged to every evaluator created in getParamValue.
   */
  private final ConfigEvaluationContext evaluationContext;

  /**
   * Creates a {@code CsdVariableProvider} instance for the service, role or
   * rcg. This provider allows CSD variable resolution to be conducted within
   * the appropriate context.
   *
   * @param context a context representing service, role, rcg for which
   *                resolution should be performed.
   *
   * @return An instance of CsdVariableProvider, or {@code null} for any other
   *         scope.
   */
  public static CsdVariableProvider of(ConfigEvaluationContext context) {
    // Scopes other than SERVICE, ROLE and ROLE_CONFIG_GROUP fall to the default branch and return
    // null, so callers of this factory must handle a null provider.
    switch(context.getScope()) {
      case SERVICE:
        DbService service = context.getService();
        ServiceHandler sh = context.getSdp().getServiceHandlerRegistry().get(service);
        ConfigSpec scs = sh.getConfigSpec();
        Map<String, String> cfgs = service.getServiceConfigsMap();
        // At service scope there is no host name and no overrides, and the service handler's HDFS
        // user fills the principal slot.
        return new CsdVariableProvider(
            context,
            cfgs,
            scs.getParamsByTemplateName(),
            sh.getVersion(),
            sh.getProcessUserFromStringMap(cfgs),
            sh.getProcessGroupFromStringMap(cfgs),
            null,
            sh.getHdfsUser(service),
            sh.getExtendedVariables(context),
            null);
      case ROLE:
        DbRole role = context.getRole();
        RoleHandler rh = context.getRh();
        // Only daemon role handlers supply process user, group and HDFS user. For other role
        // handlers the user, group and principal placeholders are left out of the fixed map and
        // can only resolve through a param spec of that name.
        if (rh instanceof DaemonRoleHandler) {
          DaemonRoleHandler drh = (DaemonRoleHandler)rh;
          Map<String, String> cfgs2 = role.getConfigsMap();
          // Role-level specs from getMergedParamSpecs replace service-level specs that share a
          // template name.
          return new CsdVariableProvider(
              context,
              cfgs2,
              getMergedParamSpecs(drh),
              drh.getServiceHandler().getVersion(),
              drh.getProcessUserFromStringMap(cfgs2),
              drh.getProcessGroupFromStringMap(cfgs2),
              role.getHost().getName(),
              drh.getHdfsUser(role),
              getExtendedVars(rh, context),
              null);
        } else {
          Map<String, String> cfgs2 = role.getConfigsMap();
          return new CsdVariableProvider(
              context,
              cfgs2,
              getMergedParamSpecs(rh),
              rh.getServiceHandler().getVersion(),
              null,
              null,
              role.getHost().getName(),
              null,
              getExtendedVars(rh, context),
              null);
        }
      case ROLE_CONFIG_GROUP:
        service = context.getService();
        RoleHandler urh = context.getRh();
        // Configs come from the service's base role config group for the handler's role name,
        // looked up by that name.
        DbRoleConfigGroup group = service.getBaseRoleConfigGroup(urh.getRoleName());
        return new CsdVariableProvider(
            context,
            group.getConfigsMap(),
            getMergedParamSpecs(urh),
            urh.getServiceHandler().getVersion(),
            null,
            null,
            null,
            urh.getServiceHandler().getHdfsUser(service),
            getExtendedVars(urh, context),
            null);
     default:
       return null;
    }
  }

  /**
   * This is the only factory that accepts overrides. They are applied last in the constructor, so
   * they replace any user, group, host, principal, CM URL or extended variable with the same key.
   */
  public static CsdVariableProvider of(ServiceDataProvider sdp,
      DbRole role, DaemonRoleHandler rh, Map<String,String> overrides) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(rh);
    Map<String, String> cfgs = role.getConfigsMap();
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, role.getService(), role, rh);
    return new CsdVariableProvider(
        ctx,
        cfgs,
        getMergedParamSpecs(rh),
        rh.getServiceHandler().getVersion(),
        rh.getProcessUserFromStringMap(cfgs),
        rh.getProcessGroupFromStringMap(cfgs),
        role.getHost().getName(),
        rh.getHdfsUser(role),
        getExtendedVars(rh, ctx),
        overrides);
  }

  public static CsdVariableProvider of(ServiceDataProvider sdp,
      DbService service, @Nullable DbRole role, AbstractGatewayRoleHandler rh) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(rh);

    // Use the role's config when a role is given
    Map<String, String> userConfig = Maps.newHashMap();
    // Configs are copied into a fresh map; a given role takes its own configs, and without a role
    // the base group for the handler's role name is used.
    if (role != null) {
      userConfig.putAll(role.getConfigsMap());
    } else {
      // Without role, use base rcg
      DbRoleConfigGroup group = service.getBaseRoleConfigGroup(rh.getRoleName());
      userConfig.putAll(group.getConfigsMap());
    }
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, service, role, rh);
    return new CsdVariableProvider(
        ctx,
        userConfig,
        getMergedParamSpecs(rh),
        rh.getServiceHandler().getVersion(),
        null,
        null,
        null,
        rh.getServiceHandler().getHdfsUser(service),
        getExtendedVars(rh, ctx),
        null);
  }

  /**
   * Service-level specs are inserted first so that a role-level spec with the same template name
   * overwrites them.
   */
  private static Map<String, ParamSpec<?>> getMergedParamSpecs(RoleHandler rh) {
    ConfigSpec scs = rh.getServiceHandler().getConfigSpec();
    ConfigSpec cs = rh.getConfigSpec();
    Map<String, ParamSpec<?>> paramSpecs = Maps.newHashMap();
    paramSpecs.putAll(scs.getParamsByTemplateName());
    paramSpecs.putAll(cs.getParamsByTemplateName());
    return paramSpecs;
  }

  /**
   * Role handlers that are neither daemon nor gateway handlers get an empty map, which adds no
   * variables.
   */
  private static Map<String, String> getExtendedVars(RoleHandler rh,
      ConfigEvaluationContext ctx) {
    if (rh instanceof DaemonRoleHandler) {
      DaemonRoleHandler drh = (DaemonRoleHandler)rh;
      return drh.getExtendedVariables(ctx);
    } else if (rh instanceof AbstractGatewayRoleHandler) {
      AbstractGatewayRoleHandler grh = (AbstractGatewayRoleHandler)rh;
      return grh.getExtendedVariables(ctx);
    }
    return ImmutableMap.of();
  }

  private static Map<String, String> getExtendedVars(ServiceHandler sh,
      ConfigEvaluationContext ctx) {
    if (sh instanceof DynamicServiceHandler) {
      DynamicServiceHandler dsh = (DynamicServiceHandler) sh;
      return dsh.getExtendedVariables(ctx);
    } else {
      return ImmutableMap.of();
    }
  }

  /**
   * The context is built from the data provider alone, unlike the other factories, which pass the
   * service or role along; no extended variables are set.
   */
  public static CsdVariableProvider of(ServiceDataProvider sdp,
      DbService service, ServiceHandler sh) {
    Preconditions.checkNotNull(service);
    Preconditions.checkNotNull(sh);

    ConfigSpec scs = sh.getConfigSpec();
    Map<String, String> cfgs = service.getServiceConfigsMap();
    return new CsdVariableProvider(
        ConfigEvaluationContext.of(sdp),
        cfgs,
        scs.getParamsByTemplateName(),
        sh.getVersion(),
        sh.getProcessUserFromStringMap(cfgs),
        sh.getProcessGroupFromStringMap(cfgs),
        null,
        sh.getHdfsUser(service),
        null,
        null);
  }

  /**
   * Only the two CM URLs become fixed variables, so every other name goes straight to the
   * service-level param specs and user configs.
   */
  public static CsdVariableProvider ofParams(ConfigEvaluationContext context) {
    DbService service = context.getService();
    ServiceHandler sh = context.getSdp().getServiceHandlerRegistry().get(service);

    ConfigSpec scs = sh.getConfigSpec();
    return new CsdVariableProvider(
        context,
        service.getServiceConfigsMap(),
        scs.getParamsByTemplateName(),
        sh.getVersion(),
        null,
        null,
        null,
        null,
        null,
        null);
  }

  private CsdVariableProvider(ConfigEvaluationContext ctx,
      Map<String, String> userConfig,
      Map<String, ParamSpec<?>> paramSpecs,
      Release serviceVersion,
      @Nullable String user,
      @Nullable String group,
      @Nullable String hostName,
      @Nullable String principal,
      @Nullable Map<String, String> extendedVars,
      @Nullable Map<String, String> overrides) {
    // Only the user config and the param specs are checked; the context and version may be null
    // here and would surface later in getParamValue.
    Preconditions.checkNotNull(userConfig);
    Preconditions.checkNotNull(paramSpecs);
    this.evaluationContext = ctx;
    this.serviceVersion = serviceVersion;

    this.userConfigs = userConfig;
    this.paramSpecs = paramSpecs;

    Map<String, String> regularVariables = Maps.newHashMap();

    if (user != null) {
      regularVariables.put(USER_PLACEHOLDER, user);
    }

    if (group != null) {
      regularVariables.put(GROUP_PLACEHOLDER, group);
    }

    if (hostName != null) {
      regularVariables.put(HOST_PLACEHOLDER, hostName);
    }

    if (principal != null) {
      regularVariables.put(PRINCIPAL_PLACEHOLDER, principal);
    }

    // Both CM URL variables are always present; a malformed URL makes them map to an empty string
    // rather than leave them missing.
    regularVariables.put(CM_URL, getCmUrl(true));
    regularVariables.put(CM_INTERNAL_URL, getCmUrl(false));

    // Extended variables are added after the built-ins, so an extended variable named host, for
    // example, replaces the role's host name.
    if (extendedVars != null) {
      regularVariables.putAll(extendedVars);
    }

    // Overrides take precedence over all other variables
    if (null != overrides) {
      regularVariables.putAll(overrides);
    }

    // ImmutableMap.copyOf rejects null values, so a null value in the extended variables or
    // overrides throws NullPointerException at construction.
    this.variables =
        ImmutableMap.copyOf(regularVariables);
  }

  /**
   * Passing true gives the value for cm_url and false the value for cm_internal_url.
   */
  private String getCmUrl(boolean useFrontendUrl) {
    try {
      return CMURLEvaluator.getCmUrl(CmfEntityManager.currentCmfEntityManager(),
          useFrontendUrl).toString();
    } catch (MalformedURLException e) {
      if (THROTTLED_LOG.isDebugEnabled()) {
        THROTTLED_LOG.debug(e.getMessage(), e);
      }
      /* fall back to the empty string */
      return "";
    }
  }

  private <T> String getParamValue(ParamSpec<T> paramSpec,
      String variableName) {
    Preconditions.checkNotNull(paramSpec);
    // Initialize an evaluator based on the type of param spec.
    ParamSpecEvaluator<?> evaluator;
    // Labels are tested before the spec's class, and TLS paths before TLS passwords. A
    // PathParamSpec labelled as a TLS path therefore uses the auto-TLS path evaluator, not
    // PathParamSpecEvaluator.
    if (!Sets.intersection(paramSpec.getLabels(), ParamSpecLabel.TLS_PATHS).isEmpty()) {
      evaluator = AutoTLSPathParamSpecEvaluator.getConfigEvaluator(paramSpec);
    } else if (!Sets.intersection(paramSpec.getLabels(), ParamSpecLabel.TLS_PASSWORDS).isEmpty()) {
      evaluator = AutoTLSPasswordParamSpecEvaluator.getConfigEvaluator(paramSpec);
    } else if (paramSpec instanceof PathParamSpec) {
      evaluator = new PathParamSpecEvaluator((PathParamSpec) paramSpec);
    } else if (paramSpec instanceof URIParamSpec) {
      evaluator = new URIParamSpecEvaluator((URIParamSpec) paramSpec);
    } else {
      evaluator = new ParamSpecEvaluator<>(paramSpec);
    }

    try {
      List<EvaluatedConfig> configs =
          evaluator.evaluateConfig(evaluationContext, variableName);
      // The evaluator's result counts only when it yields exactly one config. A null list, an
      // empty list, several configs or a ConfigGenException all fall through to the user config
      // and the default.
      if (null != configs && configs.size() == 1) {
        return Iterables.getOnlyElement(configs).getValue();
      }
    } catch (ConfigGenException e) {
      // Fall back to the user config or the default value.
    }
    T defaultValue = paramSpec.getDefaultValue(serviceVersion);
    // The user config takes priority. If it has no value for the template name and the default for
    // serviceVersion is non-null, the default is rendered with toConfigFileString. If neither
    // exists, the result is null.
    String value = userConfigs.get(paramSpec.getTemplateName());
    if (value == null && defaultValue != null) {
      value = paramSpec.toConfigFileString(defaultValue);
    }
    return value;
  }

  /**
   * Returns the OS-level or config parameter value for
   * {@code variableName}.
   *
   * @param variableName Name of the variable to resolve
   * @return The value for the variable, or {@code null} if the variable does
   *         not exist (an empty string for dependency references).
   */
  public String provide(String variableName) {
    Preconditions.checkNotNull(variableName);

    // Fixed variables win over param specs. For example, "host" at role scope returns the role's
    // host name even if a spec with template name "host" exists.
    String value = variables.get(variableName);
    if (value != null) {
      return value;
    }

    // Dependency references resolve through the "<name>_service" parameter;
    // an unresolved dependency yields an empty string.
    boolean convertNullToEmpty = false;
    // The substring skips the namespace and one separator character, then lowercases and adds
    // "_service". A name made of the namespace, one separator and "HDFS" becomes "hdfs_service",
    // and that name is looked up in paramSpecs.
    if (variableName.startsWith(DependencyNameMapping.NAMESPACE)) {
      variableName = variableName.substring(1+ DependencyNameMapping.NAMESPACE.length()).toLowerCase() + "_service";
      convertNullToEmpty = true;
    }

    ParamSpec<?> ps = paramSpecs.get(variableName);

    if (ps != null) {
      // If this is a tls param and is overridden then we always return the
      // overridden value.
      if (ps.getLabels().contains(ParamSpecLabel.TLS_AUTO)) {
        // For auto-TLS params, an overridden user value is returned before any evaluator runs, so
        // the TLS evaluators never replace it.
        value = AbstractAutoTLSConfigEvaluator.getOverriddenValue(ps, userConfigs);
        if (value != null) {
          return value;
        }
      }
      value = getParamValue(ps, variableName);
    }

    // Only dependency references are turned into an empty string. Any other unknown name, or a
    // spec that resolves to nothing, returns null.
    if (value == null && convertNullToEmpty) {
      value = "";
    }

    return value;
  }
}
