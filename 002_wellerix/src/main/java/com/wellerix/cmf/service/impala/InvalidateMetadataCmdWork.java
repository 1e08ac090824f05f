/*
 * Builds and runs an Impala shell job that invalidates metadata for the tables listed in the Hive
 * export summary held in the command context. The newCmdWork factory picks one active impalad role
 * to run it. When a Service Monitor role reports GOOD health, the pick is the first impalad with
 * no unhealthy test results; otherwise any active impalad is used. At run time, doWork stops early
 * if the export data check fails. Otherwise the base shell work runs the script from
 * getQueryString, which re-reads the same summary, and its result is kept for getResultFile.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.datacollection.BulkHealthRequest;
import com.wellerix.cmf.command.datacollection.BulkHealthRequestException;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hive.HiveCmdWork;
import com.wellerix.cmf.service.hive.HiveReplicationCommand;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthSubject;
import com.wellerix.cmon.firehose.nozzle.AvroHealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManagerFactory;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Invalidates metadata based on Hive data collected in export summary object.
 */
public class InvalidateMetadataCmdWork extends AbstractImpalaShellCmdWork {

  private static final String SUMMARY_TABLES = "tables";
  private static final String QUERY_INVALIDATE_METADATA = "invalidate metadata";
  private static final String REFRESH_FUNCTIONS = "refresh functions";
  private static final String I18N_PREFIX =
      "message.command.service.impala.invalidateMetadata.";

  /**
   * Message keys for this work; each key is I18N_PREFIX plus a suffix, and argc is the number of
   * message arguments it expects.
   */
  public static enum I18nKeys implements I18nKey {

    HELP("help", 0);

    private String key;
    private int argc;

    private I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return I18N_PREFIX + key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  protected InvalidateMetadataCmdWork(
      @JsonProperty("processNameSuffix") String processNameSuffix,
      @JsonProperty("roleId") Long roleId,
      @JsonProperty("description") MessageWithArgs description) {
    super(processNameSuffix, roleId, description);
  }

  @Override
  public WorkOutput doWork(CmdWorkCtx ctx) {
    // A non-null result from checkExportData is returned as is, so the shell never runs on an
    // export it rejects.
    Map exportSummary = HiveReplicationCommand.getExportSummary(ctx);
    WorkOutput out = HiveReplicationCommand.checkExportData(exportSummary);
    if (out != null) {
      return out;
    }
    // Storing the result here is what makes getResultFile non-null; before doWork runs, or after
    // an early return, it stays null.
    output = super.doWork(ctx);
    return output;
  }

  private WorkOutput output;

  public File getResultFile() {
    // Only reports whether the shell work ran; the file returned is the shared empty-file
    // constant, not output written by Impala.
    return  output == null ? null : HiveCmdWork._EMPTY_FILE;
  }

  /**
   * Constructs query string to connect to Impala Shell and collect the results.
   */

  @Override
  protected String getQueryString(CmdWorkCtx ctx) {
    // The role id is fixed when the work is built, so a role deleted since then fails this check
    // instead of giving an empty script.
    DbRole role = ctx.getCmfEM().findRole(getRoleId());
    Preconditions.checkNotNull(role);
    DbService impalaSvc = role.getService();
    Preconditions.checkNotNull(impalaSvc);
    Map exportSummary = HiveReplicationCommand.getExportSummary(ctx);
    // The summary's "tables" entry maps a database name to its table names; an absent or empty map
    // yields an empty script.
    Map<String, List<String>> tables = (Map<String, List<String>>) exportSummary.get(SUMMARY_TABLES);
    if (MapUtils.isEmpty(tables)) {
      return "";
    } else {
      StringBuilder input = new StringBuilder();
      // Example: {"sales": ["orders", "items"]} on a version at least CDH5_12_0 gives "invalidate
      // metadata `sales`.`orders`;", "invalidate metadata `sales`.`items`;", then "refresh
      // functions `sales`;", each ending in a newline.
      for (Map.Entry<String, List<String>> entry: tables.entrySet()) {
        String dbName = quoteIdentifier(entry.getKey());
        List<String> tableNames = entry.getValue();
        for (String tableName: tableNames) {
          input.append(QUERY_INVALIDATE_METADATA+" "+dbName+"."+quoteIdentifier(tableName)+";")
              .append("\n");
        }
        // The refresh-functions line is added once per database, even when its table list is
        // empty, and only on service versions at or after CDH5_12_0.
        if (impalaSvc.getServiceVersion().atLeast(CdhReleases.CDH5_12_0))  {
          input.append(REFRESH_FUNCTIONS+" "+dbName+";").append("\n");
        }
      }
      return input.toString();
    }
  }

  /**
   * Wraps a name in backticks; a name that holds a backtick is rejected, since it could end the
   * quoting early, and a null name fails fast.
   */
  private static String quoteIdentifier(String name) {
    Preconditions.checkNotNull(name);
    Preconditions.checkArgument(name.indexOf('`') < 0,
        "Invalid identifier: %s", name);
    return "`" + name + "`";
  }

  public static InvalidateMetadataCmdWork invalidateMetadata(
      DbService impalaSvc, CmfEntityManager cmfEM, ServiceHandlerRegistry shr,
      EntityManagerFactory emf) {
    return newCmdWork(impalaSvc, cmfEM, shr, emf);
  }

  /**
   * Looks only at the first MGMT service found; true as soon as any of its SERVICEMONITOR roles
   * reports GOOD health, false when there is no such service or role.
   */
  private static boolean isServiceMonitorAvailable(CmfEntityManager cmfEM, ServiceHandlerRegistry shr) {
    List<DbService> mgmtServices = cmfEM.findServicesByType("MGMT");
    DbService mgmtService = Iterables.getFirst(mgmtServices, null);
    if (mgmtService == null) {
      return false;
    }
    for (DbRole role : mgmtService.getRolesWithType(MgmtServiceHandler.RoleNames.SERVICEMONITOR.name())) {
      ServiceHandler handler = shr.get(role.getService());
      Enums.ScmHealth rHealth = handler.getRoleHandler(role.getRoleType()).getHealth(role);
      if (rHealth == Enums.ScmHealth.GOOD) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first role, in list order, whose report holds no unhealthy test result; null when
   * none qualifies, when no reports come back, or when the request fails.
   */
  private static DbRole getHealthyImpaladRole(List<DbRole> activeImpaladRoles, ServiceHandlerRegistry shr,
      EntityManagerFactory emf) {
    Preconditions.checkArgument(!activeImpaladRoles.isEmpty(), "No active impalad roles found");
    BulkHealthRequest bulkHealthRequest = BulkHealthRequest.fromEntities(shr, Iterables.concat(activeImpaladRoles));
    MgmtServiceLocator mgmtServiceLocator = new MgmtServiceLocator(emf, shr);

    try {
      List<AvroHealthSubject> subjects = bulkHealthRequest.getServiceAndRoleSubjects();
      List<AvroHealthReport> reports = bulkHealthRequest.makeServiceAndRoleRequest(mgmtServiceLocator);
      if (!subjects.isEmpty() && reports.isEmpty()) {
        LOG.error("Failed to get impalad role health reports from the Service Monitor.");
        return null;
      }
      Preconditions.checkArgument(subjects.size() == reports.size(), "Didn't get health report for all the subjects");
      int index = 0;
      for (AvroHealthReport report : reports) {
        // Reports are paired with roles by position, so this relies on reports arriving in the
        // same order as activeImpaladRoles.
        DbRole impaladRole =  activeImpaladRoles.get(index);
        boolean roleHealthy = true;
        for (AvroHealthTestResult testResult : report.getTestResults()) {
          HealthTestResult.Summary summary = HealthTestResult.Summary.fromInt(testResult.getSummary());
          if (summary.isUnhealthy()) {
            roleHealthy = false;
            break;
          }
        }
        if (roleHealthy) {
          return impaladRole;
        }
        index++;
      }
    } catch (BulkHealthRequestException e) {
      LOG.error("Unable to retrieve health report for impalad roles.", e);
      return null;
    }
    return null;
  }

  private static InvalidateMetadataCmdWork newCmdWork(
    DbService impalaSvc, CmfEntityManager cmfEM, ServiceHandlerRegistry shr,
    EntityManagerFactory emf) {
    // The suffix takes the first dash-separated group of a random UUID, e.g.
    // "invalidateMetadata-1b4e28ba", so concurrent runs get distinct process names.
    String processNameSuffix =
        "invalidateMetadata-" + StringUtils
            .substringBefore(UUID.randomUUID().toString(), "-");
    MessageWithArgs description =
        MessageWithArgs.of(InvalidateMetadataCmdWork.I18nKeys.HELP.getKey());

    // choose an active role to run the INVALIDATE METADATA command, we will
    // invalidate metadata for all tables, so we only need to run on one impala role.
    List<DbRole> activeImpaladRoles =
        CommandHelpers.getAllActiveRolesFromService(impalaSvc, ImpalaServiceHandler.RoleNames.IMPALAD);
    // Null here and below means no work can be built; callers must treat a null return as no
    // command to run.
    if (activeImpaladRoles.isEmpty()) {
      return null;
    }

    DbRole impaladRole = null;
    // Check if Service Monitor is available.
    if (isServiceMonitorAvailable(cmfEM, shr)) {
      // Service Monitor is available get a healthy/good health impalad role from the list.
      impaladRole = getHealthyImpaladRole(activeImpaladRoles, shr, emf);
    } else {
      // Service Monitor isn't available, choose any active role.
      impaladRole = CommandHelpers.getActiveRoleFromService(impalaSvc,
          ImpalaServiceHandler.RoleNames.IMPALAD);
    }
    if (impaladRole != null) {
      return new InvalidateMetadataCmdWork(processNameSuffix, impaladRole.getId(), description);
    }
    return null;
  }

}
