/*
 * Handles the HiveServer2 role inside the Hive LLAP service by specializing Hive's HiveServer2
 * handler. It starts the process with the arguments "hiveserver2 interactive" and requires at
 * least one instance. It builds hive-site.xml from LLAP's HIVE_SITE evaluators. Besides the
 * parent's client configs, it pulls Tez's client config through the LLAP proxy's transform. LLAP's
 * own HS2 web UI port drives principal prefixes and web UI lookup. Kerberos variables are added on
 * top of the parent's environment.
 */
package com.wellerix.cmf.service.hive.llap;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.hive.HiveServer2RoleHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class HiveLlapHS2RoleHandler extends HiveServer2RoleHandler {

  public HiveLlapHS2RoleHandler(AbstractServiceHandler serviceHandler, ServiceDataProvider serviceDataProvider) {
    super(serviceHandler, serviceDataProvider);
    // Set after the superclass constructor, so it replaces whatever minimum the parent assigned.
    minInstanceCount = 1;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HiveLlapServiceHandler.RoleNames.HIVESERVER2;
  }

  @Override public List<String> getArguments(DbRole role) {
    // The same two arguments for every role; the role argument is not read.
    return ImmutableList.of("hiveserver2", "interactive");
  }

  @Override
  protected List<GenericConfigEvaluator> getHiveSiteEvaluators() {
    return HiveLlapConfigFileDefinitions.HIVE_SITE;
  }

  @Override
  public Map<? extends ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(
      DbService service, DbRole role) {
    // ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys, so this fails
    // if the parent map already holds HiveLlapParams.TEZ.
    return ImmutableMap.<ServiceParamSpec, ConfigFilesTransform>builder()
        .putAll(super.getTypesForDependencyClientConfigs(service, role))
        .put(HiveLlapParams.TEZ, HiveLlapProxyRoleHandler.getTezTransform())
        .build();
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(final ImmutableSet<ParamSpec<?>> proposed) {
    // Nested unions of LLAP HS2 params, Tez interactive params and the proposed set; duplicates
    // collapse, and the result is an unmodifiable view.
    return Sets.union(HiveLlapParams.HS2_PARAMS,
        Sets.union(TezInteractiveParams.TEZ_INTERACTIVE_PARAMS,proposed));
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    // Passes LLAP's HS2 web UI port instead of the parent's default port parameter.
    return getPrincipalPrefixes(serviceVersion, role, HiveLlapParams.HS2_WEBUI_PORT);
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return getWebUIHttpPortParam(HiveLlapParams.HS2_WEBUI_PORT);
  }


  @Override
  protected Map<String, String> getEnvironmentForConcreteRole(
      DbRole role, Map<String, Object> configData) {
    // The parent's environment is built first, then Kerberos variables are added to that same map
    // before it is returned.
    Map<String, String> env = super.getEnvironmentForConcreteRole(role, configData);
    HadoopCommonHelpers.addKerberosEnvironments(this, role, env);

    return env;
  }

}
