/*
 * Declares management of replication schedules within one cluster and service: create, read
 * (optionally with data limits), update, delete, run, history, and command lookups. It also starts
 * other commands that return an ApiCommand: diagnostics collection, copy listing, a security tool,
 * and query-style commands with a query string and a limit or flag. queryResults looks up a result
 * by command id. Schedules are created either through a deprecated three-argument overload or
 * through CreateReplicationSchedulesSpec, a fluent holder that adds a validation flag.
 */
package com.wellerix.api.dao;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiHive3ReplicationArguments;
import com.wellerix.api.model.ApiHive3ReplicationQueryResult;
import com.wellerix.api.model.ApiReplicationCommand;
import com.wellerix.api.model.ApiReplicationCommandList;
import com.wellerix.api.model.ApiReplicationDiagnosticsCollectionArgs;
import com.wellerix.api.model.ApiReplicationSchedule;
import com.wellerix.api.model.ApiReplicationScheduleDataLimits;
import com.wellerix.api.model.ApiReplicationScheduleList;
import com.wellerix.api.model.ApiReplicationState;

import java.util.Map;

/**
 * Interface that defines the CMF replication support supported by this CDH
 * API Server.
 */
public interface ReplicationManagerDao {

  /**
   * The spec overload below carries the same cluster, service and schedules plus
   * validateReplicationSchedule, which this form cannot pass.
   */
  @Deprecated // Use the CreateReplicationSchedulesSpec version instead
  public ApiReplicationScheduleList createSchedules(String clusterName,
      String serviceName, ApiReplicationScheduleList list);

  /**
   * Callers build the spec by chaining, as new
   * CreateReplicationSchedulesSpec().setClusterName(c).setServiceName(s).setSchedules(list).setValidateReplicationSchedule(true).
   * A setter left uncalled keeps the field default: null for the references and false for the
   * flag.
   */
  public ApiReplicationScheduleList createSchedules(
      CreateReplicationSchedulesSpec spec);

  /**
   * Schedules are addressed by a numeric id within the cluster and service, not by name.
   */
  public ApiReplicationSchedule getSchedule(String clusterName,
      String serviceName, long scheduleId, final DataView view);

  public ApiReplicationScheduleList getAllSchedules(String clusterName,
      String serviceName, final DataView view);

  /**
   * Same as the overload above plus an ApiReplicationScheduleDataLimits argument; the shorter form
   * passes no limits object.
   */
  public ApiReplicationScheduleList getAllSchedules(String clusterName,
      String serviceName, final DataView view,
      ApiReplicationScheduleDataLimits dataLimits);

  public ApiReplicationSchedule updateSchedule(String clusterName,
      String serviceName, long scheduleId, ApiReplicationSchedule schedule);

  /**
   * Removes one schedule by id; deleteAllSchedules below clears every schedule of the service and
   * returns them as a list.
   */
  public ApiReplicationSchedule deleteSchedule(String clusterName,
      String serviceName, long scheduleId);

  public ApiReplicationScheduleList deleteAllSchedules(String clusterName,
      String serviceName);

  /**
   * dryRun selects whether the run is a dry run; either way the caller gets an ApiCommand.
   */
  public ApiCommand runSchedule(String clusterName,
      String serviceName, long scheduleId, boolean dryRun);

  /**
   * offset and limit are plain ints that page through one schedule's history, and readMetrics
   * chooses whether metrics are read with it.
   */
  public ApiReplicationCommandList getReplicationHistory(String clusterName,
      String service, long scheduleId, int offset, int limit,
      DataView view, boolean readMetrics);

  /**
   * Fully scoped lookup; the overload below finds the same kind of command from the command id
   * alone.
   */
  public ApiReplicationCommand getReplicationCommand(String clusterName,
      String service, long scheduleId, long commandId, DataView view);

  public ApiReplicationCommand getReplicationCommand(long commandId, DataView view);

  public ApiCommand collectDiagnosticsData(String clusterName,
      String serviceName, long scheduleId,
      ApiReplicationDiagnosticsCollectionArgs arg, DataView view);

  public ApiReplicationState getReplicationState(String clusterName,
      String serviceName, DataView view);

  public ApiCommand runCopyListing(String clusterName,
      String serviceName, String peerName);

  /**
   * Arguments for the tool are passed as a string-to-string map rather than typed fields.
   */
  public ApiCommand runHBaseReplicationSecurityTool(String clusterName,
        String serviceName, Map<String, String> args);

  public ApiCommand runHiveReplicationQuery(String clusterName,
                                            String serviceName,
                                            ApiHive3ReplicationArguments params);

  /**
   * includeCompleted chooses whether completed entries are included in the query.
   */
  public ApiCommand queryHive3ScheduledQueries(String clusterName,
      String serviceName, String query, boolean includeCompleted);

  /**
   * limit is the int bound passed with the query; the metrics query below takes the same shape.
   */
  public ApiCommand queryHive3ScheduledExecutions(String clusterName,
      String serviceName, String query, int limit);

  public ApiCommand queryHive3ReplicationMetrics(String clusterName,
      String serviceName, String query, int limit);

  /**
   * Takes only a command id, with no cluster or service, and returns a typed query result rather
   * than an ApiCommand.
   */
  public ApiHive3ReplicationQueryResult queryResults(long commandId);

  /**
   * Returns a boolean instead of a command; interval is a plain int passed with the query and
   * service name.
   */
  public boolean rescheduleHive3ReplicationMetricsGetter(
      String query, String serviceName, int interval);

  /**
   * A spec object for creating replication schedules on selected clusters
   */
  public class CreateReplicationSchedulesSpec {
    /**
     * The fields are public, so they can be read or set directly as well as through the chaining
     * setters.
     */
    public String clusterName;
    public String serviceName;
    public ApiReplicationScheduleList schedules;
    /** Whether the replication schedule should be validated. **/
    public boolean validateReplicationSchedule;

    /**
     * Each setter returns this so calls chain in any order; the fields hold no checks, so nulls
     * are accepted.
     */
    public CreateReplicationSchedulesSpec setClusterName(String clusterName) {
      this.clusterName = clusterName;
      return this;
    }

    public CreateReplicationSchedulesSpec setServiceName(String serviceName) {
      this.serviceName = serviceName;
      return this;
    }

    public CreateReplicationSchedulesSpec setSchedules(ApiReplicationScheduleList schedules) {
      this.schedules = schedules;
      return this;
    }

    public CreateReplicationSchedulesSpec setValidateReplicationSchedule(boolean validateReplicationSchedule) {
      this.validateReplicationSchedule = validateReplicationSchedule;
      return this;
    }
  }
}
