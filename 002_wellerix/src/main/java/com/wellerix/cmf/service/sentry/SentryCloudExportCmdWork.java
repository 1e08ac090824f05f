/*
 * Runs a Sentry authorization export as a one-off process. The abstract base class drives the
 * process, and this subclass supplies three parts: the role to run as, how the Kerberos keytab
 * joins the configuration, and the generator for the authorization XML. The process runs as a Hive
 * metastore role from a Hive service that depends on the Sentry service. The static factory fixes
 * the migration objects from the replication arguments, together with a process name that carries
 * a random suffix.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.CommandUtils;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hive.HiveCmdWork;
import com.wellerix.cmf.service.hive.HiveReplicationCmdArgs;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.enterprise.config.ZipUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work that runs a Sentry cloud-style authorization export.
 */
public class SentryCloudExportCmdWork extends AbstractSentryCloudExportCmdWork implements HiveCmdWork {

  private static final Logger LOG = LoggerFactory.getLogger(SentryCloudExportCmdWork.class);

  private static final String PROCESS_NAME = "sentry-cloud-export";

  /**
   * Jackson rebuilds the work through this constructor, and tests call it directly. All values are
   * passed on to the base class.
   */
  @VisibleForTesting
  SentryCloudExportCmdWork(@JsonProperty("roleId") Long roleId,
                           @JsonProperty("outputFileName") String outputFileName,
                           @JsonProperty("migrationObjects") String migrationObjects,
                           @JsonProperty("dryRun") boolean dryRun,
                           @JsonProperty("processName") String processName) {
    super(roleId, outputFileName, migrationObjects, dryRun, processName);
  }

  @Override
  protected DbRole getRunAsRole(CmdWorkCtx ctx, DbRole role) {
    // Run the export as the HMS role of the dependent Hive service.
    ServiceDataProvider sdp = ctx.getServiceDataProvider();

    // Looks for HIVEMETASTORE roles in HIVE services that depend on the Sentry role's service. If
    // there are several, findAny may return any one of them. If there are none, the precondition
    // stops the work.
    Optional<DbRole> hms = DependencyUtils.getDependentRolesOfType(
        ctx.getCmfEM(), sdp.getServiceHandlerRegistry(), role.getService(), "HIVE",
        HiveServiceHandler.RoleNames.HIVEMETASTORE.toString(), true).stream().findAny();
    Preconditions.checkState(hms.isPresent(), "Unable to find HIVEMETASTORE role");

    return hms.get();
  }

  @Override
  protected byte[] checkAndSetKerberos(ServiceDataProvider sdp, CmfEntityManager em,
                                       DbRole role, Map<String, String> env,
                                       byte[] configBytes, SentryServerRoleHandler roleHandler) {
    // The keytab configuration is built for the run-as role's service and role type, and the
    // environment map is passed in as well. The existing configuration zip and the keytab zip are
    // then merged into one buffer, with the configuration listed first. The base class's role
    // handler argument is not read.
    byte[] keytabBytes = CommandUtils.configForKerberos(sdp, em, role.getService(), role.getRoleType(), env);
    List<byte[]> configs = Lists.newArrayList();
    configs.add(configBytes);
    configs.add(keytabBytes);
    byte[] newConfigBytes = ZipUtil.mergeZipBuffers(configs);
    return newConfigBytes;
  }

  @Override
  protected XMLConfigFileGenerator getAuthzConfigFileGenerator(CmdWorkCtx ctx, DbRole role,
                                                               String outputFileName, String migrationObjects,
                                                               boolean dryRun) {
    // The export generator is keyed to the "HIVE" type and the run-as role, with the final flag
    // set to false.
    return AuthorizationMigrationConfigurationGenerator.forExport("HIVE", role,
        outputFileName, migrationObjects, dryRun, false);
  }

  public String getOutputFileName() {
    return outputFileName;
  }

  public String getMigrationObjects() {
    return migrationObjects;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.sentry.cloud.export.name");
  }

  @Override
  public String getProcessName() {
    return processName;
  }

  @Override
  protected RoleState getRoleStateDuringProcess() {
    return null;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    return null;
  }

  /**
   * Builds the export work for the given Sentry server role. The migration objects come from
   * generateMigrationObjects with true, while the Ranger import factory passes false.
   */
  public static SentryCloudExportCmdWork of(DbRole sentryServer, String outputFileName, HiveReplicationCmdArgs args) {
    String migrationObjects = AuthorizationMigrationConfigurationGenerator.generateMigrationObjects(args, true);
    // The process name is the first UUID group appended to the base name. For example, a UUID
    // starting "9b01c4d2-" gives "sentry-cloud-export-9b01c4d2", so separate runs get distinct
    // names.
    String processName = PROCESS_NAME + "-" + StringUtils.substringBefore(UUID.randomUUID().toString(), "-");
    return new SentryCloudExportCmdWork(sentryServer.getId(), outputFileName, migrationObjects, args.dryRun, processName);
  }

  @Override
  public File getResultFile() {
    return _EMPTY_FILE;
  }

  @Override
  public Type getHiveWorkType() {
    return Type.EXPORT_SENTRY;
  }
}
