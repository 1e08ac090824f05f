/*
 * Configures the Sentry gateway role, the client-side configuration that is deployed to hosts. It
 * adds the Sentry client parameters to the proposed gateway parameters and generates
 * sentry-site.xml under sentry-conf alongside any proposed generators. From CDH 5.12 it also adds
 * an HDFS client-config transform, which keeps only core-site.xml and ssl-client.xml and moves
 * them into sentry-conf.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.version.CdhReleases;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * Responsible for configuring the Sentry client, which is given
 * sentry-site.xml in the sentry-conf directory.
 */
public class GatewayRoleHandler extends AbstractGatewayRoleHandler {

  public GatewayRoleHandler(
          AbstractServiceHandler serviceHandler, ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return SentryServiceHandler.RoleNames.GATEWAY;
  }

  @Override
  protected Set<ParamSpec<?>> getGatewayParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union yields the client parameters plus the proposed ones, with no duplicates.
    return Sets.union(SentryParams.CLIENT_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {
    // The generated sentry-site.xml path resolves to "sentry-conf/sentry-site.xml", relative to
    // the client config directory.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();

    File confDir = new File("sentry-conf");
    cfgs.add(new XMLConfigFileGenerator(SentryConfigFileDefinitions.SENTRY_SITE,
            new File(confDir, "sentry-site.xml").getPath()));

    return Sets.union(cfgs, proposed);
  }

  /**
   * Below CDH 5.12 the dependency client configs are exactly those of the base handler.
   */
  @Override
  public Map<? extends ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(DbService service, DbRole role) {
    // From CDH 5.12 on, the HDFS client configs are also placed into the
    // sentry-conf directory.
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_12_0)) {
      ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> builder = ImmutableMap.builder();
      builder.putAll(super.getTypesForDependencyClientConfigs(service, role));
      // Adds the DFS connector dependency to the base entries. ImmutableMap.Builder.build throws
      // if the base map already holds this key.
      builder.put(SentryParams.DFS_CONNECTOR, getDfsCcTransform());
      return builder.build();
    }
    return super.getTypesForDependencyClientConfigs(service, role);
  }

  /**
   * Builds a new transform on each call that filters the HDFS client files to two and relocates
   * them under sentry-conf.
   */
  private static ConfigFilesTransformBuilder getDfsCcTransform() {
    return ConfigFilesTransformBuilder.builder()
            .includeOnly("core-site.xml", "ssl-client.xml")
            .changeParentDir("sentry-conf");
  }
}
