/*
 * Builds the Sentry policy export process for migration. It looks up which of Kafka and Hive
 * depend on the role's service and lists those types in the export configuration. The output file
 * name, migration objects and dry-run flag are passed into that configuration. Kerberos
 * environment variables are added without changing the configuration bytes, and the role stays
 * RUNNING afterwards.
 */
package com.wellerix.cmf.service.sentry;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.XMLConfigFileGenerator;
import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The work for exporting Sentry policies of the dependent Kafka and Hive services.
 */
public class SentryMigrationCloudExportCmdWork extends AbstractSentryCloudExportCmdWork {

  private static final String PROCESS_NAME = "sentry-migration-export";
  /**
   * ImmutableMap keeps insertion order, so target services are always listed with KAFKA before
   * HIVE.
   */
  private static final ImmutableMap<String, String> SUPPORTED_TARGET_SERVICES =
      ImmutableMap.of("KAFKA", "KAFKA",
          "HIVE", "HIVE");

  protected SentryMigrationCloudExportCmdWork(@JsonProperty("roleId") Long roleId, @JsonProperty("outputFileName")
      String outputFileName, @JsonProperty("migrationObjects") String migrationObjects,
      @JsonProperty("dryRun") boolean dryRun, @JsonProperty("processName") String processName) {
    super(roleId, outputFileName, migrationObjects, dryRun, processName);
  }

  @Override
  protected byte[] checkAndSetKerberos(ServiceDataProvider sdp, CmfEntityManager em, DbRole role, Map<String, String> env,
      byte[] configBytes, SentryServerRoleHandler roleHandler) {
    // Add the Kerberos environment variables.
    HadoopCommonHelpers.addKerberosEnvironments(roleHandler, role, env);
    return configBytes;
  }

  @Override
  protected XMLConfigFileGenerator getAuthzConfigFileGenerator(CmdWorkCtx ctx, DbRole role, String outputFileName, String migrationObjects,
                                                               boolean dryRun) {
    CmfEntityManager em = ctx.getCmfEM();
    ServiceDataProvider sdp = ctx.getServiceDataProvider();
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    DbService service = role.getService();

    List<String> targetServices = new ArrayList<> ();
    // Example: with dependent Kafka and Hive services the list is ["KAFKA", "HIVE"]; with only
    // Hive it is ["HIVE"]; with neither it stays empty.
    for (String serviceType : SUPPORTED_TARGET_SERVICES.keySet()) {
      List<DbService> dependents =
        DependencyUtils.getDependentServicesOfType(em, shr, service, serviceType, true, true);
      if (!dependents.isEmpty()) {
        targetServices.add(SUPPORTED_TARGET_SERVICES.get(serviceType));
      }
    }
    // The list is joined with commas, so the examples give "KAFKA,HIVE", "HIVE" or an empty
    // string.
    return AuthorizationMigrationConfigurationGenerator.forExport(StringUtils.join(
        targetServices, ","),
        role, outputFileName, migrationObjects, dryRun, true);
  }

  @Override
  public String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of("message.command.service.sentry.upgrade.export.desc");
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    // The role is left running after the export.
    return RoleState.RUNNING;
  }

}
