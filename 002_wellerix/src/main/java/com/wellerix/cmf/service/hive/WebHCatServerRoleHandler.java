/*
 * Configures the WebHCat server role of the Hive service: its launch arguments, log location,
 * parameters, generated config files, Kerberos principal and object-store credential mode. On role
 * creation it fills in a random secret key if none is configured. The set of config files depends
 * on the service's release. Each set-returning override merges its own items with the set passed
 * in as proposed.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigUpdateListener;
import com.wellerix.cmf.service.config.HiveConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.ObjectStoreAuthenticationTransform;
import com.wellerix.cmf.service.objectstore.ObjectStoreMetadata;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebHCatServerRoleHandler extends BaseHiveRoleHandler {
  private static final Logger LOG = LoggerFactory.getLogger(WebHCatServerRoleHandler.class);
  /**
   * Handed to the base handler as the range of releases in which object-store connector mode is
   * supported.
   */
  private static final Range<Release> REQUIRE_OBJSTORE_CREDS_VERSIONS =
      ObjectStoreMetadata.CONNECTOR_MODE_SUPPORTED;

  public WebHCatServerRoleHandler(HiveServiceHandler serviceHandler, ServiceDataProvider
      serviceDataProvider) {
    super(serviceHandler, serviceDataProvider, REQUIRE_OBJSTORE_CREDS_VERSIONS);
  }

  @Override
  protected void onCreateForRole(CmfEntityManager cmfEM, DbRole role) {
    // If secret key is not already set, use a randomly generated key
    if (role.getConfig(HiveParams.WEBHCAT_SECRET_KEY.getTemplateName()) == null) {
      OperationsManager om = serviceProvider.getOperationsManager();
      // The key is 30 characters, letters and digits only, drawn with a SecureRandom source. It is
      // written to the role within its service as an automatic config update.
      om.setConfig(cmfEM, HiveParams.WEBHCAT_SECRET_KEY,
          RandomStringUtils.random(30, 0, 0, true, true, null, new SecureRandom()),
          role.getService(), role, null, null, null, Enums.ConfigUpdateContext.AUTO_CONFIG);
      // Flushes so the new key is written through the entity manager before role creation
      // continues.
      cmfEM.flush();
    }
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HiveServiceHandler.RoleNames.WEBHCAT;
  }

  @Override
  public List<String> getArguments(DbRole role) {
    // The same two fixed arguments are returned for every role.
    return ImmutableList.of("webhcat", "foreground");
  }

  @Override
  protected ParamSpec<String> getRoleLogDirParam() {
    return HiveParams.WEBHCAT_LOG_DIR;
  }

  @Override
  protected StringParamSpec getRoleJavaOptsParam() {
    return HiveParams.WEBHCAT_JAVA_OPTS;
  }

  @Override
  public String getLogFileName(DbRole role) {
    // formatLogName fills the pattern's three placeholders from the role.
    return formatLogName("hadoop-cmf-%s-%s-%s.log.out", role);
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Guava's union is an unmodifiable view over both sets, and a parameter present in both
    // appears once.
    return Sets.union(HiveParams.WEBHCAT_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(HiveConfigFileDefinitions.HIVE_SITE, "hive-site.xml"));
    cfgs.add(new XMLConfigFileGenerator(HiveConfigFileDefinitions.WEBHCAT_SITE,
        "webhcat-site.xml"));
    // Releases from CDH6_0_0 onward get the log4j2 definitions and earlier ones get the log4j
    // definitions. Both are written to the same file name.
    if (serviceHandler.getVersion().atLeast(CdhReleases.CDH6_0_0)) {
      cfgs.add(new PropertiesConfigFileGenerator(HiveConfigFileDefinitions.WEBHCAT_LOG4J2_PROPERTIES, "webhcat-log4j.properties"));
    } else {
      cfgs.add(new PropertiesConfigFileGenerator(HiveConfigFileDefinitions.WEBHCAT_LOG4J_PROPERTIES, "webhcat-log4j.properties"));
    }
    // Generates HTTP.keytab, which matches the HTTP principal prefix returned by
    // getPrincipalPrefixes.
    cfgs.add(new KerberosKeytabGenerator("HTTP.keytab"));
    return Sets.union(cfgs, proposed);
  }

  @Override
  public String getEnvironmentSafetyValveTemplateName() {
    return "hive_webhcat_env_safety_valve";
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    return ImmutableMap.of(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, "HTTP");
  }

  @Override
  protected ObjectStoreAuthenticationTransform.EncryptionMode getSupportedObjectStoreMode(
      DbRole cfgRole) {
    // Object-store credentials are always given to this role in plain-text mode, whatever the
    // role's config holds.
    return ObjectStoreAuthenticationTransform.EncryptionMode.PLAIN_TEXT;
  }

  @Override
  protected Set<ConfigUpdateListener> getConfigUpdateListeners() {
    // Copies the base listeners into a new set without adding any of its own.
    Set<ConfigUpdateListener> culs = Sets.newHashSet(super.getConfigUpdateListeners());
    return culs;
  }
}
