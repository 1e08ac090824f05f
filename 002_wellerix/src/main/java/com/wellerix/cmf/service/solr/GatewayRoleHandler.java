/*
 * Customizes Solr gateway (client) roles, with outputs that depend on the service release. It
 * joins the Solr client parameters to the proposed specs and always generates `solr-env.sh` under
 * `solr-conf`. From 5.8.0 it also generates one logging properties file and reports LOG4J log
 * files. From 5.12.0 it places the Sentry dependency's client configs under
 * `solr-conf/sentry-conf`. It adds a UniqueConfigValidator on the client config root for the
 * gateway role type to the inherited validators.
 */
package com.wellerix.cmf.service.solr;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractGatewayRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.UniqueConfigValidator;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.SolrConfigFileDefintions;
import com.wellerix.cmf.service.config.SolrLog4J2Evaluator;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.log.LogSearcher;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GatewayRoleHandler extends AbstractGatewayRoleHandler {

  public GatewayRoleHandler(AbstractServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return SolrServiceHandler.RoleNames.GATEWAY;
  }

  @Override
  protected Set<ParamSpec<?>> getGatewayParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Guava `Sets.union` returns an unmodifiable view of both sets, and a spec present in both
    // appears once.
    return Sets.union(SolrParams.CLIENT_PARAMS, proposed);
  }

  @Override
  public LogSearcher.LogFileType getLogFileType() {
    // Below 5.8.0 no log file type is reported, which matches the absence of logging config files
    // for those versions below.
    return serviceHandler.getVersion().atLeast(CdhReleases.CDH5_8_0)
        ? LogSearcher.LogFileType.LOG4J
        : LogSearcher.LogFileType.NONE;
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // A new mutable set per call; the returned union is a view over it and the proposed
    // generators.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    // Relative directory, so each generated file path starts with `solr-conf`, e.g.
    // `solr-conf/solr-env.sh` with a `/` separator.
    File confDir = new File("solr-conf");
    cfgs.add(new PropertiesConfigFileGenerator(
        SolrConfigFileDefintions.SOLR_ENV,
        new File(confDir, "solr-env.sh").getPath()
    ));

    // only use log4j/log4j2 configs if we are on 5.8 or above
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_8_0)) {
      // From 5.8.0 exactly one logging file is added: `log4j2.properties` when the version reaches
      // the release named by SolrLog4J2Evaluator, otherwise `log4j.properties`.
      if (serviceHandler.getVersion().atLeast(SolrLog4J2Evaluator.FIRST_CDH_VERSION_TO_USE_LOG4J2_FOR_SOLR)) {
        cfgs.add(new PropertiesConfigFileGenerator(
            SolrConfigFileDefintions.CLIENT_LOG4J2_PROPERTIES,
            new File(confDir, "log4j2.properties").getPath()
        ));
      } else {
        cfgs.add(new PropertiesConfigFileGenerator(
            SolrConfigFileDefintions.CLIENT_LOG4J_PROPERTIES,
            new File(confDir, "log4j.properties").getPath()
        ));
      }
    }
    return Sets.union(cfgs, proposed);
  }

  @Override
  public Map<? extends ServiceParamSpec, ConfigFilesTransform>
  getTypesForDependencyClientConfigs(DbService service, DbRole role) {
    // Use the super class implementation unless we get to CDH 5.12,
    // When there is a new dependency to add (Sentry).
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH5_12_0)) {
      // From 5.12.0 the inherited mapping is copied and the Sentry service param is mapped to a
      // transform that sets the parent directory to `solr-conf/sentry-conf`. Guava's `build`
      // throws IllegalArgumentException if the inherited map already holds that key.
      ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> b =
          ImmutableMap.builder();
      b.putAll(super.getTypesForDependencyClientConfigs(service, role));
      File sentryDir = new File("solr-conf", "sentry-conf");
      b.put(SolrParams.SENTRY_SERVICE,
          ConfigFilesTransformBuilder.builder().changeParentDir(
              sentryDir.getPath()));
      return b.build();
    } else {
      return super.getTypesForDependencyClientConfigs(service, role);
    }
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // Adds to the list returned by the superclass, so that list must be modifiable or `add` throws
    // UnsupportedOperationException.
    List<Validator> validators = super.getAdditionalValidators();
    validators.add(new UniqueConfigValidator(SolrParams.SOLR_CLIENT_CONFIG_ROOT,
        serviceHandler.getServiceType(),
        SolrServiceHandler.RoleNames.GATEWAY.toString()));
    return validators;
  }
}
