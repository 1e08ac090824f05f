/*
 * Runs the HDFS balancer as a role that has no daemon: its default state is NA, the constructor
 * allows zero or one instance, and the only work it does is the one-off Rebalance command. When
 * Rebalance runs, its makeProcess prepares the role's configuration data and uses the handler's
 * private helpers to build a process that launches hdfs/hdfs.sh. getEnvironmentForRole supplies
 * the environment, getArgument supplies a "balancer" argument list, and getConfigFileGenerators
 * chooses the config files. The service version selects several pieces: log name, log directory,
 * log4j specs and log environment appear only from version 6, SSL files from version 5, and the
 * Kerberos prefixes change at version 4.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.ConfirmCommandInfo;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.AbstractRoleHandler;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.CoreConfigFileDefinitions;
import com.wellerix.cmf.service.config.HDFSConfigFileDefinitions;
import com.wellerix.cmf.service.config.HadoopSSLConfigFileDefinitions;
import com.wellerix.cmf.service.config.KerberosKeytabGenerator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.KerberosAuthentication;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BalancerRoleHandler extends AbstractRoleHandler {
  public static final String REBALANCER_THRESHOLD = "rebalancer_threshold";

  private static final Logger LOG = LoggerFactory.getLogger(BalancerRoleHandler.class);

  BalancerRoleHandler(AbstractServiceHandler serviceHandler, ServiceDataProvider serviceProvider) {
    super(serviceHandler, serviceProvider);
    // The command keeps this handler so that it can call the private getEnvironmentForRole and
    // getArgument, which a nested class is allowed to reach.
    addRoleCommands(new RebalanceCommand(this, serviceProvider));
    // A minimum of 0 lets a service exist with no balancer role, and a maximum of 1 permits at
    // most a single instance.
    minInstanceCount = 0;
    maxInstanceCount = 1;
  }

  /**
   * Adds a "-flag value" pair only when the list is present and renders to a non-null config
   * string, so an unset host list leaves the command line unchanged. For example, flag "exclude"
   * with a list that renders to S appends "-exclude" and then S.
   */
  private void getHostListArg(Map<String, Object> props,
      List<String> args, String flag, StringListParamSpec paramSpec) {
    List<String> list = paramSpec.extract(props);
    if (list != null) {
      String string = paramSpec.toConfigFileString(list);
      if (string != null) {
        args.add("-" + flag);
        args.add(string);
      }
    }
  }

  /**
   * Throws IllegalArgumentException if the caller passed any arguments, because the balancer line
   * is built entirely from config. The order is "balancer", then an optional threshold, then the
   * policy, then exclude, include and source host lists. For example, a threshold of 10.0 with no
   * host lists gives balancer -threshold 10.0 -policy <policy>.
   */
  private List<String> getArgument(Map<String, Object> props,
      List<String> arguments) {
    Preconditions.checkArgument(arguments.isEmpty());
    List<String> args = Lists.newArrayList("balancer");
    Double threshold = HdfsParams.REBALANCING_THRESHOLD.extract(props);
    if (threshold != null) {
      args.add("-threshold");
      args.add(threshold.toString());
    }
    // Unlike the threshold, "-policy" is always appended, with whatever value the param spec
    // extracts.
    String policy = HdfsParams.REBALANCING_POLICY.extract(props);
    args.add("-policy");
    args.add(policy);
    getHostListArg(props, args, "exclude", HdfsParams.BALANCER_EXCLUDE_HOSTS);
    getHostListArg(props, args, "include", HdfsParams.BALANCER_INCLUDE_HOSTS);
    getHostListArg(props, args, "source", HdfsParams.BALANCER_SOURCE_HOSTS);
    return args;
  }

  /**
   * The order of puts matters: the service's environment safety valve entries can override
   * CDH_VERSION, HADOOP_BALANCER_OPTS and the log and Kerberos variables, and the host's Java home
   * override is applied last, so it wins over everything.
   */
  private Map<String, String> getEnvironmentForRole(DbRole role, Map<String, Object> configData) {
    Map<String, String> env = Maps.newHashMap();
    env.put("CDH_VERSION", serviceHandler.getServiceVersion().toString());
    env.put("HADOOP_BALANCER_OPTS", HadoopCommonHelpers.makeJavaOpts(
        HdfsParams.BALANCER_JAVA_HEAPSIZE,
        HdfsParams.BALANCER_JAVA_OPTS,
        null,
        configData,
        this,
        role,
        role.getService(),
        serviceProvider));
    if (serviceHandler.getServiceVersion() >= 6) {
      HadoopCommonHelpers.addLogEnvironments(serviceProvider.getServiceHandlerRegistry(), env, role,
          HdfsParams.BALANCER_LOG_DIR, configData);
    }
    HadoopCommonHelpers.addKerberosEnvironments(this, role, env);

    ServiceHandler sh = getServiceHandler();
    Map<String, String> sv =
        sh.getEnvironmentSafetyValveForService().extract(configData);
    // A null safety valve means none is configured; skipping it keeps putAll away from a null map.
    if (sv != null) {
      env.putAll(sv);
    }
    env.putAll(CommandHelpers.getJavaHomeOverride(role.getHost()));
    return env;
  }

  @Override
  public Enum<?> getRoleTypeEnum() {
    return HdfsServiceHandler.RoleNames.BALANCER;
  }

  @Override
  public RoleState getDefaultState() {
    return RoleState.NA;
  }

  /**
   * Returns null before service version 6, so older versions report no log file name for this
   * role.
   */
  @Override
  public String getLogFileName(DbRole role) {
    String logFileName = null;
    if (serviceHandler.getServiceVersion() >= 6) {
      logFileName = formatLogName("hadoop-cmf-%s-%s-%s.log.out", role);
    }
    return logFileName;
  }

  @Override
  public String getLogDirectory(DbRole role) {
    String logDir = null;
    if (serviceHandler.getServiceVersion() >= 6) {
      PathParamSpec ps = getLogDirParamSpec();
      if (ps != null) {
        try {
          logDir = ps.extract(role);
        } catch (ParamParseException e) {
          LOG.warn(String.format(
              "Unable to parse log directory for %s: %s ", role.getRoleType(), role.getName()),
              e);
        }
      }
    }
    return logDir;
  }

  /**
   * Runs one balancer process per invocation; it has no daemon lifecycle, and success or failure
   * is judged by the exit code.
   */
  public static class RebalanceCommand
    extends AbstractOneOffRoleCommand<CmdArgs> {
    private BalancerRoleHandler roleHandler;
    private static final String PROCESS_NAME = "hdfs-BALANCER";
    public static final String COMMAND_NAME = "Rebalance";

    public RebalanceCommand(BalancerRoleHandler roleHandler,
        ServiceDataProvider sdp) {
      super(sdp);
      this.roleHandler = roleHandler;
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.EV_HDFS_REBALANCE_COMMAND;
    }

    @Override
    public String getDisplayName() {
      return I18n.t("message.command.service.hdfs.hdfsRebalance.name");
    }

    @Override
    public String getHelp() {
      return I18n.t("message.command.service.hdfs.hdfsRebalance.help");
    }

    @Override
    protected String getProcessName() {
      return PROCESS_NAME;
    }

    @Override
    public CommandPurpose getPurpose() {
      return CommandPurpose.START;
    }

    @Override
    protected RoleState getRequiredRoleState() {
      // NA matches the balancer's default state, so the command is offered while the role is in
      // its normal idle state.
      return RoleState.NA;
    }

    @Override
    protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
      return "Failed to rebalance HDFS.";
    }

    @Override
    protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
      return "Successfully rebalanced HDFS.";
    }

    /**
     * The process user and group come from the service's configs map, not from the prepared role
     * config data, and the process gets an empty resource list.
     */
    @Override
    protected DbProcess makeProcess(DbRole role, List<String> arguments) {
      Map<String, Object> configData = roleHandler.prepareConfiguration(role);

      DbProcess process = new DbProcess(PROCESS_NAME);
      ServiceHandler sh = roleHandler.getServiceHandler();
      Map<String, String> serviceConfigs = role.getService().getServiceConfigsMap();
      process.setUser(sh.getProcessUserFromStringMap(serviceConfigs));
      process.setGroup(sh.getProcessGroupFromStringMap(serviceConfigs));
      process.setProgram("hdfs/hdfs.sh");
      process.setEnvironment(roleHandler.getEnvironmentForRole(role, configData));
      process.setArguments(roleHandler.getArgument(configData, arguments));
      process.setConfigurationData(roleHandler.generateConfiguration(role, configData));
      process.setResources(ImmutableList.of());
      return process;
    }

    /**
     * The comment below does not give the mapping: a version in SERVICE_VERSIONS_SINCE_CDH5
     * expects exit code 0, and any other version expects 1; a single code is accepted either way.
     */
    @Override
    protected Collection<Integer> getExpectedExitCodes() {
      // The expected exit code depends on the CDH version.
      return ImmutableList.of(
        Constants.SERVICE_VERSIONS_SINCE_CDH5.contains(roleHandler.getServiceHandler().getVersion()) ?
          0 :
          1);
    }

    @Override
    public ConfirmCommandInfo getConfirmCommandInfo(DbRole role, CmdArgs args) {
      return ConfirmCommandInfo.i18n(
              "message.roleInstance.commandConfirm.hdfs.rebalance",
              role.getService().getDisplayName());
    }

    @Override
    protected MessageWithArgs getUnavailableMessage() {
      return MessageWithArgs.of("message.command.service.hdfs.hdfsRebalance.unavailable");
    }
  }

  @Override
  public boolean supportsLogSearch() {
    return false;
  }

  /**
   * The result always includes BALANCER_PARAMS. From version 6 it also adds log4j specs built from
   * the humanized role name, the feature and the default authority. That union uses the original
   * proposed set, so the copy made at the start is replaced, not extended. Sets.union returns
   * views.
   */
  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    Set<ParamSpec<?>> proposedSet = Sets.newHashSet(proposed);

    if (serviceHandler.getServiceVersion() >= 6) {
      ProductState.Feature feature = getFeature();
      String roleName = Humanize.humanizeRoleType(getRoleName());
      String authority = getDefaultAuthorityForParamSpecs();
      proposedSet = Sets.union(proposed, makeLog4jParamSpecs(roleName, feature, authority));
    }
    return Sets.union(HdfsParams.BALANCER_PARAMS, proposedSet);
  }

  @Override
  protected final boolean isResourceManagable() {
    return false;
  }

  /**
   * Core-site, hdfs-site, the event filter rules file and the hdfs.keytab generator are always
   * included. SSL server and client configs are added from version 5, and log4j.properties plus
   * the redaction policy from version 6, before the union with proposed. Version 5 therefore adds
   * six generators of its own.
   */
  @Override
  protected Set<ConfigFileGenerator> getConfigFileGenerators(
      ImmutableSet<ConfigFileGenerator> proposed) {
    Set<ConfigFileGenerator> cfgs = Sets.newHashSet();
    cfgs.add(new XMLConfigFileGenerator(CoreConfigFileDefinitions.CORE_SITE, "core-site.xml"));
    cfgs.add(new XMLConfigFileGenerator(HDFSConfigFileDefinitions.HDFS_SITE, "hdfs-site.xml"));
    cfgs.add(new TextConfigFileGenerator(
        HDFSConfigFileDefinitions.BALANCER_LOG_WHITELIST_EVALUATOR, "event-filter-rules.json"));
    cfgs.add(new KerberosKeytabGenerator("hdfs.keytab"));
    // SSL config appears only on compatible CDH versions.
    if (serviceHandler.getServiceVersion() >= 5) {
      cfgs.add(HadoopSSLConfigFileDefinitions.HDFS_SSL_SERVER_XML);
      cfgs.add(HadoopSSLConfigFileDefinitions.HDFS_SSL_CLIENT_XML);
    }
    if (serviceHandler.getServiceVersion() >= 6) {
      // HDFS uses a custom log4j properties file.
      cfgs.add(new PropertiesConfigFileGenerator(
          HDFSConfigFileDefinitions.LOG4J_PROPERTIES, "log4j.properties"));
      cfgs.add(CoreConfigFileDefinitions.REDACTION_POLICY_FILE);
    }
    return Sets.union(cfgs, proposed);
  }

  /**
   * Checks the serviceVersion argument, not the handler's version. Below 4 it adds a host
   * principal prefix "host"; otherwise it adds an HTTP principal prefix "HTTP" alongside the role
   * principal.
   */
  @Override
  public Map<String, String> getPrincipalPrefixes(long serviceVersion, DbRole role) {
    Map<String, String> prefixes = Maps.newHashMap();
    prefixes.put(
        KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL,
        serviceHandler.getKerberosPrincipalName(role.getService()));
    if (serviceVersion < 4L) {
      prefixes.put(KerberosAuthentication.KERBEROS_HOST_PRINCIPAL, "host");
    } else {
      prefixes.put(KerberosAuthentication.KERBEROS_HTTP_PRINCIPAL, "HTTP");
    }
    return prefixes;
  }
}
