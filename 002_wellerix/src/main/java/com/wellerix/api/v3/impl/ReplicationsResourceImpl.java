/*
 * Manages replication schedules for one service in one cluster and forwards each call to a
 * replication manager obtained from daoFactory. Before create and update reach the manager, each
 * schedule passes two checks. Direct cloud Hive replication settings must be complete, and every
 * Hive table filter must hold a database and a table pattern that compile as regular expressions
 * and contain none of the disallowed characters. A failed check throws IllegalArgumentException,
 * while read, delete and run calls go straight through.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHiveTable;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.api.v3.ReplicationsResource;
import com.google.common.base.Preconditions;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.security.RolesAllowed;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ReplicationsResourceImpl implements ReplicationsResource {
  // Characters that are disallowed in regexes: line breaks and quotes.
  private static final Pattern ILLEGAL_CHARS = Pattern.compile("[\\n\"']");
  protected final DAOFactory daoFactory;
  protected final String clusterName;
  protected final String serviceName;

  public ReplicationsResourceImpl(DAOFactory daoFactory, String clusterName, String serviceName) {
    this.daoFactory = daoFactory;
    this.clusterName = clusterName;
    this.serviceName = serviceName;
  }

  // Returns whether a regex compiles and contains no illegal characters.
  private boolean isRegexValid(String input) {
   // Compiling comes first, so a syntax error such as "[abc" is caught as PatternSyntaxException.
   // A pattern like "sales_.*" passes both steps, while "a'b" compiles but is rejected by the
   // character check.
   try {
     Pattern.compile(input);
     if (ILLEGAL_CHARS.matcher(input).find()) {
        return false;
     }
     return true;
   } catch (PatternSyntaxException pse) {
     return false;
   }
  }

  private void checkHiveRegexes(ApiReplicationSchedule sch) {
    // With no Hive arguments, or with a null or empty filter list, there is nothing to validate.
    if (sch.getHiveArguments() == null || CollectionUtils.isEmpty(sch.getHiveArguments().getTableFilters())) {
      return;
    }

    for (ApiHiveTable table : sch.getHiveArguments().getTableFilters()) {
      // The null checks must precede isRegexValid, because Pattern.compile throws
      // NullPointerException on null instead of PatternSyntaxException.
      Preconditions.checkArgument(table.getDatabase() != null, "Database pattern required.");
      Preconditions.checkArgument(isRegexValid(table.getDatabase()),
          "Invalid regular expression for database (%s). "
          + "Check for disallowed characters, such as line breaks or quotes.",
          table.getDatabase());

      Preconditions.checkArgument(table.getTableName() != null, "Table name pattern required.");
      Preconditions.checkArgument(isRegexValid(table.getTableName()),
          "Invalid regular expression for table (%s). "
          + "Check for disallowed characters, such as line breaks or quotes.",
          table.getTableName());
    }
  }

  private void validateDirectHiveReplication(ApiReplicationSchedule sch) {
    // The remaining checks apply only when a destination cloud account is set. A schedule without
    // Hive HDFS arguments, or with an empty account, is accepted as is.
    if (sch.getHiveArguments() == null || sch.getHiveArguments().getHdfsArguments() == null
        || StringUtils.isEmpty(sch.getHiveArguments().getHdfsArguments().getDestinationCloudAccount())) {
      return;
    }
    // Once a cloud account is present, the destination path must be non-empty and replicateData
    // must be true.
    Preconditions.checkArgument(!
        StringUtils.isEmpty(sch.getHiveArguments().getHdfsArguments().getDestinationPath()),
        "Cloud Destination Path cannot be empty.");
    Preconditions.checkArgument(sch.getHiveArguments().getReplicateData(),
        "Replication HDFS Files is required for Direct Hive Cloud Replication.");
  }

  @Override
  @RolesAllowed({"AUTH_BDR_ADMIN"})
  public ApiReplicationScheduleList createSchedules(ApiReplicationScheduleList schedules) {
    // Every schedule is validated before the manager is called, so one bad schedule rejects the
    // whole list and none of it reaches createSchedules.
    for (ApiReplicationSchedule sch : schedules) {
      validateDirectHiveReplication(sch);
      checkHiveRegexes(sch);
    }
    return daoFactory.newReplicationManager()
        .createSchedules(clusterName, serviceName, schedules);
  }

  @Override
  public ApiReplicationScheduleList readSchedules(DataView view) {
    return daoFactory.newReplicationManager()
        .getAllSchedules(clusterName, serviceName, view);
  }

  @Override
  public ApiReplicationSchedule readSchedule(long scheduleId, DataView view) {
    return daoFactory.newReplicationManager()
        .getSchedule(clusterName, serviceName, scheduleId, view);
  }

  @Override
  @RolesAllowed({"AUTH_BDR_ADMIN"})
  public ApiReplicationSchedule updateSchedule(long scheduleId, ApiReplicationSchedule schedule) {
    // A body without an ID is accepted; otherwise the two IDs must match. Path ID 5 with body ID 7
    // is rejected, while path ID 5 with body ID 5 passes.
    Preconditions.checkArgument(schedule.getId() == null ||  scheduleId == schedule.getId(),
        "Inconsistent IDs provided in arguments.");
    validateDirectHiveReplication(schedule);
    checkHiveRegexes(schedule);
    return daoFactory.newReplicationManager()
        .updateSchedule(clusterName, serviceName, scheduleId, schedule);
  }

  @Override
  @RolesAllowed({"AUTH_BDR_ADMIN"})
  public ApiReplicationSchedule deleteSchedule(long scheduleId) {
    return daoFactory.newReplicationManager()
        .deleteSchedule(clusterName, serviceName, scheduleId);
  }

  @Override
  @RolesAllowed({"AUTH_BDR_ADMIN"})
  public ApiReplicationScheduleList deleteAllSchedules() {
    return daoFactory.newReplicationManager()
        .deleteAllSchedules(clusterName, serviceName);
  }

  @Override
  @RolesAllowed({"AUTH_BDR_ADMIN"})
  public ApiCommand runSchedule(long scheduleId, boolean dryRun) {
    return daoFactory.newReplicationManager()
        .runSchedule(clusterName, serviceName, scheduleId, dryRun);
  }
}
