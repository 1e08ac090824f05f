/*
 * Describes how the HBase indexer daemon role is launched and configured. makeProcess prepares the
 * configuration data once and feeds it to the user, group, environment, config file and resource
 * steps. The environment puts heap, JVM and truststore options into HBASE_INDEXER_OPTS. It sets
 * JAAS_FILE when credentials are required, pointing at the jaas.conf that one of the file
 * generators writes. Client configs of dependencies always include HBase, and include Sentry only
 * when the service version supports that parameter and it is set. A Sentry policy file is
 * generated only for releases in the POLICY_FILE_SUPPORTED range.
 */
package com.wellerix.cmf.service.keystoreindexer;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.ConfigFilesTransformBuilder;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Role handler for the HBase indexer role type.
 */
public class HBaseIndexerRoleHandler extends AbstractDaemonRoleHandler {
  /**
   * Releases in which the indexer role supports a policy file.
   */
  public static final Range<Release> POLICY_FILE_SUPPORTED =
      Range.closedOpen(CdhReleases.CDH5_4_0, CdhReleases.CDH6_0_0);

  /**
   * The three placeholders are filled by formatLogName from the role.
   */
  private static final String LOG_FILE_FORMAT = "lily-hbase-indexer-cmf-%s-%s-%s.log.out";

  private final KeystoreIndexerServiceHandler sh;

  /**
   * Sets the inherited minimum instance count to 1 and keeps the handler under its concrete type,
   * so that getPrincipalPrefixes can call requiresAuthentication.
   */
  HBaseIndexerRoleHandler(KeystoreIndexerServiceHandler serviceHandler, ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    minInstanceCount = 1;
    sh = serviceHandler;
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments) throws DaemonRoleHandler.ProcessSupplierException {
    // The configuration data is computed once and shared by every later step, so user,
    // environment, files and resources all see the same values.
    Map<String, Object> configData = prepareConfiguration(role);

    DbProcess process = new DbProcess(makeProcessName(role));
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));

    process.setProgram("keystoreindexer/keystoreindexer.sh");
    // The launched script always receives the single argument "server".
    process.setArguments(ImmutableList.of("server"));
    process.setEnvironment(getEnvironment(role, configData));
    process.setConfigurationData(generateConfiguration(role, configData));
    process.setStatusLinks(getStatusLinks(role));
    process.initWithRole(role);
    process.setResources(makeResources(role, configData));
    process.setRefreshFiles(getRefreshableConfigFiles());

    return process;
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role, Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    StringBuilder javaOpts = new StringBuilder();
    // makeJavaOpts output goes into the builder first, and the truststore options are then
    // appended to the same builder, so both end up in one variable.
    javaOpts.append(HadoopCommonHelpers.makeJavaOpts(KeystoreIndexerParams.HBASE_INDEXER_JAVA_HEAPSIZE,
        KeystoreIndexerParams.HBASE_INDEXER_JAVA_OPTS, getHeapDumpFile(role), configData, this, role, role
            .getService(), serviceProvider));
    HadoopCommonHelpers.addTrustStoreParams(javaOpts, AutoTLSPathParamSpecEvaluator.getOverriddenPath(
        KeystoreIndexerParams.HBASE_INDEXER_TRUSTSTORE_FILE, configData), AutoTLSPasswordParamSpecEvaluator
        .getOverriddenPassword(KeystoreIndexerParams.HBASE_INDEXER_TRUSTSTORE_PASSWORD, configData));
    env.put("HBASE_INDEXER_OPTS", javaOpts.toString());
    // JAAS_FILE names the jaas.conf produced by getConfigFileGenerators, and it is set only when
    // the service requires credentials.
    if (serviceHandler.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), role.getService())) {
      env.put("JAAS_FILE", "jaas.conf");
    }
    return env;
  }

  @Override
  public StringParamSpec getProcessUserParamSpec() {
    return KeystoreIndexerParams.HBASE_INDEXER_PROCESS_USER_NAME;
  }

  @Override
  public StringParamSpec getProcessGroupParamSpec() {
    return KeystoreIndexerParams.HBASE_INDEXER_PROCESS_GROUP_NAME;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Returns a union view of the handler's own parameter specs and the proposed ones.
    return Sets.union(KeystoreIndexerParams.HBASE_INDEXER_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(ImmutableSet<ConfigFileGenerator> proposed) {
    // Every role gets the site, log4j, mimetypes, morphlines, grok, keytab and JAAS files.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(KeystoreIndexerConfigFileDefinitions.HBASE_INDEXER_SITE,
        "hbase-indexer-site.xml"));
    cfgs.add(new PropertiesConfigFileGenerator(KeystoreIndexerConfigFileDefinitions.LOG4J_PROPERTIES,
        "log4j.properties"));
    cfgs.add(new TextConfigFileGenerator(KeystoreIndexerConfigFileDefinitions.CUSTOM_MIMETYPES_EVALUATOR,
        "custom-mimetypes.xml"));
    cfgs.add(new TextConfigFileGenerator(KeystoreIndexerConfigFileDefinitions.MORPHLINES_EVALUATOR,
        "morphlines.conf"));
    cfgs.add(new TextConfigFileGenerator(KeystoreIndexerConfigFileDefinitions.GROK_DICIONARY_EVALUATOR,
        "grok-dictionary.conf"));
    cfgs.add(new KerberosKeytabGenerator("hbase.keytab"));
    cfgs.add(new TextConfigFileGenerator(KeystoreIndexerConfigFileDefinitions.KS_INDEXER_JAAS_CONF_EVALUATOR,
        "jaas.conf"));

    // POLICY_FILE_SUPPORTED is closed-open, so CDH5_4_0 itself gets sentry-site.xml and CDH6_0_0
    // does not.
    if (POLICY_FILE_SUPPORTED.contains(serviceHandler.getVersion())) {
      cfgs.add(new XMLConfigFileGenerator(KeystoreIndexerConfigFileDefinitions.SENTRY_SITE_POLICY_FILE,
          "sentry-site.xml"));
    }
    // The handler's own generators are combined with the proposed ones rather than replacing them.
    return Sets.union(cfgs, proposed);
  }

  /**
   * Client config = HBase + sentry service.
   */
  @Override
  public Map<ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(DbService service, DbRole role) {
    ImmutableMap.Builder<ServiceParamSpec, ConfigFilesTransform> b = ImmutableMap.builder();
    // The superclass entries go in first, and ImmutableMap.Builder.build throws if any key below
    // is added a second time.
    b.putAll(super.getTypesForDependencyClientConfigs(service, role));
    try {
      // supportsVersion is tested first, and the && short-circuits, so extract is not reached for
      // versions that lack the parameter.
      boolean sentryDirectDependency =
          KeystoreIndexerParams.SENTRY_SERVICE.supportsVersion(service.getServiceVersion())
              && KeystoreIndexerParams.SENTRY_SERVICE.extract(service) != null;

      if (sentryDirectDependency) {
        b.put(KeystoreIndexerParams.SENTRY_SERVICE, getSentryServiceCcTransform());
      }
    } catch (ParamParseException e) {
      // Parse failures are rethrown unchecked, since this override declares no checked exceptions.
      throw new RuntimeException(e);
    }

    // The HBase client config is added unconditionally, after any Sentry entry.
    b.put(KeystoreIndexerParams.HBASE, getCcTransform());
    return b.build();
  }

  private static ConfigFilesTransformBuilder getSentryServiceCcTransform() {
    return ConfigFilesTransformBuilder.builder().overlayConfigFile("sentry-site.xml",
        KeystoreIndexerConfigFileDefinitions.SENTRY_SITE_SERVICE_XML);
  }

  static ConfigFilesTransformBuilder getCcTransform() {
    // These three HBase files are left out of the client config, and hbase-site.xml is overlaid
    // with the indexer's definitions.
    Set<String> dfsCcExcludes = Sets.newHashSet(new String[] { "hbase-env.sh",
        "log4j.properties", "jaas.conf" });

    return ConfigFilesTransformBuilder.builder().excludeFilename(dfsCcExcludes)
        .overlayConfigFile("hbase-site.xml",
            KeystoreIndexerConfigFileDefinitions.HBASE_SITE_XML).changeParentDir(null);
  }

  @Override
  public String getLogFileName(DbRole role) {
    return formatLogName(LOG_FILE_FORMAT, role);
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    Map<String, String> ret = Maps.newHashMap();
    // The role principal is always present.
    ret.put(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, getKerberosPrincipalName(role));
    // The HTTP principal is added only when the service requires authentication.
    if (sh.requiresAuthentication(role.getService())) {
      ret.put(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP");
    }
    return ret;
  }

}
