/*
 * Prepares a one-off process that runs the Sentry server's "cloudExport" program with a generated
 * config bundle. beforeProcessCreation adds the subclass's authz migration generator to the role's
 * normal config generation and lets the subclass adjust the config when Kerberos is required. It
 * then merges in the HDFS client config and sets the environment, user, group, arguments, program
 * and resources. getRunAsRole can be overridden to run as another role; that effective role
 * decides the Kerberos check, the keytab name and the process user and group.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.config.transform.AddGeneratorTransform;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSentryCloudExportCmdWork
  extends OneOffRoleProcCmdWork {
    private static final Logger LOG =
    LoggerFactory.getLogger(AbstractSentryCloudExportCmdWork.class);

 protected final String outputFileName;
 protected final String migrationObjects;
 protected final boolean dryRun;
 protected final String processName;

  /**
   * Constructed from JSON through the property names; roleId goes to the superclass.
   */
  protected AbstractSentryCloudExportCmdWork(
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("outputFileName") String outputFileName,
      @JsonProperty("migrationObjects") String migrationObjects,
      @JsonProperty("dryRun") boolean dryRun,
      @JsonProperty("processName") String processName) {
    super(roleId);
    this.outputFileName = outputFileName;
    this.migrationObjects = migrationObjects;
    this.dryRun = dryRun;
    this.processName = processName;
  }

  protected abstract byte[] checkAndSetKerberos(ServiceDataProvider sdp, CmfEntityManager em,
      DbRole role,
      Map<String, String> env, byte[] configBytes, SentryServerRoleHandler roleHandler);

  protected abstract XMLConfigFileGenerator
  getAuthzConfigFileGenerator(
      CmdWorkCtx ctx,
      DbRole role,
      String outputFileName,
      String migrationObjects,
      boolean dryRun);

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(
        "message.command.service.sentry.cloud.export.desc");
  }

  @Override
  protected void beforeProcessCreation(
      CmdWorkCtx ctx, DbProcess proc, DbRole role) {
    // Only Sentry server roles are accepted; any other role type raises IllegalArgumentException.
    Preconditions.checkArgument(
        role.getRoleType().equals(SentryServiceHandler.RoleNames.SENTRY_SERVER.toString()));
    CmfEntityManager em = ctx.getCmfEM();
    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    DbService service = role.getService();
    DbRole effectiveRole = getRunAsRole(ctx, role);

    XMLConfigFileGenerator authzMigConfigFileGenerator =
        getAuthzConfigFileGenerator(ctx, role, outputFileName, migrationObjects, dryRun);

    List<ConfigFileGenerator> additionalGenerators = new ArrayList<>();
    additionalGenerators.add(authzMigConfigFileGenerator);
    // The transform adds the authz generator, so its file is generated along with the role's usual
    // config files.
    AddGeneratorTransform exportTransformer = new AddGeneratorTransform(additionalGenerators);

    // Kerberos is required when the effective role's service handler reports that its service
    // requires credentials.
    boolean needKerberos =
      isKerberosEnabled(shr, ctx.getCmfEM(), effectiveRole);

    SentryServerRoleHandler roleHandler =
      (SentryServerRoleHandler) sdp.getServiceHandlerRegistry()
        .getRoleHandler(role);
    Map<String, Object> configData = roleHandler.prepareConfiguration(role);
    // Configuration is generated for the Sentry role itself, even when the effective role differs.
    byte[] configBytes = roleHandler.generateConfiguration(role, configData, ImmutableList.of(exportTransformer));
    Map<String, String> env;
    try {
      env = roleHandler.getEnvironment(role, configData);
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      LOG.error(String.format("Could not get environment of Sentry server. " +
              "[service=%s;role=%s]",
          service.getName(), role.getName()));
      // The failure is logged with the service and role names and rethrown unchanged.
      throw e;
    }

    if (needKerberos) {
      // The bytes the subclass returns replace the generated config.
      configBytes = checkAndSetKerberos(sdp, em, effectiveRole, env, configBytes, roleHandler);
    }

    try {
      // Both buffers are zip archives; a config-generation failure is wrapped in RuntimeException.
      configBytes = addHdfsClientConfigs(ctx, service, sdp, configBytes);
    } catch (ConfigGenException e) {
      throw new RuntimeException(e);
    }

    String effectivekeytab = getKeytabFilename(effectiveRole);

    setProcessUserGroup(effectiveRole, sdp, proc);

    proc.setEnvironment(env);
    proc.setConfigurationData(configBytes);
    // The program receives "cloudExport" and the keytab file name matching the effective role.
    proc.setArguments(ImmutableList.of("cloudExport", effectivekeytab));
    proc.setProgram("sentry/sentry.sh");
    proc.setResources(roleHandler.makeResources(role, configData));
  }

  protected DbRole getRunAsRole(CmdWorkCtx ctx, DbRole role) {
    return role;
  }

  protected void setProcessUserGroup(DbRole effectiveRole, ServiceDataProvider sdp, DbProcess proc) {
    DaemonRoleHandler rh = (DaemonRoleHandler)
      sdp.getServiceHandlerRegistry().getRoleHandler(effectiveRole);
    // User and group come from the effective role's prepared configuration; a null user raises
    // IllegalStateException.
    Map<String, Object> configData = rh.prepareConfiguration(effectiveRole);
    String user = rh.getProcessUser(configData);
    Preconditions.checkState(user != null, "Unable to find service process user");
    String group = rh.getProcessGroup(configData);
    Preconditions.checkState(user != null, "Unable to find service process group");
    proc.setUser(user);
    proc.setGroup(group);
  }

  protected boolean isKerberosEnabled(ServiceHandlerRegistry serviceHandlerRegistry,
      CmfEntityManager em, DbRole role) {
    ServiceHandler sh = serviceHandlerRegistry.get(role.getService());
    return sh.requiresCredentials(em, role.getService());
  }

  protected String getKeytabFilename(DbRole role) {
    // Sentry server maps to "sentry.keytab" and Hive metastore to "hive.keytab"; any other role
    // type raises IllegalStateException.
    String keyTab = "";
    if (role.getRoleType()
        .equals(SentryServiceHandler.RoleNames.SENTRY_SERVER.toString())) {
      keyTab = "sentry.keytab";
    } else if (role.getRoleType()
        .equals(HiveServiceHandler.RoleNames.HIVEMETASTORE.toString())) {
      keyTab = "hive.keytab";
    } else {
      throw new IllegalStateException(
          "Unexpected role type: " + role.getRoleType());
    }
    return keyTab;
  }

  protected byte[] addHdfsClientConfigs(
      CmdWorkCtx ctx, DbService service, ServiceDataProvider sdp,
      byte[] configBytes) throws ConfigGenException {
    ServiceHandler sentryServiceHandler =
        sdp.getServiceHandlerRegistry().get(service);
    // HDFS is the service that the Sentry service's DFS connector param points to; if none is
    // found, checkNotNull throws.
    DbService hdfs =
        DependencyUtils.getDependencyService(
            service,
            sentryServiceHandler,
            sdp.getServiceHandlerRegistry(),
            SentryParams.DFS_CONNECTOR,
            ctx.getCmfEM());
    Preconditions.checkNotNull(hdfs, "Unable to find hdfs dependency");
    ServiceHandler hdfsServiceHandler =
        sdp.getServiceHandlerRegistry().get(hdfs);
    byte[] hdfsConfigs =
        hdfsServiceHandler.getClientConfigHandler().buildClientConfig(hdfs);
    List<byte[]> newConfigs = new ArrayList<>();
    newConfigs.add(configBytes);
    newConfigs.add(hdfsConfigs);
    // The Sentry config zip and the HDFS client config zip are merged into one buffer, Sentry's
    // first.
    configBytes = ZipUtil.mergeZipBuffers(newConfigs);
    return configBytes;
  }
}
