/*
 * Describes how the Sqoop 2 server role is launched as a managed process. makeProcess computes the
 * configuration data once and passes that same map to the steps that set the user and group, the
 * environment, the generated files and the resources, so all of them agree. getEnvironmentForRole
 * turns ports, the log directory and the heap size into variables for sqoop/sqoop.sh.
 * makeResources appends the extra jars directory unless an inherited resource already uses that
 * path. The parameter specs and file generators are combined with the proposed ones as set unions.
 */
package com.wellerix.cmf.service.sqoop;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.ResourcesUtil;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.ConfigFilesTransform;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Role handler of the Sqoop 2 Server, a Tomcat web application that keeps its jobs in a
 * repository (embedded Derby or an external database) and runs them on MapReduce or YARN.
 */
public class SqoopServerRoleHandler extends AbstractDaemonRoleHandler {

  /**
   * Directory where the server looks for extra jars (JDBC drivers of the connectors); it is
   * created whatever the repository directory is set to.
   */
  static final String EXT_JARS_DIR = "/var/lib/sqoop2";

  /** Mode 0755 of the extra jars directory. */
  private static final int EXT_JARS_DIR_MODE = 0755;

  public SqoopServerRoleHandler(SqoopServiceHandler serviceHandler,
      ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return SqoopServiceHandler.RoleNames.SQOOP_SERVER;
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    // The server takes no command-line arguments: a non-empty list fails with
    // IllegalArgumentException, and an empty list is set below.
    Preconditions.checkArgument(arguments.isEmpty());
    // Every later step reads this single map, so the user, environment, files and resources come
    // from the same values.
    Map<String, Object> configData = prepareConfiguration(role);
    DbProcess process = new DbProcess(makeProcessName(role));
    process.setUser(getProcessUser(configData));
    process.setGroup(getProcessGroup(configData));
    process.setProgram("sqoop/sqoop.sh");
    process.setArguments(ImmutableList.<String>of());
    process.setEnvironment(getEnvironment(role, configData));
    process.setStatusLinks(getStatusLinks(role));
    process.setConfigurationData(generateConfiguration(role, configData));
    process.initWithRole(role);
    // Passing the same configData makes the extra jars directory's owner match the user and group
    // set above.
    process.setResources(makeResources(role, configData));
    process.setRefreshFiles(getRefreshableConfigFiles());
    return process;
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    env.put("SQOOP_HTTP_PORT", String.valueOf(SqoopParams.SQOOP_HTTP_PORT.extract(configData)));
    env.put("SQOOP_ADMIN_PORT",
        String.valueOf(SqoopParams.SQOOP_ADMIN_PORT.extract(configData)));
    env.put("SQOOP_LOG_DIR", SqoopParams.SQOOP_LOG_DIR.extract(configData));
    // The heap value follows -Xmx with no unit suffix, so the JVM reads it as bytes: 1073741824
    // gives "-Xmx1073741824". The %d format needs an integral value.
    env.put("CATALINA_OPTS",
        String.format("-Xmx%d", SqoopParams.SQOOP_JAVA_HEAPSIZE.extract(configData)));
    // The path is exported whatever the repository directory is, because makeResources always
    // provides this directory.
    env.put("SQOOP_SERVER_EXTRA_LIB", EXT_JARS_DIR);
    return env;
  }

  @Override
  public List<ResourceUnion> makeResources(DbRole role, Map<String, Object> configData) {
    List<ResourceUnion> resources = super.makeResources(role, configData);
    // Only directory resources are compared, and the match is on the exact path string.
    for (ResourceUnion ru : resources) {
      if (ru.getDirectory() != null && EXT_JARS_DIR.equals(ru.getDirectory().getPath())) {
        // The repository directory is the extra jars directory already.
        return resources;
      }
    }
    // The directory is appended to the list returned by super, which therefore has to be mutable.
    // It is owned by the process user and group.
    resources.add(ResourcesUtil.newDirectoryResource(EXT_JARS_DIR,
        getProcessUser(configData), getProcessGroup(configData), EXT_JARS_DIR_MODE));
    return resources;
  }

  /**
   * Only the MapReduce/YARN dependency contributes client configs, with the NULL transform
   * applied.
   */
  @Override
  public Map<ServiceParamSpec, ConfigFilesTransform> getTypesForDependencyClientConfigs(
      DbService service, DbRole role) {
    // sqoop.properties points the submission engine at the hadoop-conf or yarn-conf directory.
    return ImmutableMap.<ServiceParamSpec, ConfigFilesTransform>of(
        SqoopParams.MAPREDUCE_YARN, ConfigFilesTransform.NULL);
  }

  @Override
  protected Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    // Two principals are requested: the role's own principal and an HTTP one for the web
    // application.
    return ImmutableMap.of(
        KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL, getKerberosPrincipalName(role),
        KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP");
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union returns an unmodifiable view that also contains the proposed specs.
    return Sets.union(SqoopParams.SQOOP_SERVER_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    // The four properties generators and the keytab generator are always added, then combined with
    // the proposed generators in a union view.
    cfgs.add(new PropertiesConfigFileGenerator(SqoopConfigFileDefinitions.SQOOP_PROPERTIES,
        "sqoop.properties"));
    cfgs.add(new PropertiesConfigFileGenerator(SqoopConfigFileDefinitions.BOOTSTRAP_PROPERTIES,
        "sqoop_bootstrap.properties"));
    cfgs.add(new PropertiesConfigFileGenerator(
        SqoopConfigFileDefinitions.CATALINA_LOGGING_PROPERTIES, "logging.properties"));
    cfgs.add(new PropertiesConfigFileGenerator(SqoopConfigFileDefinitions.LOG4J_PROPERTIES,
        "log4j.properties"));
    cfgs.add(new KerberosKeytabGenerator("sqoop.keytab"));
    return Sets.union(cfgs, proposed);
  }
}
