package com.wellerix.cmf.service;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.ProcWaitOutput;
import com.wellerix.cmf.command.flow.ResultFetcherWorkOutput;
import com.wellerix.cmf.command.flow.SeqFlowCmd;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WrappedWorkOutput;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbExclusiveLock;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.wellerix.cmf.service.config.transform.CredentialProviderConfigTransform;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.cmf.service.mapreduce.MapReduceParams;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.enterprise.crypto.RandomUtils;
import com.wellerix.server.cmf.components.Authorizer;
import com.wellerix.server.web.cmf.AuthScope;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command creation utilities.
 */
public class CommandUtils {

  private static final Logger LOG = LoggerFactory.getLogger(CommandUtils.class);

  public static final String CONFIG_TOP_LEVEL_DIR = "";
  private static final Random ROLE_RANDOM = new Random();

  /**
   * Returns a "failed" command of the given name that is a child of the given
   * parent command with the given message and attached to the given entity.
   */
  public static DbCommand createFailedCommand(String cmdName, DbBase entity,
      String message, DbCommand parent) {
    return createAndStoreCommand(cmdName, entity, message, parent, false);
  }

  /**
   * Returns a "failed" non-cluster command of the given name with the given
   * message.
   */
  public static DbCommand createFailedCommand(String cmdName, String message) {
    return createFailedCommand(cmdName, null, null, null, null, message, null);
  }

  /**
   * Returns a "failed" command of the given name that is a child of the given
   * parent command with the given message and attached to the given role.
   */
  public static DbCommand createFailedCommand(String cmdName, DbRole role,
      String message, DbCommand parent) {
    return createFailedCommand(cmdName, null,
        role.getService(), role, null, message, parent);
  }

  /**
   * Returns a "failed" command of the given name that is a child of the given
   * parent command with the given message and attached to the given service.
   */
  public static DbCommand createFailedCommand(String cmdName,
      DbService service, String message, DbCommand parent) {
    return createFailedCommand(cmdName, null, service, null, null, message, parent);
  }

  /**
   * Returns a "failed" command of the given name with the given message and
   * attached to the given host.
   */
  public static DbCommand createFailedCommand(String cmdName, DbHost host,
      String message) {
    return createFailedCommand(cmdName, null, null, null, host, message, null);
  }

  /**
   * Returns a "failed" command of the given name that is a child of the given
   * parent command with the given message and attached to the given host.
   */
  public static DbCommand createFailedCommand(String cmdName, DbHost host,
      String message, DbCommand parent) {
    return createFailedCommand(cmdName, null, null, null, host, message, parent);
  }

  /**
   * Returns a "failed" command of the given name that is a child of the given
   * parent command with the given message and attached to the given cluster.
   */
  public static DbCommand createFailedCommand(String cmdName,
      DbCluster cluster, String message, DbCommand parent) {
    return createFailedCommand(cmdName, cluster, null, null, null, message, parent);
  }

  /**
   * Returns a "failed" command of the given name that is a child of the given
   * parent command with the given message and object hierarchy.
   */
  private static DbCommand createFailedCommand(String cmdName,
      DbCluster cluster, DbService service, DbRole role, DbHost host,
      String message, DbCommand parent) {
    return createAndStoreCommand(cmdName, cluster, service, role, host, message, parent, false);
  }

  /**
   * Returns a "succeeded" command of the given name that is a child of the
   * given parent command with the given message and attached to the given
   * entity.
   */
  public static DbCommand createSucceededCommand(String cmdName,
      DbBase entity, String message, DbCommand parent) {
    return createAndStoreCommand(cmdName, entity, message, parent, true);
  }

  static DbCommand
      createAndStoreCommand(String cmdName, DbBase entity, String message, DbCommand parent, boolean success) {
    DbCommand command = createCommand(entity, cmdName);
    command.setParent(parent);
    // The command is created already finished, with the given success flag, and persisted through
    // the current thread's entity manager.
    command.finish(com.wellerix.cmf.model.Enums.CommandState.FINISHED, success, message);
    CmfEntityManager.currentCmfEntityManager().persistCommand(command);
    return command;
  }

  static DbCommand createAndStoreCommand(String cmdName,
      DbCluster cluster, DbService service, DbRole role, DbHost host,
      String message, DbCommand parent, boolean succeed) {
    DbCommand command = new DbCommand(cluster, service, role, host, cmdName);
    command.setParent(parent);
    command.finish(com.wellerix.cmf.model.Enums.CommandState.FINISHED, succeed, message);
    CmfEntityManager.currentCmfEntityManager().persistCommand(command);
    return command;
  }

  /**
   * Creates a new non-cluster command with the given name.
   */
  public static DbCommand createCommand(String name) {
    return createCommand(DbNull.INSTANCE, name);
  }

  /**
   * Creates a DbCommand object for the <tt>entity</tt> with the <tt>name</tt>.
   */
  public static DbCommand createCommand(DbBase entity, String name) {
    Preconditions.checkNotNull(entity);

    // DbNull.INSTANCE gives a command not tied to any cluster, service, role or host.
    if (entity instanceof DbNull) {
      return new DbCommand(name);
    } else if (entity instanceof DbCluster) {
      return new DbCommand((DbCluster) entity, name);
    } else if (entity instanceof DbService) {
      return new DbCommand((DbService) entity, name);
    } else if (entity instanceof DbRole) {
      return new DbCommand((DbRole) entity, name);
    } else if (entity instanceof DbHost) {
      return new DbCommand((DbHost) entity, name);
    }
    // DbNull must be checked as its own type. Any entity type outside this list is rejected.
    throw new IllegalArgumentException("Unexpected entity type " + entity);
  }

  /**
   * Returns a "succeeded" command of the given name with the given message and
   * attached to the given service.
   */
  public static DbCommand createSucceededCommand(String cmdName,
      DbService service, String message) {
    return createAndStoreCommand(cmdName, null, service, null, null, message, null, true);
  }

  /**
   * Whether a process has exited or exited with error.
   */
  public static boolean isProcessExited(ProcessStatus ps) {
    // A null status or a null ProcessStatus counts as not exited.
    Set<String> processStatus = ImmutableSet.of("FATAL", "EXITED");
    String status = ps != null ? ps.getStatus() : null;
    return processStatus.contains(status);
  }

  /**
   * Whether a process has died with error.
   */
  public static boolean isProcessFatal(ProcessStatus ps) {
    Set<String> processStatus = ImmutableSet.of("FATAL");
    String status = ps != null ? ps.getStatus() : null;
    return processStatus.contains(status);
  }

  /**
   * Store command arguments object to database as JSON string.
   */
  public static void storeCmdArguments(DbCommand cmd, CmdArgs cmdArgs) {
    String argsStr = null;
    // A null argument object, or one that fails to serialise, stores null arguments; a
    // serialisation failure is only logged.
    if (cmdArgs != null) {
      try {
        argsStr = JsonUtil2.valueAsString(cmdArgs);
      } catch (RuntimeException e) {
        LOG.warn(String.format(
            "Serialization of arguments for command '%s' with id '%d' failed." +
            " Argument details : %s",
            cmd.getName(), cmd.getId(), cmdArgs.toString()), e);
      }
    }
    cmd.setArguments(argsStr);
  }

 /**
  * Get {@link CmdArgs} object from command's serialized string arguments
  */
  public static CmdArgs getCmdArguments(DbCommand cmd) {
    // Unparsable stored arguments give null, the same as absent arguments.
    if (cmd.getArguments() != null) {
      try {
        return JsonUtil2.valueFromString(
            CmdArgs.class, cmd.getArguments());
      } catch (RuntimeException e) {
        LOG.info(String.format(
            "Deserialization of arguments for command '%s' with id '%d' failed."
            + " Serialized argument string : %s",
            cmd.getName(), cmd.getId(), cmd.getArguments()), e);
        return null;
      }
    }
    return null;
  }

  public static byte[] buildClientConfigBytes(ServiceDataProvider sdp,
      CmfEntityManager em, DbService service) {
    return buildClientConfigBytes(sdp, em, service, null);
  }

  public static byte[] buildClientConfigBytes(ServiceDataProvider sdp,
      CmfEntityManager em, DbService service, String rootDir) {
    return buildClientConfigBytes(sdp, em, service, rootDir, null);
  }

  public static byte[] buildClientConfigBytes(ServiceDataProvider sdp,
      CmfEntityManager em, DbService service, String rootDir,
      Map<String, Map<String, String>> additionalConfigs) {
    return buildClientConfigBytes(sdp, em, service, rootDir, null, null,
        additionalConfigs);
  }

  public static final String getJceksPassword() {
    // A fresh random password, generated with a length of 128, is used for each JCEKS build.
    // Clients get it through HADOOP_CREDSTORE_PASSWORD.
    return RandomUtils.getRandomPassword(128);
  }

  /**
   * Builds client config files for a service.
   *
   * @param sdp a service data provider
   * @param em an entity manager
   * @param service service for which config should be built
   * @param rootDir a root dir for paths in the config files. If {@code null} no
   * directory is prepended.  Otherwise, it will be prepended to the parent
   * directory of each config file. If {@code ""} the parent directory is
   * removed.
   * @param account external account used to run the command, if applicable
   * @param env any new environment variables needed to set
   * @param additionalConfigs additional configs to be added to config files,
   * keyed by config file name, then by config name
   * @return byte array containing client configurations
   */
  public static byte[] buildClientConfigBytes(ServiceDataProvider sdp,
      CmfEntityManager em, DbService service, String rootDir,
      DbExternalAccount account, Map<String, String> env,
      Map<String, Map<String, String>> additionalConfigs) {
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);
    ClientConfigHandler ch = sh.getClientConfigHandler();
    if (ch == null) {
      String msg = I18n.t("message.clientConfig.clientConfigHandlerNotFound",
          service.getName());
      throw new IllegalStateException(msg);
    }
    if (!ch.isCreateClientConfigAvailable(em, service)) {
      String msg = I18n.t("message.clientConfig.clientConfigNotAvailable",
          service.getName());
      throw new IllegalStateException(msg);
    }
    // Generate client configurations
    Map<ConfigFile, ConfigFileGenerator> configFiles;
    try {
      configFiles = ch.buildClientConfigFiles(service);
    } catch (ConfigGenException e) {
      throw Throwables.propagate(e);
    }

    SimpleConfigFile coreSite = null;

    // We'll pull out and save any config updates specified for core-site.xml so
    // we can use user provided overrides (if supplied) when generating config
    // for the ObjectStore.
    Map<String, String> coreAdditionalConfigs = Collections.emptyMap();

    // Take new generator and create a new generator
    // with a new config file.
    if (rootDir != null || additionalConfigs != null) {
      // Clone the additionalConfigs map so we don't keep removing things from
      // the input param.
      if (additionalConfigs != null) {
        // Entries are removed from this map as their files are matched. Copying keeps the caller's
        // map unchanged.
        additionalConfigs = Maps.newHashMap(additionalConfigs);
      }

      Map<ConfigFile, ConfigFileGenerator> newConfigFiles = Maps.newHashMap();

      for (Map.Entry<ConfigFile, ConfigFileGenerator> entry :
          configFiles.entrySet()) {
        // Copy all configs to a new simple config file
        SimpleConfigFile configFile = new SimpleConfigFile(entry.getKey());
        if (rootDir != null) {
          // An empty rootDir clears the parent directory, null leaves it as generated, and any
          // other value replaces it.
          configFile.setParentDir(rootDir.equals("") ? null : rootDir);
        }

        // We'll pull out and save any config updates specified so we can use user
        // provided overrides (if supplied) when generating config for the ObjectStore.
        if (additionalConfigs != null) {
          // Each additional config is added to its file by config name and value.
          Map<String, String> configs =
              additionalConfigs.remove(configFile.getFilename());
          if (configs != null) {
            // Extra core-site.xml entries are also kept so that user values override generated
            // object-store credentials below.
            if (configFile.getFilename().equals("core-site.xml")) {
              coreAdditionalConfigs = configs;
            }
            for (Map.Entry<String, String> config : configs.entrySet()) {
              configFile.addConfig(
                  new EvaluatedConfig(config.getKey(), config.getValue()));
            }
          }
        }
        if (configFile.getFilename().equals("core-site.xml")) {
          coreSite = configFile;
        }
        newConfigFiles.put(configFile, entry.getValue());
      }
      // Whatever is left names a file the service does not produce, so the call fails instead of
      // silently dropping those configs.
      if (!MapUtils.isEmpty(additionalConfigs)) {
        throw new IllegalArgumentException(String.format(
            "Config files ('%s') not found.", additionalConfigs.keySet()));
      }

      configFiles = newConfigFiles;
    }

    // Now add generated credential store URIs into the client config.
    ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, service,
        Maps.newHashMap());

    try {
      // If the user has added in config for the objectstore, use that,
      // otherwise try and add config to allow access using the cluster's creds.
      List<EvaluatedConfig> credentialConfigs =
          ObjectStoreUtils.getCredentialsConfig(service, account, ctx);

      // We only want to modify the client config if we actually have
      // credentials config to add.
      if (!credentialConfigs.isEmpty()) {
        // Credentials are written into core-site.xml, so this fails with a NullPointerException if
        // no copy was made (no rootDir and no additionalConfigs) or the service has no
        // core-site.xml.
        Preconditions.checkNotNull(coreSite);

        for (EvaluatedConfig config : credentialConfigs) {
          String configName = config.getName();

          // Any config explicitly set by the user will be used instead of any
          // generated config.
          if (coreAdditionalConfigs.containsKey(configName)) {
            // The user supplied value is already revealed.
            config = new EvaluatedConfig(configName,
                coreAdditionalConfigs.get(configName));
          }

          // If the property currently holds a credential provider URI we need to
          // reveal it in order to use it in the JCEKS transformer.
          if (config.usesCredentialProvider()) {
            config = config.reveal();
          }
          coreSite.addConfig(config);
        }
        // A random password used for accessing the JCEKS contents for reading
        // and writing
        String jceksPassword = getJceksPassword();

        // Create a config transform that will write out the JCEKS file and
        // transform the credential store URIs to point to it. The password
        // we generate will be used by the tools to get the credentials out
        // of the JCEKS.
        CredentialProviderConfigTransform transform =
            new CredentialProviderConfigTransform(jceksPassword);

        // Now add the password into the env.
        env.put("HADOOP_CREDSTORE_PASSWORD", jceksPassword);

        // Make a copy of the config files that we can mutate
        configFiles = Maps.newHashMap(configFiles);

        // Now the configuration should contain the full set of config necessary
        // for use by clients including having the credentials setup correctly.
        transform.transform(ctx, configFiles);
      }

      return HandlerUtil.emitConfigFiles(configFiles, false);

    } catch (ConfigGenException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * Builds client config files and bundle them with keytab file from
   * a role. If the service is not security enabled, keytab file won't
   * be returned.
   *
   * @param sdp  service data provider
   * @param em  entity manager
   * @param service  service to build config for
   * @param keytabRoleType  the role type from which keytab is retrieved
   * @param env  environment variables for the role
   * @return  byte array containing client configuration and keytab
   */
  public static byte[] buildClientConfigWithKeytab(ServiceDataProvider sdp,
      CmfEntityManager em, DbService service, String keytabRoleType,
      Map<String, String> env) {
    return buildClientConfigWithKeytab(sdp, em, service, keytabRoleType, env,
        null);
  }

  public static byte[] buildClientConfigWithKeytab(ServiceDataProvider sdp,
      CmfEntityManager em, DbService service, String keytabRoleType,
      Map<String, String> env, String rootDir) {
    return buildClientConfigWithKeytab(sdp, em, service, keytabRoleType, env,
        rootDir, null);
  }

  public static byte[] buildClientConfigWithKeytab(ServiceDataProvider sdp,
      CmfEntityManager em, DbService service, String keytabRoleType,
      Map<String, String> env, String rootDir,
      Map<String, Map<String, String>> additionalConfigs) {

    // Passes a null account and null env, so if credential configs are produced here, adding the
    // password to env fails.
    byte[] clientConfig =
        buildClientConfigBytes(sdp, em, service, rootDir, null, null,
            additionalConfigs);

    // Writes the service's major version into the caller's env map, so the env must be mutable.
    env.put("CDH_VERSION", String.valueOf(service.getServiceVersion().major()));
    byte[] kerberosConfig = configForKerberos(sdp, em, service, keytabRoleType, env);
    // Without credentials only the client config is returned. With them, the keytab zip is merged
    // into it.
    byte[] mergedConfig = kerberosConfig != null
        ? ZipUtil.mergeZipBuffers(Arrays.asList(clientConfig, kerberosConfig))
        : clientConfig;
    return mergedConfig;
  }

  public static byte[] configForKerberos(ServiceDataProvider sdp,
      CmfEntityManager em, DbService service, String keytabRoleType,
      Map<String, String> env) {
    ServiceHandler sHandler = sdp.getServiceHandlerRegistry().get(service);
    if (!sHandler.requiresCredentials(em, service)) {
      return null;
    }
    // Only the first role of the given type supplies the keytab. At least one role must exist.
    Iterator<DbRole> roles = service.getRolesWithType(keytabRoleType).iterator();
    Preconditions.checkState(roles.hasNext(), "No roles with keytabs found for " +
        "service '%s'.", service.getDisplayName());
    return getKerberosConfigFromRole(sdp, em, roles.next(), env);
  }

  public static byte[] configForKerberos(ServiceDataProvider sdp,
      CmfEntityManager em, DbRole keytabRole, Map<String, String> env) {
    DbService service = keytabRole.getService();
    ServiceHandler sHandler = sdp.getServiceHandlerRegistry().get(service);
    if (!sHandler.requiresCredentials(em, service)) {
      return null;
    }
    return getKerberosConfigFromRole(sdp, em, keytabRole, env);
  }

  private static byte[] getKerberosConfigFromRole(ServiceDataProvider sdp,
      CmfEntityManager em, DbRole role, Map<String, String> env) {
    Preconditions.checkArgument(role.getMergedKeytab() != null,
        "Keytab for role '%s' of type '%s' not found.", role.getName(),
        role.getRoleType());

    RoleHandler roleHandler = sdp.getServiceHandlerRegistry().getRoleHandler(role);
    HadoopCommonHelpers.addKerberosEnvironments(roleHandler, role, env);
    // The keytab entry is named from the service type in lower case; for an "HDFS" service it is
    // "hdfs.keytab".
    String keytabFileName = role.getService().getServiceType().toLowerCase() + ".keytab";
    return ZipUtil.toZipFromBytes(keytabFileName, role.getMergedKeytab());
  }

  /**
   * @param service the service to search
   * @param roleType the role type
   * @param roleStates an empty list means no role state filtering
   * @return list of roles
   */
  public static List<DbRole> getRolesOfTypeAndState(DbService service, String roleType,
      RoleState... roleStates) {
    List<RoleState> states = Arrays.asList(roleStates);
    ImmutableList.Builder<DbRole> roles = ImmutableList.builder();
    for (DbRole role : service.getRolesWithType(roleType)) {
      // Empty states means no filtering. Otherwise only roles whose configured status is listed
      // are kept.
      if (!states.isEmpty()
          && !states.contains(role.getConfiguredStatusEnum())) {
        continue;
      }
      roles.add(role);
    }
    return roles.build();
  }

  /**
   * @param service Service to scan for target role.
   * @param mainRoleType the type of the role to search for.
   * @return null if there are no running or busy roles of this type, or a
   *         random target role among the set of candidates.
   */
  public static DbRole findTargetRole(DbService service,
      String mainRoleType) {
    List<DbRole> roles =
        getRolesOfTypeAndState(service, mainRoleType,
            RoleState.RUNNING, RoleState.BUSY);
    if (roles.isEmpty()) {
      return null;
    }
    // Skips the random call when there is only one candidate. The list is non-empty here, so
    // nextInt always gets a positive bound.
    return roles.get(roles.size() == 1 ? 0 : ROLE_RANDOM.nextInt(roles.size()));
  }

  /**
   * Finds the role of the specified type, but skips the role if it has been
   * decommissioned or is in the process of being decommissioned.
   *
   * @param service the service search.
   * @param roleType the role type.
   * @return a role or {@code null}.
   * @see DbRole#getCommissionState()
   */
  public static DbRole findRoleSkipDecommissioned(DbService service, String roleType) {
    for (DbRole r : service.getRolesWithType(roleType)) {
      // Returns the first non-decommissioning role in the set's iteration order, which need not be
      // stable between calls.
      if (EnumSet.of(CommissionState.DECOMMISSIONED, CommissionState.DECOMMISSIONING)
          .contains(r.getCommissionState())) {
        continue;
      }
      return r;
    }
    return null;
  }


  /**
   * Returns the name of the scheduler pool property for the given MR service.
   *
   * @param mrService a mr service
   * @return the property name
   */
  public static String getMRSchedulerPoolProperty(DbService mrService) {
    String mrServiceType = mrService.getServiceType();
    if (mrServiceType.equals("MAPREDUCE")) {
      return getMR1SchedulerPoolProperty(mrService);
    } else if (mrServiceType.equals("YARN")) {
      return "mapreduce.job.queuename";
    }
    throw new IllegalArgumentException("Wrong MR service type : " + mrServiceType);
  }

  private static String getMR1SchedulerPoolProperty(DbService mr) {
    Preconditions.checkArgument("MAPREDUCE".equals(mr.getServiceType()));

    // Fetch the first JT and call getConfigsMap on it.
    Set<DbRole> jts = mr.getRolesWithType(MapReduceServiceHandler.RoleNames.JOBTRACKER.name());
    // Only the first JobTracker's configuration is read for the scheduler class. A scheduler other
    // than Fair or Capacity is rejected below.
    Preconditions.checkState(!jts.isEmpty(), "No JobTracker found for MR service.");
    DbRole jt = Iterables.getFirst(jts, null);

    String scheduler;
    try {
      scheduler = MapReduceParams.MAPRED_JOBTRACKER_TASKSCHEDULER.extractFromStringMap(jt.getConfigsMap(), mr.getServiceVersion());
    } catch (ParamParseException e) {
      throw Throwables.propagate(e);
    }

    if ("org.apache.hadoop.mapred.FairScheduler".equals(scheduler)) {
      return "mapred.fairscheduler.pool";
    } else if ("org.apache.hadoop.mapred.CapacityTaskScheduler".equals(scheduler)) {
      return "queue.name";
    }
    throw new IllegalArgumentException(String.format("Cannot determine schedule pool property for MR1 service '%s'", mr.getName()));
  }

  /**
   * Returns a role on a randomly chosen commissioned unique host running this
   * service. If hostWhitelist (sorted host names) is specified, only hosts in it
   * are considered. The roleTypesWhitelist is the list of role types from which
   * to choose hosts. If null is specified, all roles are considered.
   * Gateway roles (clients) are not considered, except for ISILON services.
   * Only hosts whose health is GOOD or CONCERNING are considered.
   */
  public static DbRole getRandomCommissionedRole(DbService service,
      String [] hostWhitelist, List<String> roleTypesWhitelist, ServiceDataProvider sdp) {
    // Separate the roles into three types. We prefer roles on good hosts over
    // roles on concerning hosts. Roles in maintenance mode are least preferred,
    // but they are still given out.
    Set<DbRole> activeRoles =
      getActiveRolesPreferably(service, sdp, hostWhitelist, roleTypesWhitelist);

    if (activeRoles.isEmpty()) {
      return null;
    }
    Map<DbHost, DbRole> hosts = Maps.newHashMap();

    // Map it out to get unique hosts
    for (DbRole role : activeRoles) {
      hosts.put(role.getHost(), role);
    }
    Set<DbHost> hostSet = hosts.keySet();

    // nextInt needs a positive bound; the set is non-empty here because activeRoles was non-empty.
    int desiredIndex = hostSet.size() == 1 ? 0 : ROLE_RANDOM.nextInt(hostSet.size());
    return hosts.get(Iterators.get(hostSet.iterator(), desiredIndex));
  }

  private static Set<DbRole> getActiveRolesPreferably(DbService service, ServiceDataProvider sdp,
      String [] hostWhitelist, List<String> roleTypesWhitelist) {

    Set<DbRole> roles = service.getRoles();
    Set<DbRole> goodRoles = Sets.newHashSet();
    Set<DbRole> concerningRoles = Sets.newHashSet();
    Set<DbRole> maintenanceRoles = Sets.newHashSet();
    for (DbRole role : roles) {
      Enums.ScmHealth hostHealth =
        sdp.getServiceHandlerRegistry().getHostHandler().health(role.getHost());
      // Do not use clients, decommissioned roles or unhealthy hosts
      // Only use healthy hosts in the specified whitelist, if given.
      if ("GATEWAY".equals(role.getRoleType()) && !service.getServiceType().equals("ISILON")
          || !role.isCommissioned()
          || (hostWhitelist != null) && Arrays.binarySearch(hostWhitelist, role.getHost().getName()) < 0
          || !EnumSet.of(Enums.ScmHealth.GOOD, Enums.ScmHealth.CONCERNING).contains(hostHealth)
          || roleTypesWhitelist != null && !roleTypesWhitelist.contains(role.getRoleType())) {
        continue;
      }

      // A maintenance-mode role whose host is GOOD or CONCERNING goes into the last-resort bucket.
      if (!role.checkMaintenanceMode().isEffectivelyOn()) {
        if (Enums.ScmHealth.GOOD.equals(hostHealth)) {
          goodRoles.add(role);
        } else if (Enums.ScmHealth.CONCERNING.equals(hostHealth)) {
          concerningRoles.add(role);
        }
      } else {
        maintenanceRoles.add(role);
      }
    }

    // Preference order: roles on GOOD hosts not in maintenance, then roles on CONCERNING hosts not
    // in maintenance, then any maintenance-mode role. The result is empty only when all three
    // buckets are empty.
    return goodRoles.size() > 0 ? goodRoles: concerningRoles.size() > 0 ? concerningRoles : maintenanceRoles;
  }

  /**
   * @param service the service to search
   * @param roles roles being checked
   * @param parent command parent command of current one
   * @return true if there is active service or role command
   */
  public static boolean hasActiveCommands(DbService service, Set<DbRole> roles,
      DbCommand parent) {
    return hasActiveCommands(service, roles, parent, null);
  }

  /**
   * @param service the service to search
   * @param roles roles being checked
   * @param parent command parent command of current one
   * @param excludedCommands commands that should be ignored when looking for
   *        active role commands
   * @return true if there is active service or role command
   */
  public static boolean hasActiveCommands(DbService service, Set<DbRole> roles,
      DbCommand parent,
      Set<String> excludedCommands) {

    for (DbCommand c : service.getActiveCommands()) {
        // If the active command is an ancestor of the new command, we may
        // start an overlapping command.
        if (parent != null
            && (c.getId().equals(parent.getId())
                || parent.isDescendantOf(c))) {
          continue;
        }

        if (!c.isActive()) {
          continue;
        }

        if (excludedCommands != null && excludedCommands.contains(c.getName())) {
          continue;
        }

        // A command on any role in the set conflicts at once, whatever the set's size.
        if (roles.contains(c.getRole())) {
          LOG.info(String.format("Found active role command: %s with id=%d",
                                 c.getName(), c.getId()));
          return true;
        }

        // If it's a service command, it conflicts with a command on all the role set
        // If it's an empty list of roles (what we get if we include a non-role
        // of the service), a service command conflicts.
        if (roles.equals(service.getRoles()) || roles.isEmpty()) {
          if (c.getRole() == null) {
            LOG.info(String.format("Found active service command: %s with id=%d",
                                   c.getName(), c.getId()));
            return true;
          }
        }
    }

    // Bump version so that new commands conflict with previously-launched
    // commands that are just now transitioning to "active".
    exclusiveLockVersionBump(service, roles);

    return false;
  }

  /**
   * Replication commands for HDFS service take long time to finish,
   * block other commands from starting, and leave services down. They are
   * excluded from the check when the command is part of an HDFS rolling
   * restart.
   *
   * @param service the service to search
   * @param roles roles being checked
   * @param parent command parent command
   * @param commandName current command name
   * @return true if there is active service or role command
   */
  public static boolean hasActiveCommandsSkipReplication(DbService service,
      Set<DbRole> roles, DbCommand parent, String commandName) {
    if (isRollingRestartHdfs(service, parent, commandName)) {
      return hasActiveCommands(service, roles, parent,
          Sets.newHashSet("HdfsReplicationCommand", "HdfsCopyListing"));
    }
    return hasActiveCommands(service, roles, parent);
  }

  /**
   * Checks if a command is HDFS auto rolling restart command.
   *
   * @param service the service to search
   * @param parent command parent command
   * @param commandName current command name
   * @return true if the command is rolling restart HDFS
   */
  public static boolean isRollingRestartHdfs(DbService service,
      DbCommand parent, String commandName) {
    // Check if this command is under a rolling restart command by walking
    // back to the root command.
    boolean isRollingRestart = false;
    if (parent != null) {
      DbCommand temp = parent;
      while (temp.getParent() != null) {
        temp = temp.getParent();
      }
      if ("RollingRestart".equals(temp.getName())) {
        isRollingRestart = true;
      }
    } else if ("RollingRestart".equals(commandName)) {
      isRollingRestart = true;
    }
    return isRollingRestart && "HDFS".equals(service.getServiceType());
  }
  /**
   * Get host names AuthScope by intersecting all the AuthScope of hosts found
   * by the their names.
   *
   * @param argsJsonStr argument of a host names command
   * @return AuthScope determined by host names
   */
  public static AuthScope getHostNamesAuthScope(String argsJsonStr) {
    // Blank or null arguments are treated as no hosts, giving global scope.
    if (argsJsonStr == null || argsJsonStr.trim().isEmpty()) {
      return AuthScope.global();
    }
    List<String> hostnames = deserializeArgs(argsJsonStr, CmdArgs.class).getArgs();
    return getHostsAuthScope(hostnames);
  }

  /**
   * Get host AuthScope by intersecting all the AuthScope of hosts found by the
   * names.
   *
   * @param hostnames list of host names
   * @return AuthScope determined by host names
   */
  public static AuthScope getHostsAuthScope(List<String> hostnames) {
    // An empty host list, or names matching no host, gives global scope, not an empty
    // intersection.
    if (hostnames.isEmpty()) {
      return AuthScope.global();
    }
    Set<AuthScope> scopes = Sets.newHashSet();
    for (DbHost h : CmfEntityManager.currentCmfEntityManager().findHostsByHostNames(hostnames)) {
      scopes.add(Authorizer.HOST_TO_AUTHSCOPE.apply(h));
    }
    if (scopes.isEmpty()) {
      return AuthScope.global();
    }
    return AuthScope.intersection(scopes);
  }

  /**
   * Bump {@code exclusiveLockVersion} on db objects.
   *
   * @param dbObjs the objects the version of which is to be bumped up
   */
  public static <T extends DbExclusiveLock> void exclusiveLockVersionBump(T ... dbObjs) {
    exclusiveLockVersionBump(Arrays.asList(dbObjs));
  }

  /**
   * Bump {@code exclusiveLockVersion} on selected db objects.
   *
   * @param obj a db object
   * @param dbObjs more db objects
   */
  public static void exclusiveLockVersionBump(DbExclusiveLock obj, Iterable<? extends DbExclusiveLock> dbObjs) {
    // A null iterable is treated as empty; a null obj is skipped by the loop below.
    if (dbObjs == null) {
      dbObjs = Collections.emptySet();
    }
    exclusiveLockVersionBump(Iterables.concat(Collections.singletonList(obj), dbObjs));
  }

  public static void exclusiveLockVersionBump(Iterable<? extends DbExclusiveLock> dbObjs) {
    for (DbExclusiveLock obj : dbObjs) {
      // Null entries are skipped, so callers can pass a possibly null role or service.
      if (obj == null) {
        continue;
      }
      obj.incrementExclusiveLockVersion();
    }
  }

  /**
   * Deserializes an object from a given json string.
   */
  public static <T> T deserializeArgs(String serialized, Class<T> cls) {
    return JsonUtil2.valueFromString(cls, serialized);
  }

  @SuppressWarnings("unchecked")
  private static ImmutableSet.Builder buildProcesses(CmfEntityManager em,
      DbCommand cmd, ImmutableSet.Builder processList) {
    List<CmdStep> steps = SeqFlowCmd.from(cmd).getFlow().getSteps();

    for (CmdStep step : steps) {
      WorkOutput output = step.getOutput();
      if (output == null) {
        continue;
      }

      // One ResultFetcher layer is unwrapped, then at most one WrappedWorkOutput layer, in that
      // order, before checking for a process-wait output.
      if (output instanceof ResultFetcherWorkOutput) {
        output = ((ResultFetcherWorkOutput) output).getChild();
      }

      if (output instanceof WrappedWorkOutput) {
        output = ((WrappedWorkOutput) output).getWrappedWorkOutput();
      }

      if (output instanceof ProcWaitOutput) {
        ProcWaitOutput procWaitOutput = (ProcWaitOutput) output;
        MessageWithArgs msg = procWaitOutput.getMessage();
        Set<String> expectedMessages =
            ImmutableSet.<String>of("message.command.flow.output.proc.exited",
              "message.command.flow.output.proc.fatal",
              "message.command.flow.output.proc.inWait",
              "message.command.flow.output.proc.badHostHealth");

        // Only these process-wait messages carry the process name at args[0] and the host name at
        // args[2]. Other messages are skipped, so their args layout does not matter.
        if (msg != null && expectedMessages.contains(msg.messageId)) {
          // The message args hold the process name at index 0 and the host
          // name at index 2.
          DbHost host = em.findHostByHostName(procWaitOutput.getMessage().args[2]);
          // A process whose host can no longer be found is left out instead of being recorded
          // without a host.
          if (host != null) {
            DbProcess process = new DbProcess(procWaitOutput.getMessage().args[0]);
            process.setId(procWaitOutput.getProcId());
            process.setHost(host);
            processList.add(process);
          }
        }
      }

      // Recurses into child commands depth first, adding into the same builder; duplicate
      // processes collapse in the immutable set.
      for (Long cmdId : step.getChildCmds()) {
        DbCommand child = em.findCommand(cmdId);
        if (child != null) {
          buildProcesses(em, child, processList);
        }
      }
    }

    return processList;
  }

  /**
   * Builds and returns a set of processes associated with a ServiceCommand.
   * If the processes are already populated, returns that.
   *
   * @param em CmfEntityManager to talk to datastore.
   * @param cmd Parent command.
   * @return a set of processes associated with the command.
   */
  @SuppressWarnings("unchecked")
  public static Set<DbProcess> buildProcessForLogRetrieval(CmfEntityManager em,
      DbCommand cmd) {
    Preconditions.checkNotNull(cmd);
    Preconditions.checkNotNull(em);

    Set<DbProcess> processes = cmd.getProcesses();
    // Processes already recorded on the command win. Otherwise they are rebuilt from the flow
    // steps, which can be empty.
    if (!CollectionUtils.isEmpty(processes)) {
      return processes;
    }

    return buildProcesses(em, cmd, ImmutableSet.builder()).build();
  }

  /**
   * Checks if service version matches cluster version
   * @param service the service to check
   * @return true if both are matching or service/cluster version is not specified
   */
  public static boolean isServiceAndClusterVersionSame(DbService service) {
    if (service != null) {
      Release serviceVersion = service.getServiceVersion();
      // A missing cluster or cluster version counts as a match, and so does a missing service
      // version.
      Release clusterVersion = service.getCluster() != null && service.getCluster().getCdhVersion() != null ?
          service.getCluster().getCdhVersion() : null;
      // Versions are compared with equals, so any difference between the two Release values counts
      // as a mismatch.
      if (serviceVersion != null && clusterVersion != null && !serviceVersion.equals(clusterVersion)) {
        return false;
      }
    }
    return true;
  }

}
