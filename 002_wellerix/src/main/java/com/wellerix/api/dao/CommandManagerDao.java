package com.wellerix.api.dao;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCollectDiagnosticDataArguments;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandList;
import com.wellerix.api.model.ApiCommandMetadataList;
import com.wellerix.api.model.ApiDisableJtHaArguments;
import com.wellerix.api.model.ApiDisableLlamaHaArguments;
import com.wellerix.api.model.ApiDisableNnHaArguments;
import com.wellerix.api.model.ApiDisableOozieHaArguments;
import com.wellerix.api.model.ApiDisableRmHaArguments;
import com.wellerix.api.model.ApiDisableSentryHaArgs;
import com.wellerix.api.model.ApiEnableJtHaArguments;
import com.wellerix.api.model.ApiEnableLlamaHaArguments;
import com.wellerix.api.model.ApiEnableLlamaRmArguments;
import com.wellerix.api.model.ApiEnableNnHaArguments;
import com.wellerix.api.model.ApiEnableOozieHaArguments;
import com.wellerix.api.model.ApiEnableRmHaArguments;
import com.wellerix.api.model.ApiEnableSentryHaArgs;
import com.wellerix.api.model.ApiHdfsDisableHaArguments;
import com.wellerix.api.model.ApiHdfsFailoverArguments;
import com.wellerix.api.model.ApiHdfsHaArguments;
import com.wellerix.api.model.ApiHostInstallArguments;
import com.wellerix.api.model.ApiImpalaRoleDiagnosticsArgs;
import com.wellerix.api.model.ApiMigrateRolesArguments;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiRollingRestartArgs;
import com.wellerix.api.model.ApiRollingRestartClusterArgs;
import com.wellerix.api.model.ApiRollingUpgradeServicesArgs;
import com.wellerix.api.model.ApiYarnApplicationDiagnosticsCollectionArgs;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandPurpose;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * APIs relevant to command management operations.
 */
@SuppressWarnings("PMD.ExcessiveImports")
public interface CommandManagerDao {
  /**
   * Types of log files that can be streamed for a command.
   */
  public enum LogFileType {
    STDOUT, STDERR
  }

  /**
   * Abort a command.
   *
   * @param commandId The command id
   * @return The command information
   */
  ApiCommand abortCommand(long commandId);

  /**
   * Retry a command.
   *
   * @param commandId The command id
   * @return The command information issued by the retry operation
   */
  ApiCommand retryCommand(long commandId);

  /**
   * Disables high availability for the HDFS Nodes indicated in the args.
   *
   * @return the command that was issued.
   */
  ApiCommand issueHdfsDisableNnHaCommand(String clusterName, String serviceName,
      ApiDisableNnHaArguments args);

  /**
   * Enables high availability for the HDFS Nodes indicated in the args.
   *
   * @param args        Description of how the NNs should be configured.
   * @return The command that was issued to enable NN HA.
   */
  ApiCommand issueHdfsEnableNnHaCommand(String clusterName, String serviceName,
      ApiEnableNnHaArguments args);

  /**
   * Enables the high availability of the JT role, as indicated in the given
   * arguments
   *
   * @param args        Indicates how to enable JT HA.
   * @return the command that was issued.
   */
  ApiCommand issueEnableJtHaCommand(String clusterName,
      String serviceName, ApiEnableJtHaArguments args);

  /**
   * Disables the high availability of the JT role, as indicated in the given
   * arguments
   *
   * @param clusterName clusterName of the cluster to operate on
   * @param serviceName name of the service to operate on
   * @param args        Indicates how to disable JT HA.
   * @return the command that was issued to disable JT HA.
   */
  ApiCommand issueDisableJtHaCommand(String clusterName,
      String serviceName, ApiDisableJtHaArguments args);

  /**
   * Collects diagnostic data using the given argument
   *
   * @param arguments the collection arguments
   * @return the command that was issued
   */
  ApiCommand issueCollectDiagnosticDataCommand(
      ApiCollectDiagnosticDataArguments arguments);

  /**
   * Issues a rolling restart command
   *
   * @param clusterName the cluster to use
   * @param serviceName the service to use
   * @param args        Specifies details on how to perform the operation.
   * @return the command that was issued
   */
  ApiCommand issueRollingRestartCommand(String clusterName, String serviceName,
      ApiRollingRestartArgs args);


  /**
   * Issues the command by name in the global scope.
   * @param name The command name
   * @param arguments command arguments
   * @return A RESTful representation of the command.
   */
  ApiCommand issueGlobalCommand(String name, CmdArgs arguments);

  /**
   * Issues a command by name in the cluster scope.
   * @param name the name of the command
   * @param clusterName the cluster to use
   * @param arguments the arguments associated with the command
   * @return A RESTful representation of the command.
   */
  ApiCommand issueClusterCommand(String name, String clusterName,
      CmdArgs arguments);

  /**
   * Issues a command by purpose in the cluster scope.
   * @param name the purpose of the command
   * @param clusterName the cluster to use
   * @param arguments the arguments associated with the command
   * @return A RESTful representation of the command.
   */
  ApiCommand issueClusterCommand(String clusterName, CommandPurpose name,
      CmdArgs arguments);

  /**
   * Issues a service wide command.
   *
   * @param purpose         command purpose
   * @param clusterName     cluster name
   * @param serviceName     service name
   * @param filterRoleNames role names to filter
   * @param filterHostIds   host ids to filter
   * @return command summary
   */
  ApiCommand issueServiceCommand(String clusterName, String serviceName,
      CommandPurpose purpose, ApiRoleNameList filterRoleNames, List<String> filterHostIds);

  /**
   * Issues a command for the specified role.
   */
  ApiCommand issueRoleCommand(String clusterName, String serviceName,
      String roleName, CommandPurpose purpose, List<String> hostIds);

  /**
   * Issues a command across hosts for the specified role.
   *
   * @param clusterName the cluster to use
   * @param serviceName the service to use.
   * @param roleName    The role name to execute the command against.
   * @param commandName The command to execute.
   * @param hostIds     The set of hosts that match the role to execute against.
   * @return A RESTful representation of the command.
   */
  ApiCommand issueRoleCommand(String clusterName, String serviceName,
      String roleName, String commandName, List<String> hostIds);

  /**
   * Issues a command by name in the service scope.
   *
   * @param clusterName the cluster to use
   * @param serviceName the service to use.
   * @param commandName The command to execute.
   * @param roleNames   The roles names to execute against.
   * @param hostIds     Hosts to filter against when executing the command.
   * @return A RESTful representation of the command.
   */
  ApiCommand issueServiceCommand(String clusterName, String serviceName,
      String commandName,
      ApiRoleNameList roleNames,
      List<String> hostIds);

  /**
   * Issue a command on the host specified.
   *
   * @param hostId      The host to target.
   * @param commandName The command to execute.
   * @param arguments   The arguments associated with the host command.
   * @return The host command summary.
   */
  ApiCommand issueHostCommand(String hostId, String commandName,
      CmdArgs arguments);

  /**
   * Issues the command which creates the Hue warehouse.
   *
   * @param clusterName the name of the cluster.
   * @param serviceName the name of the service.
   * @return The command to issue.
   */
  ApiCommand issueHueCreateWarehouseCommand(String clusterName,
      String serviceName);

  /**
   * Issues the command which creates the Hive user directory.
   *
   * @param clusterName the name of the cluster.
   * @param serviceName the name of the Hive service.
   * @return The command to issue.
   */
  ApiCommand issueHiveCreateUserDirCommand(String clusterName,
      String serviceName);

  /**
   * Issues the command which creates the Impala user directory.
   *
   * @param clusterName the name of the Impala cluster.
   * @param serviceName the name of the Impala service.
   * @return The command to issue.
   */
  ApiCommand issueImpalaCreateUserDirCommand(String clusterName,
      String serviceName);

  /**
   * Return detailed information about a command.
   *
   * @param commandId The command id
   * @return The command information
   */
  ApiCommand getCommand(long commandId);

  /**
   * Streams a log file of the given command.
   *
   * @param commandId   The command ID.
   * @param logFileType The type of log file to stream.
   * @return Response in the form of a stream containing the contents of the
   * log.
   * @throws IOException
   */
  Response streamLogFile(long commandId,
      LogFileType logFileType) throws IOException;

  /**
   * Returns a list of all the commands currently scheduled or running on a
   * role.
   *
   * @param clusterName the cluster to use
   * @param serviceName the service to restrict the operation to.
   * @param roleName    the role to restrict the operation to.
   * @return A RESTful representation of the list of active commands
   */
  ApiCommandList listActiveRoleCommands(String clusterName, String serviceName,
      String roleName, DataView view);

  /**
   * Returns a list of commands involving the specified service.
   *
   * @param clusterName the cluster to use
   * @param serviceName The service to restrict the operation to.
   * @return A RESTful representation of the list of active commands
   */
  ApiCommandList listActiveServiceCommands(String clusterName,
      String serviceName,
      DataView view);

  /**
   * Returns a list of commands involving the specified cluster
   *
   * @param clusterName the cluster to use
   * @return A RESTful representation of the list of active commands
   */
  ApiCommandList listActiveClusterCommands(String clusterName, DataView view);


  /**
   * Returns a list of commands at global scope.
   *
   * @return A RESTful representation of the list of active commands
   */
  ApiCommandList listActiveGlobalCommands(DataView view);

  /**
   * Returns list of available commands at the service level.
   */
  ApiCommandMetadataList listServiceCommandsByName(String clusterName,
      String serviceName);

  /**
   * Returns list of available commands at the role level.
   */
  ApiCommandMetadataList listRoleCommandsByName(String clusterName,
      String serviceName,
      String roleName);

  /**
   * Returns list of external account commands by the specified external account
   * name.
   *
   * @param name the external account name
   */
  ApiCommandMetadataList listExternalAccountCommandsByName(String name);

  /**
   * Issues a rolling restart of specified entities (i.e. services or roles).
   *
   * @param clusterName the name of the cluster to operate on.
   * @param args        arguments to indicate what to restart and how.
   * @return the command that was issued.
   */
  ApiCommand issueRollingRestartClusterCommand(String clusterName,
      ApiRollingRestartClusterArgs args);

  /**
   * Installs Cloudera Manager agent on the set of hosts passed in.
   *
   * @param installArgs The arguments needed to perform the installation
   * @return The command to track the status of this operation.
   */
  ApiCommand issueHostInstallCommand(ApiHostInstallArguments installArgs);

  /**
   * Enables RM HA.
   *
   * @param clusterName clusterName of the cluster to operate on.
   * @param serviceName name of the service to operate on.
   * @param ha          properties to use in performing the HA operation.
   * @return a command
   */
  ApiCommand issueEnableRmHaCommand(String clusterName, String serviceName,
      ApiEnableRmHaArguments ha);

  /**
   * Disable RM HA.
   *
   * @param clusterName clusterName of the cluster to operate on.
   * @param serviceName name of the service to operate on.
   * @param ha          properties to use in performing the disable HA operation.
   * @return a command
   */
  ApiCommand issueDisableRmHaCommand(String clusterName, String serviceName,
      ApiDisableRmHaArguments ha);

  /**
   * Enables Oozie HA.
   *
   * @param clusterName clusterName of the cluster to operate on.
   * @param serviceName name of the service to operate on.
   * @param args        properties of the HA operation.
   * @return a command
   */
  ApiCommand issueEnableOozieHaCommand(String clusterName, String serviceName,
      ApiEnableOozieHaArguments args);

  /**
   * Disables Oozie HA.
   *
   * @param clusterName clusterName of the cluster to operate on.
   * @param serviceName name of the service to operate on.
   * @param args        properties of the disable HA operation.
   * @return a command
   */
  ApiCommand issueDisableOozieHaCommand(String clusterName, String serviceName,
      ApiDisableOozieHaArguments args);

  /**
   * Issue command to create the job history directory for YARN.
   *
   * @param clusterName clusterName of the cluster to operate on.
   * @param serviceName name of the service to operate on.
   * @return A reference to the command.
   */
  ApiCommand issueYarnCreateJobHistoryDirCommand(String clusterName,
      String serviceName);

  /**
   * Issue command to create the CM container usage input dir for YARN.
   *
   * @param clusterName clusterName of the cluster to operate on.
   * @param serviceName name of the service to operate on.
   * @return A reference to the command.
   */
  ApiCommand issueYarnCmContainerUsageInputDirCommand(String clusterName,
      String serviceName);

  /**
   * Issue command to create the NodeManager remote application log directory for YARN.
   *
   * @param clusterName clusterName of the cluster to operate on.
   * @param serviceName name of the service to operate on.
   * @return A reference to the command.
   */
  ApiCommand issueYarnNodeManagerRemoteAppLogDirCommand(String clusterName,
      String serviceName);

  /**
   * Disable auto-failover on the indicated nameservice
   *
   * @param clusterName clusterName of the cluster to operate on.
   * @param serviceName name of the service to operate on.
   * @param nsName      name of the nameservice to perform the disable on.
   * @return a tracking command.
   */
  ApiCommand issueHdfsDisableAutoFailoverCommand(String clusterName,
      String serviceName,
      String nsName);

  /**
   * Disable HDFS HA.
   *
   * @param clusterName clusterName of the cluster to operate on.
   * @param serviceName name of the service to operate on.
   * @param request     operation properties.
   */
  ApiCommand issueHdfsDisableHaCommand(String clusterName, String serviceName,
      ApiHdfsDisableHaArguments request);

  /**
   * Enable auto-failover on HDFS
   *
   * @param clusterName clusterName of the cluster to operate on.
   * @param serviceName name of the service to operate on.
   * @param args        detailed properties of the auto failover enable.
   * @return a tracking command.
   */
  ApiCommand issueHdfsEnableAutoFailoverCommand(String clusterName,
      String serviceName, ApiHdfsFailoverArguments args);

  /**
   * Enable HA on HDFS.
   *
   * @param clusterName clusterName of the cluster to operate on.
   * @param serviceName name of the service to operate on.
   * @param ha          operation properties.
   */
  ApiCommand issueHdfsEnableHaCommand(String clusterName, String serviceName,
      ApiHdfsHaArguments ha);

  /**
   * Runs the first run command for the given service name.
   *
   * @param serviceName the name of the service for which the command is executed.
   * @return the issued service command.
   */
  ApiCommand issueServiceFirstRunCommand(String serviceName);

  /**
   * Runs the first run command for the given cluster name.
   *
   * @param clusterName the name of the cluster for which the command is executed.
   * @return the issued cluster command.
   */
  ApiCommand issueFirstRunCommand(String clusterName);

  /**
   * Migrates roles on a cluster.
   *
   * @param clusterName clusterName of the cluster to operate on
   * @param args        arguments of the migration
   * @return the issued command
   */
  ApiCommand issueMigrateRolesCommand(String clusterName, ApiMigrateRolesArguments args);

  /**
   * Enable LLAMA RM.
   *
   * @param clusterName clusterName of the cluster to operate on.
   * @param serviceName name of the service to operate on.
   * @param ha          operation properties.
   */
  @Deprecated
  ApiCommand issueEnableLlamaRmCommand(String clusterName, String serviceName,
      ApiEnableLlamaRmArguments ha);

  /**
   * Enable LLAMA HA.
   *
   * @param clusterName clusterName of the cluster to operate on.
   * @param serviceName name of the service to operate on.
   * @param ha          operation properties.
   */
  @Deprecated
  ApiCommand issueEnableLlamaHaCommand(String clusterName, String serviceName,
      ApiEnableLlamaHaArguments ha);

  /**
   * Disable LLAMA HA.
   *
   * @param clusterName clusterName of the cluster to operate on.
   * @param serviceName name of the service to operate on.
   * @param ha          operation properties.
   */
  @Deprecated
  ApiCommand issueDisableLlamaHaCommand(String clusterName, String serviceName,
      ApiDisableLlamaHaArguments ha);

  ApiCommand issueYarnAppsLogsCollectionCommand(String clusterName, String serviceName,
      ApiYarnApplicationDiagnosticsCollectionArgs args);


  /**
   * Initiates a rolling upgrade of a cluster
   *
   * @param clusterName the name of the cluster to operate on.
   * @param args        arguments to indicate how to proceed.
   * @return the command that was issued.
   */
  ApiCommand issueRollingUpgradeCommand(String clusterName,
      ApiRollingUpgradeServicesArgs args);

  /**
   * Enables High Availability for Sentry.
   *
   * @param clusterName Name of the cluster.
   * @param serviceName Name of the Sentry service.
   * @param args        Arguments for enabling High Availability for the given Sentry service.
   * @return An asynchronous reference to the command.
   */
  ApiCommand issueEnableSentryHaCommand(String clusterName, String serviceName,
      ApiEnableSentryHaArgs args);

  /**
   * Disables Sentry High Availability.
   *
   * @param clusterName Name of the cluster.
   * @param serviceName Name of the Sentry service.
   * @param args        Arguments for disabling High Availability for the given Sentry service.
   * @return An asynchronous reference to the command.
   */
  ApiCommand issueDisableSentryHaCommand(String clusterName, String serviceName,
      ApiDisableSentryHaArgs args);

  /**
   * Initiates a collection of Impala diagnostic data.
   *
   * @param clusterName Name of the cluster.
   * @param serviceName Name of the Impala service.
   * @param roleName    Name of the Impala role.
   * @param args        Arguments for the diagnostic data collection.
   * @return An asynchronous reference to the command.
   */
  ApiCommand issueImpalaRoleDiagnosticsCommand(String clusterName,
      String serviceName,
      String roleName,
      ApiImpalaRoleDiagnosticsArgs args);

  /**
   * Returns the result of the specified command.
   *
   * @param commandId The ID of the command.
   * @return The result of that command.
   */
  public Map<String, String> getResult(Long commandId);

}
