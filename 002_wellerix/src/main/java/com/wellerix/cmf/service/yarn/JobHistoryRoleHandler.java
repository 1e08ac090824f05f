/*
 * Configures the single job history server daemon of a YARN service: its instance count, start
 * argument, web UI port params, environment variables, process user and group, Kerberos principal,
 * daemon params and config file generators. Each override builds on what the base YARN role
 * handler or the caller supplies, either through super calls or set unions. makeProcess evaluates
 * the role's configuration before the base class builds the process, because the process user and
 * group are read from that evaluated data.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.HdfsDependentDirValidators;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopPolicyConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.MR2ConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.StringEnumParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class JobHistoryRoleHandler extends BaseYarnRoleHandler {

  JobHistoryRoleHandler(YarnServiceHandler serviceHandler,
                        ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    // Min and max are both 1, so a service must have exactly one instance of this role.
    minInstanceCount = 1;
    maxInstanceCount = 1;
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // The list comes from the base class and this entry is appended to it, so the base validators
    // stay in place and run alongside it.
    List<Validator> validators = super.getAdditionalValidators();
    // The AM staging directory is also the parent of the history directory that
    // MR2CreateHistoryDirCommand creates beneath it.
    validators.add(new HdfsDependentDirValidators
        .DependentDirFederationValidator(MR2Params.AM_STAGING_DIR));

    return validators;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return YarnServiceHandler.RoleNames.JOBHISTORY;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpPortParam() {
    return MR2Params.JOBHISTORY_WEBAPP_HTTP_PORT;
  }

  @Override
  public PortNumberParamSpec getWebUIHttpsPortParam() {
    return MR2Params.JOBHISTORY_WEBAPP_HTTPS_PORT;
  }

  @Override
  protected String getArgument() {
    return "historyserver";
  }

  @Override
  protected Map<String, String> getEnvironmentForRole(DbRole role,
      Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    // Builds the JVM option string from the history server heap size, its extra Java options, the
    // event-catching param and this role's heap dump file, all resolved against configData.
    env.put("HADOOP_JOB_HISTORYSERVER_OPTS", HadoopCommonHelpers.makeJavaOpts(
        MR2Params.JOBHISTORY_JAVA_HEAPSIZE, null,
        MR2Params.JOBHISTORY_JAVA_OPTS, MR2Params.MR2_CATCH_EVENTS, false,
        getHeapDumpFile(role), configData, this, role, role.getService(),
        serviceProvider));

    // Adds the logging variables for the history server log directory to the same map.
    HadoopCommonHelpers.addLogEnvironments(
        serviceProvider.getServiceHandlerRegistry(), env, role,
        MR2Params.JOBHISTORY_LOG_DIR, configData);

    // The cast assumes the config spec holds log_threshold as a string enum; a param of any other
    // type throws ClassCastException here.
    StringEnumParamSpec logThreshPS = (StringEnumParamSpec) getConfigSpec()
        .getParam("log_threshold");
    String logThreshold = logThreshPS.extract(configData);
    // The logger spec is the threshold followed by the RFA appender, e.g. a threshold of INFO
    // gives INFO,RFA.
    env.put("HADOOP_JHS_LOGGER", logThreshold + ",RFA");

    return env;
  }

  @Override
  public DbProcess makeProcess(DbRole role, List<String> arguments)
      throws DaemonRoleHandler.ProcessSupplierException {
    // The configuration is evaluated first because the user and group are read from it; the base
    // makeProcess never receives this map.
    Map<String, Object> configData = prepareConfiguration(role);
    DbProcess proc = super.makeProcess(role, arguments);
    proc.setUser(getProcessUser(configData));
    proc.setGroup(getProcessGroup(configData));
    return proc;
  }

  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion,
      DbRole role) {
    Map<String, String> prefixes = super.getPrincipalPrefixes(serviceVersion,
        role);
    // Adds the role principal on top of the base prefixes, so the map returned by the base class
    // must accept put.
    prefixes.put(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
        getKerberosPrincipalName(role));
    return prefixes;
  }

  @Override
  protected Set<ParamSpec<?>> getDaemonParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Returns a union view of the job history params and the proposed ones, in which a param
    // present in both appears once.
    return Sets.union(MR2Params.JOBHISTORY_PARAMS, proposed);
  }

  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    // A fresh mutable set collects the fixed generators, and the proposed ones are merged in only
    // at the end.
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(YarnConfigFileDefinitions.YARN_SITE_XML);
    cfgs.add(MR2ConfigFileDefinitions.MAPRED_SITE_XML);
    cfgs.add(new KerberosKeytabGenerator("mapred.keytab"));
    cfgs.add(YarnConfigFileDefinitions.LOG4J_PROP);
    cfgs.add(HadoopPolicyConfigFileDefinitions.HADOOP_POLICY_XML);
    cfgs.add(CoreConfigFileDefinitions.HTTP_AUTH_SIGNATURE_SECRET_GENERATOR);
    cfgs.add(MR2ConfigFileDefinitions.LOG_EVENT_WHITELIST_GENERATOR);

    // The SSL server file is included only for service version 5 or higher, e.g. version 4 omits
    // it.
    if (serviceHandler.getServiceVersion() >= 5) {
      cfgs.add(HadoopSSLConfigFileDefinitions.YARN_SSL_SERVER_XML);
    }
    cfgs.add(CoreConfigFileDefinitions.HADOOP_METRICS2_PROPERTIES);
    // Returns an unmodifiable union view of both sets rather than a merged copy.
    return Sets.union(cfgs, proposed);
  }

  @Override
  public StringParamSpec getProcessUserParamSpec() {
    return MR2Params.MR2_PROCESS_USER_NAME;
  }

  @Override
  public StringParamSpec getProcessGroupParamSpec() {
    return MR2Params.MR2_PROCESS_GROUP_NAME;
  }
}
