/*
 * Service command that imports KMS ACL rules saved in the upgrade state into a Ranger KMS KTS
 * server role. constructWork reopens the cluster's upgrade session when an unfinished one exists.
 * It ends as a no-op when the session holds nothing to import, and otherwise targets the first
 * RANGER_KMS_SERVER_KTS role. The nested work builds a process running csd/csd.sh
 * import-keytrustee-policies. Its configuration zip merges the role's generated configuration with
 * the exported ACL XML, and its environment carries SSL, truststore, log directory, user and group
 * settings read from the role. After the process, the role is reported as RUNNING.
 */
package com.wellerix.cmf.service.rangerkms;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractDaemonRoleHandler;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.AutoTLSPasswordParamSpecEvaluator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.service.upgrade.KeytrusteeKMSACLHelper;
import com.wellerix.cmf.service.upgrade.UpgradeHandlerRegistry;
import com.wellerix.cmf.service.upgrade.UpgradeStateFactory;
import com.wellerix.cmf.service.upgrade.UpgradeStateManager;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command to import exported KMS ACL rules saved in the upgrade state into
 * Ranger KMS KTS.
 *
 */
public class ImportKeytrusteeKmsAclCommand
    extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {
  private static final Logger LOG =
      LoggerFactory.getLogger(ImportKeytrusteeKmsAclCommand.class);
  public static final String COMMAND_NAME = "ImportKeytrusteeKmsAcl";
  public static final String PROCESS_NAME = "import-keytrustee-kms-acl";
  protected static final String MSG_KEY_INFIX =
      "service.rangerkms.import.keytrustee.kms.acl";
  /**
   * Prefix for this command's messages, e.g. the no-op key becomes
   * message.command.service.rangerkms.import.keytrustee.kms.acl.noop.
   */
  protected static final String MSG_KEY_PREFIX =
      "message.command." + MSG_KEY_INFIX;

  public ImportKeytrusteeKmsAclCommand(ServiceHandler sh,
      ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbService service, SvcCmdArgs args)
      throws CmdNoopException {
    UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
    UpgradeStateFactory usm = uhr.getUpgradeStateFactory();

    // The session is reopened for this service's cluster only when some upgrade session is
    // unfinished; the check below reads whichever session the factory then holds.
    if (usm.hasAnyUnfinishedUpgradeSession()) {
      usm.reopenSession(service.getCluster().getId());
    }
    if (!KeytrusteeKMSACLHelper.isAvailableForImport(usm.getSession())) {
      LOG.info("No data to import was found in the saved upgrade state");
      // CmdNoopException ends the command without creating work, carrying the .noop message, when
      // no saved ACL data is available.
      throw new CmdNoopException(
          MessageWithArgs.of(MSG_KEY_PREFIX + ".noop"));
    }

    Set<DbRole> kmsServers =
        service.getRolesWithType("RANGER_KMS_SERVER_KTS");

    // getFirst yields null for an empty set, which the precondition turns into a
    // NullPointerException naming the role type; with several servers, only the first in iteration
    // order is used.
    DbRole role = Iterables.getFirst(kmsServers, null);
    Preconditions.checkNotNull(role, "No roles found with type %s",
        "RANGER_KMS_SERVER_KTS");

    // Only the role id is stored in the work; the ACL XML is read from the upgrade state again
    // when the process is built.
    return new ImportKeytrusteeKmsAclCmdWork(role.getId());
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_IMPORT_KEYSTRUSTEE_KMS_ACL;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.IMPORT_KEYSTRUSTEE_KMS_ACL;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService service) {
    return null;
  }

  static class ImportKeytrusteeKmsAclCmdWork extends OneOffRoleProcCmdWork {

    protected ImportKeytrusteeKmsAclCmdWork(
        @JsonProperty("roleId") Long roleId) {
      super(roleId);
    }

    @Override
    protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess proc,
        DbRole role) {
      ServiceDataProvider sdp = ctx.getServiceDataProvider();
      UpgradeHandlerRegistry uhr = sdp.getUpgradeHandlerRegistry();
      // The XML is read from the UpgradeStateManager's session here, while constructWork checked
      // availability through the UpgradeStateFactory.
      UpgradeStateManager usm = uhr.getUpgradeStateManager();

      LOG.info("Setting Ranger KMS related configuration for ACL import command");

      AbstractDaemonRoleHandler roleHandler =
          (AbstractDaemonRoleHandler) sdp.getServiceHandlerRegistry()
              .getRoleHandler(role);

      Map<String, Object> configData = roleHandler.prepareConfiguration(role);
      // Buffers to be merged in order: first the role's generated configuration, then a zip
      // holding the exported ACL file.
      List<byte[]> configs = Lists.newArrayList();

      byte[] configBytes = roleHandler.generateConfiguration(role, configData);
      configs.add(configBytes);

      // Add the exported ACL XML from the upgrade state to the process
      // configuration zip
      String xmlFromUpgradeState =
          KeytrusteeKMSACLHelper.getXMLFromUpgradeState(usm.getSession());
      // The exported XML is packed as a single-entry zip named kms-acls-keytrustee-exported.xml so
      // it can join the configuration zip the script receives.
      configs.add(ZipUtil.toZip(ImmutableMap
          .of("kms-acls-keytrustee-exported.xml",
              xmlFromUpgradeState)));
      // configBytes is replaced by the merged buffer; setting the unmerged bytes on the process
      // would leave out the ACL file.
      configBytes = ZipUtil.mergeZipBuffers(configs);
      Map<String, String> env = roleHandler.getEnvironment(role, configData);

      // Set properties needed by the import script
      ParamSpec<Boolean> sslEnabledParam =
          roleHandler.getConfigSpec().getParam(
              FirstPartyCsdServiceTypes.RoleTypes.RANGER_KMS_SERVER_KTS_SSL_ENABLED);
      PasswordParamSpec truststorePasswordParam =
          roleHandler.getConfigSpec()
              .getParam(FirstPartyCsdServiceTypes.RoleTypes.RANGER_KMS_SERVER_KTS_TRUSTSTORE_PASSWORD);
      StringParamSpec logDirParam =
          roleHandler.getConfigSpec().getParam(
              FirstPartyCsdServiceTypes.RoleTypes.RANGER_KMS_SERVER_KTS_LOG_DIR);
      DbRoleConfigGroup roleConfigGroup = role.getRoleConfigGroup();
      // Defaults kept when extraction does not assign a value: SSL off and an empty log directory.
      // If the SSL extract throws, the log directory extract is skipped and stays empty.
      Boolean sslEnabled = false;
      String truststorePassword = "";
      String logDir = "";
      // Use the auto-TLS truststore password if one overrides the configured value
      truststorePassword = AutoTLSPasswordParamSpecEvaluator
          .getOverriddenPassword(truststorePasswordParam, configData);
      try {
        sslEnabled = sslEnabledParam.extract(roleConfigGroup);
        logDir = logDirParam.extract(roleConfigGroup);
      } catch (ParamParseException e) {
        e.printStackTrace();
      }
      // Variables read by the import script: control script path, host, user, group, log
      // directory, role type, HTTPS flag and truststore password.
      env.put("CM_CSD_SCRIPT", "scripts/control.sh");
      env.put("CURRENT_HOST", role.getHost().getDisplayName());
      env.put("SERVICE_USER", roleHandler.getProcessUser(configData));
      env.put("SERVICE_GROUP", roleHandler.getProcessGroup(configData));
      env.put("SERVICE_LOG_DIR", logDir);
      env.put("SERVICE_ROLE", "RANGER_KMS_SERVER_KTS");
      // The Boolean is written as "true" or "false".
      env.put("RANGER_KMS_SERVER_HTTPS_ENABLED",
          String.valueOf(sslEnabled));
      env.put("RANGER_KMS_SERVER_TRUSTSTORE_PASSWORD",
          truststorePassword);
      // These three values are literal ${...} placeholder strings; this method performs no
      // substitution on them.
      env.put("KMS_JAVA_OPTS","${kms_java_opts}");
      env.put("KEYTRUSTEE_KEYPROVIDER_HOME","${hadoop_security_key_provider_dir}");
      env.put("KEYTRUSTEE_KEYPROVIDER_CONF_DIR","${keytrustee_security_key_provider_conf_dir}");
      proc.setUser(roleHandler.getProcessUser(configData));
      proc.setGroup(roleHandler.getProcessGroup(configData));
      proc.setArguments(ImmutableList.of("import-keytrustee-policies"));
      proc.setProgram("csd/csd.sh");
      proc.setConfigurationData(configBytes);
      proc.setEnvironment(env);
      // Resources are built from the same prepared configuration map used for the files and the
      // environment.
      proc.setResources(roleHandler.makeResources(role, configData));
    }

    @Override
    protected RoleState getRoleStateAfterProcess(WorkOutput output,
        CmdWorkCtx ctx) {
      // After the import process, the role is reported as RUNNING.
      return RoleState.RUNNING;
    }

    @Override
    public String getProcessName() {
      return PROCESS_NAME;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of(MSG_KEY_PREFIX + ".desc");
    }
  }

}
