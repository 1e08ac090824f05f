/*
 * Builds the one-off commands that launch the Hive metastore helper script (hive/hive.sh) for one
 * role: relocate the warehouse file system root, create metastore tables, create the sys database,
 * upgrade the schema and validate the metastore. A shared base class assembles the process: it
 * prepares the role configuration once and feeds it to the role handler for the user, group,
 * environment, resources and generated config. Each subclass adds only its script verb, names,
 * message prefix and availability rules. The schema commands also append a database connection
 * properties file to the generated configuration zip.
 */
package com.wellerix.cmf.service.hive;

import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbDataContext;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.AbstractOneOffRoleCommand;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EnumParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.enterprise.dbutil.DbConnectionContext;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveMetastoreServerCommands {

  private static final Logger LOG = LoggerFactory.getLogger(HiveMetastoreServerCommands.class);

  /**
   * Base for every command here; subclasses supply the process name, message prefix and script
   * arguments, and the rest of the process setup is shared.
   */
  private static abstract class AbstractHiveMetastoreServerCommand
      extends AbstractOneOffRoleCommand<CmdArgs> {
    /**
     * Subclasses append a command-specific key, for example
     * "message.command.service.hive.updatelocation", and the base methods append ".help", ".name",
     * ".failure" and so on.
     */
    protected static final String HIVE_SERVICE_MSG_PREFIX =
        "message.command.service.hive.";
    /**
     * Used by makeProcess for configuration, user, group, environment and resources, and by the
     * schema commands for the credential store password and java options.
     */
    protected final HiveMetastoreRoleHandler roleHandler;

    public AbstractHiveMetastoreServerCommand(
      HiveMetastoreRoleHandler roleHandler, ServiceDataProvider sdp) {
      super(sdp);
      this.roleHandler = roleHandler;
    }

    @Override
    protected abstract String getProcessName();

    protected abstract String getMessagePrefix();

    /**
     * The map passed in is the configuration from roleHandler.prepareConfiguration, the same map
     * makeProcess uses for every other part of the process.
     */
    protected abstract List<String> getScriptArguments(DbRole metaRole, Map<String, Object> extracted);


    /**
     * Only exit code 0 is treated as success.
     */
    @Override
    protected Collection<Integer> getExpectedExitCodes() {
      return Collections.singleton(0);
    }

    @Override
    public String getHelp() {
      return I18n.t(getMessagePrefix() + ".help");
    }

    @Override
    public String getDisplayName() {
      return I18n.t(getMessagePrefix() + ".name");
    }

    /**
     * By default the target role must be stopped; checkAvailabilityImpl below enforces this on
     * every metastore role of the service, not just the target.
     */
    @Override
    protected RoleState getRequiredRoleState() {
      return RoleState.STOPPED;
    }

    @Override
    protected MessageWithArgs getUnavailableMessage() {
      return MessageWithArgs.of(getMessagePrefix() + ".unavailable");
    }

    @Override
    protected String getFailureMessage(DbCommand command, ProcessStatus ps) {
      return I18n.t(getMessagePrefix() + ".failure");
    }

    @Override
    protected String getSuccessMessage(DbCommand command, ProcessStatus ps) {
      return I18n.t(getMessagePrefix() + ".success");
    }

    /**
     * The configuration is prepared once and reused for every step, so the arguments, config data,
     * environment and resources all see the same values.
     */
    @Override
    protected DbProcess makeProcess(DbRole role, List<String> arguments) {
      Map<String, Object> configData = roleHandler.prepareConfiguration(role);

      DbProcess process = new DbProcess(getProcessName());
      process.setUser(roleHandler.getProcessUser(configData));
      process.setGroup(roleHandler.getProcessGroup(configData));
      process.setProgram("hive/hive.sh");
      // Delegates to the subclass, so the script verb (for example "create_metastore_tables")
      // becomes the argument list for hive/hive.sh.
      process.setArguments(getScriptArguments(role, configData));
      process.setStatusLinks(Collections.<String, String>emptyMap());
      // The handler's generated configuration passes through a hook that the schema commands
      // override to add a database properties file.
      process.setConfigurationData(
          getProcessConfigurationData(
              roleHandler.generateConfiguration(role, configData),
              role,
              configData));
      process.setEnvironment(roleHandler.getEnvironment(role, configData));
      // Extra entries from the subclass are added after the role environment is set, so the
      // upgrade command can add its own variable.
      process.getEnvironment().putAll(getExtraEnvironment(role));
      process.setResources(roleHandler.makeResources(role, configData));
      return process;
    }

    /**
     * Hook for the generated configuration zip; by default the proposed bytes are returned
     * unchanged.
     */
    protected byte[] getProcessConfigurationData(
      byte[] proposed, DbRole role, Map<String, Object> props) {
      return proposed;
    }

    /**
     * Default timeout of 120 seconds, passed through getHBAdjustedTimeout; subclasses return other
     * values.
     */
    @Override
    public long getTimeoutInSeconds(DbCommand command) {
      return getHBAdjustedTimeout(120L);
    }

    /**
     * The parent check runs first and its reason wins; only then is each metastore role of the
     * service compared with the required state.
     */
    @Override
    public MessageWithArgs checkAvailabilityImpl(DbRole target) {
      MessageWithArgs unavailableReason = super.checkAvailabilityImpl(target);
      if (null != unavailableReason) {
        return unavailableReason;
      }
      // The first metastore role whose configured status differs from the required state makes the
      // command unavailable, with a message naming that role and state.
      for (DbRole hmsRole : target.getService().getRolesWithType(HiveServiceHandler.RoleNames.HIVEMETASTORE.name())) {
        if(getRequiredRoleState() != hmsRole.getConfiguredStatusEnum()) {
          return getUnavailableMessageForRoleState(getRequiredRoleState(), hmsRole);
        }

      }
      return null;
    }

    /**
     * True here; the create sys db, upgrade and validate commands return false.
     */
    @Override
    public boolean isInternal() {
      return true;
    }

    protected Map<String, String> getExtraEnvironment(DbRole dbRole) {
      return ImmutableMap.<String, String>of();
    }

  }

  /**
   * Runs the "updatelocation" script verb with the resolved location of the warehouse directory,
   * and needs an HDFS service in the cluster or in its linked source data context.
   */
  public static class HiveMetatoolUpdateLocationCommand extends AbstractHiveMetastoreServerCommand {
    public static final String COMMAND_NAME = "HiveUpdateLocation";
    private static final String PROCESS_NAME = "hive-metastore-updatelocation";


    protected HiveMetatoolUpdateLocationCommand(HiveMetastoreRoleHandler roleHandler, ServiceDataProvider sdp) {
      super(roleHandler, sdp);
    }

    /**
     * Returns 0 instead of the adjusted default that the base class uses.
     */
    @Override
    public long getTimeoutInSeconds(DbCommand command) {
      return 0;
    }

    @Override
    protected String getConfirmCommandWarning(DbRole role, CmdArgs args) {
      return I18n.t(getMessagePrefix() + ".commandConfirmWarning");
    }

    @Override
    protected List<String> getScriptArguments(DbRole role, Map<String, Object> props) {
      return ImmutableList.of(
        "updatelocation",
        getFsRootLocation(role, props)
      );
    }

    /**
     * Reads the warehouse directory from the prepared configuration and asks the DFS connector for
     * its full location; a null role fails the precondition at once.
     */
    private String getFsRootLocation(final DbRole role, final Map<String, Object> configData) {
      Preconditions.checkNotNull(role);
      DfsConnector connector = getDfsConnector(role);
      String warehouseDir =
          HiveParams.HIVE_WAREHOUSE_DIRECTORY.extract(configData);
      return connector.getDirectoryLocation(warehouseDir);
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.EV_HIVE_UPDATELOCATION;
    }

    @Override
    protected String getProcessName() {
      return PROCESS_NAME;
    }

    @Override
    public CommandPurpose getPurpose() {
      return CommandPurpose.HIVE_UPDATELOCATION;
    }

    @Override
    protected String getMessagePrefix() {
      return HIVE_SERVICE_MSG_PREFIX + "updatelocation";
    }

    /**
     * The connector is found by following the service's dependency chain through the current
     * entity manager to a DFS-type dependency.
     */
    private DfsConnector getDfsConnector(DbRole role) {
      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      return DependencyUtils.createDependencyConnectorFromChain(
          role.getService(), sdp.getServiceHandlerRegistry(),
          em, DfsConnector.TYPE);
    }

    /**
     * Runs the base role state checks first, then requires a reachable HDFS service.
     */
    @Override
    public MessageWithArgs checkAvailabilityImpl(DbRole target) {
      MessageWithArgs unavailableReason = super.checkAvailabilityImpl(target);
      if (null != unavailableReason) {
        return unavailableReason;
      }

      return checkAvailabilityWithHdfs(target);
    }

    /**
     * An HDFS service in the role's own cluster is enough; with none, the cluster's source data
     * context is searched instead. A cluster with neither is unavailable.
     */
    private MessageWithArgs checkAvailabilityWithHdfs(DbRole target) {
      DbCluster currentCluster = target.getService().getCluster();
      CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
      List<DbService> services = em.findServicesInClusterByType(currentCluster, "HDFS");
      if(!services.isEmpty()) {
        return null; // cluster hdfs is available
      }

      // A null data context means the cluster has no linked remote source, so no remote HDFS can
      // be checked.
      DbDataContext context = currentCluster.getFromDataContext();
      if(context == null) {
        // no remote cluster is linked, and no hdfs instance is found within cluster.
        return getUnavailableMessage();
      }

      // cluster hdfs is not available. Let's try source cluster hdfs in remote data context
      services = em.findServicesInDataContextByType(context, "HDFS");
      if(!services.isEmpty()) {
        return null; // remote cluster hdfs is available
      }

      return getUnavailableMessage();
    }
  }



  /**
   * Base for commands that act on the metastore database; they refuse a Derby backend and add the
   * connection properties to the process configuration.
   */
  private static abstract class AbstractHiveMetastoreSchemaCommand extends AbstractHiveMetastoreServerCommand {

    /**
     * Used only in the error log when configuration generation fails.
     */
    private final String commandName;

    protected AbstractHiveMetastoreSchemaCommand(HiveMetastoreRoleHandler roleHandler, ServiceDataProvider sdp, String commandName) {
      super(roleHandler, sdp);
      this.commandName = commandName;
    }

    @Override
    public MessageWithArgs checkAvailabilityImpl(DbRole target) {
      MessageWithArgs unavailableReason = super.checkAvailabilityImpl(target);
      if (null != unavailableReason) {
        return unavailableReason;
      }
      return checkAvailabilityOnDerby(target);
    }

    /**
     * Both a Derby type and a type that fails to parse from the role's configs make the command
     * unavailable; any other type passes.
     */
    private MessageWithArgs checkAvailabilityOnDerby(DbRole target) {
      try {
        DatabaseParamSpecs.DBType dbtype = HiveParams.HIVE_METASTORE_DATABASE_TYPE.extractFromStringMap(target.getConfigsMap(), target.getService().getServiceVersion());
        if (DatabaseParamSpecs.DBType.DERBY != dbtype) {
          return null;
        } else {
          return getUnavailableMessage();
        }
      } catch (ParamParseException e) {
        return getUnavailableMessage();
      }
    }

    /**
     * Adds a "metastore_db_py.properties" entry, holding the JDBC connection properties, to the
     * proposed configuration zip and returns the merged zip bytes.
     */
    @Override
    protected byte[] getProcessConfigurationData(byte[] proposed,
        DbRole role, Map<String, Object> props) {
      try {
        String dbType = EnumParamSpec.getEnumConfigFileString (
          HiveParams.HIVE_METASTORE_DATABASE_TYPE.extract(props));
        String jceksPass = roleHandler.getJceksPassword(props);

        // An explicit JDBC URL override is used when set; a null or blank value makes the URL get
        // built from its parts.
        String jdbcUrl = null;
        if (HiveParams.HIVE_METASTORE_DATABASE_JDBC_OVERRIDE != null) {
          jdbcUrl = HiveParams.HIVE_METASTORE_DATABASE_JDBC_OVERRIDE.extract(props);
        }
        if(jdbcUrl == null || jdbcUrl.trim().isEmpty()) {
          // construct jdbc url
          String derbyPath = HiveParams.HIVE_METASTORE_DERBY_PATH.extract(props);
          String dbName = HiveParams.HIVE_METASTORE_DATABASE_NAME.extract(props);
          boolean useTLS = false;

          // TLS stays off when this spec is absent or when its extracted value is null.
          if (HiveParams.HIVE_METASTORE_DATABASE_ACCESS_ENABLE_SSL != null) {
            Boolean useTLSExtract =
              HiveParams.HIVE_METASTORE_DATABASE_ACCESS_ENABLE_SSL.extract(props);

            useTLS = useTLSExtract == null ? false : useTLSExtract;
          }

          String dbHost = HiveParams.HIVE_METASTORE_DATABASE_HOST.extract(props);
          long dbPort = HiveParams.HIVE_METASTORE_DATABASE_PORT.extract(props);
          jdbcUrl = DatabaseParamSpecs.constructJdbcURL(dbType, derbyPath, dbName, dbHost, dbPort, useTLS);
        }

        // The credential property name is set only when a credential store password exists;
        // otherwise both it and the password are null.
        DbConnectionContext dbInfo = new DbConnectionContext(DbType.getDbTypeFromPropertyValue(dbType),
          jdbcUrl, /* jdbc url */
          HiveParams.HIVE_METASTORE_DATABASE_USER.extract(props), /* username */
          HiveParams.HIVE_METASTORE_DATABASE_PASSWORD.extract(props), /* password */
          jceksPass == null ? null : "HADOOP_CREDSTORE_PASSWORD", /* credential property name */
          jceksPass
          );

        // Add the database connection properties to the generated configuration zip.
        Properties dbProps = dbInfo.toPropertiesJdbc();
        // The proposed zip goes first in the merge list and the one-entry properties zip second.
        List<ZipInputStream> zipStreams = Lists.newArrayList();
        zipStreams.add( new ZipInputStream(new ByteArrayInputStream(proposed)));
        ZipUtil.ByteBackedZipFile zip = new ZipUtil.ByteBackedZipFile();
        ZipOutputStream zos = zip.getZipOutputStream();
        // The properties are written as a single entry into a separate in-memory zip, which is
        // then merged with the proposed configuration.
        ZipEntry ze = new ZipEntry("metastore_db_py.properties");
        zos.putNextEntry(ze);
        dbProps.store(zos, "metastore database properties");
        zipStreams.add(new ZipInputStream(new ByteArrayInputStream(zip.getBytes())));
        return ZipUtil.mergeZip(zipStreams);
      } catch (Exception e) {
        LOG.error(String.format("Unable to generate configuration for command %s", commandName));
        throw new RuntimeException(e);
      }
    }

  }
  /**
   * Creates the metastore tables.
   */
  public static class HiveCreateMetastoreTablesCommand extends AbstractHiveMetastoreSchemaCommand {
    public static final String COMMAND_NAME = "HiveCreateMetastoreTables";
    public static final String PROCESS_NAME = "hive-metastore-create-tables";
    protected HiveCreateMetastoreTablesCommand(HiveMetastoreRoleHandler roleHandler,
        ServiceDataProvider sdp) {
      super(roleHandler, sdp, COMMAND_NAME);
    }

    @Override
    protected List<String> getScriptArguments(DbRole role, Map<String, Object> props) {
      return ImmutableList.of(
          "create_metastore_tables"
      );
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.EV_HIVE_CREATE_METASTORE_TABLES;
    }

    @Override
    public CommandPurpose getPurpose() {
      return CommandPurpose.HIVE_CREATE_METASTORE_TABLES;
    }

    @Override
    protected String getMessagePrefix() {
      return HIVE_SERVICE_MSG_PREFIX + "createMetastoreTables";
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    protected String getProcessName() {
      return PROCESS_NAME;
    }

    /**
     * The same authority string is used by the create sys db command.
     */
    @Override
    public String getAuthority() {
      return "AUTH_SERVICE_CONFIG";
    }

  }

  /**
   * Creates the sys db for CDH7+.
   */
  public static class HiveCreateSysDbCommand extends AbstractHiveMetastoreSchemaCommand {
    public static final String COMMAND_NAME = "HiveCreateSysDb";
    public static final String PROCESS_NAME = "hive-metastore-create-sysdb";
    /**
     * The release from which this command applies.
     */
    public static final Release SINCE = CdhReleases.CDH7_0_0;
    protected HiveCreateSysDbCommand(HiveMetastoreRoleHandler roleHandler,
        ServiceDataProvider sdp) {
      super(roleHandler, sdp, COMMAND_NAME);
    }

    /**
     * Marked as not internal, unlike the base class default.
     */
    @Override
    public boolean isInternal() {
      return false;
    }

    @Override
    protected List<String> getScriptArguments(DbRole role, Map<String, Object> props) {
      return ImmutableList.of(
          "create_sysdb"
      );
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.EV_HIVE_CREATE_SYS_DB;
    }

    @Override
    public CommandPurpose getPurpose() {
      return CommandPurpose.HIVE_CREATE_SYS_DB;
    }

    @Override
    protected String getMessagePrefix() {
      return HIVE_SERVICE_MSG_PREFIX + "createSysDb";
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    protected String getProcessName() {
      return PROCESS_NAME;
    }

    @Override
    public String getAuthority() {
      return "AUTH_SERVICE_CONFIG";
    }

    /**
     * Allows 300 seconds before heartbeat adjustment, longer than the base 120.
     */
    @Override
    public long getTimeoutInSeconds(DbCommand command) {
      return getHBAdjustedTimeout(300L);
    }

  }

  /**
   * Upgrades the metastore schema.
   */
  public static class HiveUpgradeMetaStoreCommand extends AbstractHiveMetastoreSchemaCommand {
    public static final String COMMAND_NAME = "HiveUpgradeMetastore";
    public static final String PROCESS_NAME = "hive-metastore-upgrade";
    /**
     * Environment variable that carries the role's added java options to the upgrade script.
     */
    public static final String HIVE_UPGRADE_METASTORE_JAVA_OPTS = "HIVE_UPGRADE_METASTORE_JAVA_OPTS";
    protected HiveUpgradeMetaStoreCommand(HiveMetastoreRoleHandler roleHandler,
        ServiceDataProvider sdp) {
     super(roleHandler, sdp, COMMAND_NAME);
    }

    @Override
    public boolean isInternal() {
      return false;
    }

    @Override
    protected List<String> getScriptArguments(DbRole role, Map<String, Object> props) {
      return ImmutableList.of(
          "upgrade_metastore"
      );
    }
    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.EV_HIVE_UPGRADE_METASTORE;
    }

    @Override
    public CommandPurpose getPurpose() {
      return CommandPurpose.HIVE_UPGRADE_METASTORE;
    }

    @Override
    protected String getMessagePrefix() {
      return HIVE_SERVICE_MSG_PREFIX + "upgradeMetastore";
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    protected String getProcessName() {
      return PROCESS_NAME;
    }

    /**
     * Returns 0 like the update location command, instead of the adjusted default.
     */
    @Override
    public long getTimeoutInSeconds(DbCommand command) {
      return 0;
    }

    @Override
    protected Map<String, String> getExtraEnvironment(DbRole dbRole) {
      // Pass the java options the role adds to the defaults on to the upgrade process.
      try {
        // The default is taken for the service handler's version, so only options that the role
        // configuration adds to that default are passed on.
        String defaultValue = HiveParams.HIVE_METASTORE_JAVA_OPTS.getDefaultValue(roleHandler.getServiceHandler().getVersion());
        String currentValue = roleHandler.getRoleJavaOptsParam().extract(dbRole);
        String diff = getStringDiff(defaultValue, currentValue);
        // An empty difference adds no variable at all, so the script never receives an empty
        // value.
        if(StringUtils.isNotEmpty(diff)) {
          return ImmutableMap.<String, String>of(HIVE_UPGRADE_METASTORE_JAVA_OPTS, diff);
        }
        return ImmutableMap.<String, String>of();
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Returns the part of currentValue that lies outside defaultValue, trimmed. For example, default
   * "-Xmx1g" and current "-Xmx1g -Dx=1" give "-Dx=1"; current "-Da=2 -Xmx1g" gives "-Da=2"; a
   * current equal to the default gives "". A null current gives ""; a null default gives the whole
   * trimmed current.
   */
  public static String getStringDiff(String defaultValue, String currentValue) {
    StringBuffer difference = new StringBuffer();
    // An empty default matches as a prefix of any non-null current, so the whole current value is
    // returned.
    if (currentValue != null && defaultValue != null && (currentValue.startsWith(defaultValue) ||
            currentValue.endsWith(defaultValue))) {
      if (!currentValue.equals(defaultValue)) {
        // When the default is both prefix and suffix, the prefix branch wins and the tail after it
        // is kept.
        if (currentValue.startsWith(defaultValue)) {
          String diff =
                  currentValue.substring(defaultValue.length(), currentValue.length());
          difference.append(diff);
        } else if (currentValue.endsWith(defaultValue)) {
          String diff = currentValue.substring(0, currentValue.length()-defaultValue.length());
          difference.append(diff);
        }
      }
      } else if (StringUtils.isNotEmpty(currentValue)) {
      // The default is absent from either end, so the whole current value is treated as the
      // difference.
      difference.append(currentValue);
    }
    return difference.toString().trim();
  }
  /**
   * Validate the metastore for CDH 5.12+.
   */
  public static class HiveValidateMetastoreCommand extends AbstractHiveMetastoreSchemaCommand {
    /**
     * The release from which this command applies.
     */
    public static final Release SINCE = CdhReleases.CDH5_12_0;
    public static final String COMMAND_NAME = "HiveValidateMetastore";
    private static final String PROCESS_NAME = "hive-metastore-validate";

    protected HiveValidateMetastoreCommand(HiveMetastoreRoleHandler roleHandler,
        ServiceDataProvider sdp) {
      super(roleHandler, sdp, COMMAND_NAME);
    }

    @Override
    public boolean isInternal() {
      return false;
    }

    @Override
    protected String getProcessName() {
      return PROCESS_NAME;
    }

    @Override
    protected String getMessagePrefix() {
      return HIVE_SERVICE_MSG_PREFIX + "validateMetastore";
    }

    @Override
    protected List<String> getScriptArguments(DbRole role, Map<String, Object> props) {
      return ImmutableList.of(
          "validate_metastore"
      );
    }

    @Override
    public String getName() {
      return COMMAND_NAME;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return CommandEventCode.EV_HIVE_VALIDATE_METASTORE;
    }

    @Override
    public CommandPurpose getPurpose() {
      return CommandPurpose.HIVE_VALIDATE_METASTORE;
    }

    /**
     * Calls only the Derby check, so neither the base availability checks nor the metastore role
     * state loop run for this command.
     */
    @Override
    public MessageWithArgs checkAvailabilityImpl(DbRole target) {
      return super.checkAvailabilityOnDerby(target);
    }

    /**
     * Returns no required role state, unlike the base class default of STOPPED.
     */
    @Override
    protected RoleState getRequiredRoleState() {
      return null;
    }
  }
}
