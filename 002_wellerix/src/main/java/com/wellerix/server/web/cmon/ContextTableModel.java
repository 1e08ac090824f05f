/*
 * Fetches one page of activity-monitoring context summaries from the activity-monitoring nozzle
 * when it is constructed, and holds static column catalogs and named canned queries for the
 * context tables. Static setup runs in textual order: the column maps and default-visible lists,
 * then the two default queries, then the static block that fills the canned-query maps through
 * getEmptyQuery, getQuery, getQuery2 and getFilterParameter. The constructor picks one of three
 * nozzle calls from the parent path and the searchAllJobs flag, and keeps the result with the page
 * descriptor, parent path and service id for the getters. The static column helpers accept only
 * the ACTIVITY and ATTEMPT contexts.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.Paginator;
import com.wellerix.cmon.display.Column;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.firehose.nozzle.CompareType;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.SelectorType;
import com.wellerix.cmon.firehose.nozzle.Sort;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model for activity monitor data.
 */
public class ContextTableModel {

  /**
   * Category name to the activity-table columns in that category; Guava's ImmutableMap keeps
   * insertion order, so categories iterate in the order built here. Several Column constants, such
   * as ID, DURATION and the CPU columns, also appear in the task table.
   */
  @VisibleForTesting
  static final Map<String, List<Column>> activityTableColumns =
      ImmutableMap.<String, List<Column>>builder()
          .put("metadata", Arrays.asList(
              ActivityMetricColumnSet.STATUS, ActivityMetricColumnSet.ACTIVITY_TYPE, ActivityMetricColumnSet.ID,
              ActivityMetricColumnSet.ACTIVITY_NAME, ActivityMetricColumnSet.USER, ActivityMetricColumnSet.PROCESS_USER,
              ActivityMetricColumnSet.GROUP, ActivityMetricColumnSet.MAPPER, ActivityMetricColumnSet.REDUCER,
              ActivityMetricColumnSet.QUEUE_NAME, ActivityMetricColumnSet.INPUT_DIR, ActivityMetricColumnSet.OUTPUT_DIR))
          .put("timing",Arrays.asList(
              ActivityMetricColumnSet.DURATION, ActivityMetricColumnSet.SUBMIT_TIME, ActivityMetricColumnSet.START_TIME,
              ActivityMetricColumnSet.FINISH_TIME))
          .put("progress_and_scheduling", Arrays.asList(
              ActivityMetricColumnSet.MAP_PROGRESS, ActivityMetricColumnSet.REDUCE_PROGRESS,
              ActivityMetricColumnSet.TOTAL_LAUNCHED_MAPS, ActivityMetricColumnSet.NUM_DATA_LOCAL_MAPS,
              ActivityMetricColumnSet.NUM_RACK_LOCAL_MAPS, ActivityMetricColumnSet.NUM_OTHER_LOCALITY_MAPS,
              ActivityMetricColumnSet.NUM_DESIRED_MAPS, ActivityMetricColumnSet.TOTAL_LAUNCHED_REDUCES,
              ActivityMetricColumnSet.NUM_DESIRED_REDUCES, ActivityMetricColumnSet.FAIRSCHEDULER_RUNNING_TASKS,
              ActivityMetricColumnSet.FAIRSCHEDULER_MIN_SHARE, ActivityMetricColumnSet.FAIRSCHEDULER_DEMAND))
          .put("current_resource_usage", Arrays.asList(
              ActivityMetricColumnSet.CPU_USER, ActivityMetricColumnSet.CPU_SYSTEM, ActivityMetricColumnSet.MEM_RSS,
              ActivityMetricColumnSet.MAPS_RUNNING, ActivityMetricColumnSet.REDUCES_RUNNING))
          .put("aggregate_resource_usage_and_counters", Arrays.asList(
              ActivityMetricColumnSet.TOTAL_CPU_USER, ActivityMetricColumnSet.TOTAL_CPU_SYSTEM,
              ActivityMetricColumnSet.SLOTS_MILLIS_MAPS, ActivityMetricColumnSet.SLOTS_MILLIS_REDUCES,
              ActivityMetricColumnSet.DISK_READ, ActivityMetricColumnSet.DISK_WRITE, ActivityMetricColumnSet.HDFS_READ,
              ActivityMetricColumnSet.HDFS_WRITE, ActivityMetricColumnSet.MAP_INPUT_BYTES,
              ActivityMetricColumnSet.MAP_INPUT_RECORDS, ActivityMetricColumnSet.MAP_OUTPUT_BYTES,
              ActivityMetricColumnSet.MAP_OUTPUT_RECORDS, ActivityMetricColumnSet.REDUCE_INPUT_GROUPS,
              ActivityMetricColumnSet.REDUCE_INPUT_RECORDS, ActivityMetricColumnSet.REDUCE_OUTPUT_RECORDS,
              ActivityMetricColumnSet.REDUCE_SHUFFLE_BYTES, ActivityMetricColumnSet.SPILLED_RECORDS,
              ActivityMetricColumnSet.SPLIT_RAW_BYTES)).build();

  /**
   * Category name to the task-attempt-table columns, in build order, with the same shape as the
   * activity map. It reuses shared Column constants such as ID, START_TIME, DURATION and the CPU
   * and I/O counters.
   */
  @VisibleForTesting
  static final Map<String, List<Column>> taskTableColumns =
      ImmutableMap.<String, List<Column>>builder()
          .put("metadata", Arrays.asList(
              ActivityMetricColumnSet.ATTEMPT_STATUS, ActivityMetricColumnSet.TASK_TYPE,
              ActivityMetricColumnSet.ID, ActivityMetricColumnSet.HOST))
          .put("progress", Arrays.asList(
              ActivityMetricColumnSet.PROGRESS, ActivityMetricColumnSet.PHASE, ActivityMetricColumnSet.START_TIME,
              ActivityMetricColumnSet.DURATION,
              ActivityMetricColumnSet.SHUFFLE_FINISH_TIME, ActivityMetricColumnSet.SORT_FINISH_TIME,
              ActivityMetricColumnSet.FINISH_TIME))
          .put("current_usage", Arrays.asList(
              ActivityMetricColumnSet.CPU_USER, ActivityMetricColumnSet.CPU_SYSTEM,
              ActivityMetricColumnSet.MEM_RSS, ActivityMetricColumnSet.MEM_VIRTUAL
          ))
          .put("aggregate_usage_and_metrics", Arrays.asList(
              ActivityMetricColumnSet.TOTAL_CPU_USER, ActivityMetricColumnSet.TOTAL_CPU_SYSTEM,
              ActivityMetricColumnSet.DISK_READ, ActivityMetricColumnSet.DISK_WRITE,
              ActivityMetricColumnSet.HDFS_READ, ActivityMetricColumnSet.HDFS_WRITE,
              ActivityMetricColumnSet.MAP_INPUT_BYTES, ActivityMetricColumnSet.MAP_INPUT_RECORDS,
              ActivityMetricColumnSet.MAP_OUTPUT_RECORDS, ActivityMetricColumnSet.REDUCE_INPUT_GROUPS,
              ActivityMetricColumnSet.REDUCE_INPUT_RECORDS, ActivityMetricColumnSet.REDUCE_OUTPUT_RECORDS,
              ActivityMetricColumnSet.REDUCE_SHUFFLE_BYTES, ActivityMetricColumnSet.SPILLED_RECORDS)).build();
  /**
   * The 15 activity columns shown by default, in display order; getMaximumVisibleColumnCount
   * derives the ACTIVITY limit from this size, 15 + 2 = 17.
   */
  @VisibleForTesting
  static final List<Column> defaultVisibleActivityTableColumns = Arrays.asList(
      ActivityMetricColumnSet.STATUS, ActivityMetricColumnSet.ACTIVITY_TYPE, ActivityMetricColumnSet.ID,
      ActivityMetricColumnSet.ACTIVITY_NAME, ActivityMetricColumnSet.USER, ActivityMetricColumnSet.DURATION,
      ActivityMetricColumnSet.MAP_PROGRESS, ActivityMetricColumnSet.REDUCE_PROGRESS,
      ActivityMetricColumnSet.CPU_USER, ActivityMetricColumnSet.CPU_SYSTEM, ActivityMetricColumnSet.MEM_RSS,
      ActivityMetricColumnSet.TOTAL_CPU_USER, ActivityMetricColumnSet.TOTAL_CPU_SYSTEM,
      ActivityMetricColumnSet.SLOTS_MILLIS_MAPS, ActivityMetricColumnSet.SLOTS_MILLIS_REDUCES);

  /**
   * The 12 attempt columns shown by default, in display order; the ATTEMPT visible-column limit is
   * 12 + 2 = 14.
   */
  @VisibleForTesting
  static final List<Column> defaultVisibleTaskTableColumns = Arrays.asList(
      ActivityMetricColumnSet.ATTEMPT_STATUS, ActivityMetricColumnSet.TASK_TYPE,
      ActivityMetricColumnSet.ID, ActivityMetricColumnSet.HOST,
      ActivityMetricColumnSet.PROGRESS, ActivityMetricColumnSet.PHASE,
      ActivityMetricColumnSet.DURATION,
      ActivityMetricColumnSet.CPU_USER, ActivityMetricColumnSet.CPU_SYSTEM, ActivityMetricColumnSet.MEM_RSS,
      ActivityMetricColumnSet.TOTAL_CPU_USER, ActivityMetricColumnSet.TOTAL_CPU_SYSTEM);

  /**
   * Canned queries keyed by a label string; both maps are LinkedHashMaps, so iteration follows the
   * put order in the static block, with the "all" query first.
   */
  final static Map<String, ContextTableParameters> activityCannedQueries;
  final static Map<String, ContextTableParameters> attemptCannedQueries;

  /*
   * The default query is the empty one - just access the subcontext for a particular parent context (or all
   * root contexts).
   */
  public static final String DEFAULT_ACTIVITY_QUERY_NAME = "label.activities.cannedQuery.all";
  /**
   * Holds only the context enum, with no filters and no sort. It is declared above the static
   * block because static initializers run in textual order; placed below, the block would store
   * null under the default name.
   */
  public static final ContextTableParameters DEFAULT_ACTIVITY_QUERY =
      getEmptyQuery(CMONSchema.MetricContextEnum.ACTIVITY);
  public static final String DEFAULT_ATTEMPT_QUERY_NAME = "label.attempt.cannedQuery.all";
  public static final ContextTableParameters DEFAULT_ATTEMPT_QUERY =
      getEmptyQuery(CMONSchema.MetricContextEnum.ATTEMPT);

  static {
    // Insertion order matters here because it is the order a caller iterating the map sees.
    activityCannedQueries = Maps.newLinkedHashMap();

    // Registers the shared default instance itself, so the map entry and DEFAULT_ACTIVITY_QUERY
    // are the same object.
    activityCannedQueries.put(DEFAULT_ACTIVITY_QUERY_NAME, DEFAULT_ACTIVITY_QUERY);

    // Each activity-type query is one EQ filter on the ACTIVITY_TYPE metric, compared against the
    // enum constant's toString text.
    activityCannedQueries.put("label.activities.cannedQuery.oozie",
        getQueryWithActivityType(CMONSchema.ActivityType.OOZIE));
    activityCannedQueries.put("label.activities.cannedQuery.pig",
        getQueryWithActivityType(CMONSchema.ActivityType.PIG));
    activityCannedQueries.put("label.activities.cannedQuery.hive",
        getQueryWithActivityType(CMONSchema.ActivityType.HIVE));
    activityCannedQueries.put("label.activities.cannedQuery.mr",
        getQueryWithActivityType(CMONSchema.ActivityType.MR));
    // Activities whose DURATION exceeds one hour, with a descending sort; see getLongRunning.
    activityCannedQueries.put("label.activities.cannedQuery.long",
        getLongRunning(CMONSchema.MetricContextEnum.ACTIVITY));
    activityCannedQueries.put("label.activities.cannedQuery.failed",
        getQueryWithActivityStatus(ActivityStatus.FAILED));
    // The "running" label is matched to the STARTED status value, not to a RUNNING constant.
    activityCannedQueries.put("label.activities.cannedQuery.running",
        getQueryWithActivityStatus(ActivityStatus.STARTED));

    attemptCannedQueries = Maps.newLinkedHashMap();

    // Same ordering rule as the activity map: the empty default query first, then the filtered
    // ones.
    attemptCannedQueries.put(DEFAULT_ATTEMPT_QUERY_NAME, DEFAULT_ATTEMPT_QUERY);
    // Carries two filters, status first and task type second, built by getQuery2.
    attemptCannedQueries.put("label.attempt.cannedQuery.runningMaps",
        getQueryWithAttemptStatusAndType(CMONSchema.AttemptStatus.RUNNING, CMONSchema.TaskType.MAP));
    attemptCannedQueries.put("label.attempt.cannedQuery.runningReduces",
        getQueryWithAttemptStatusAndType(CMONSchema.AttemptStatus.RUNNING, CMONSchema.TaskType.REDUCE));
    attemptCannedQueries.put("label.attempt.cannedQuery.maps",
        getQueryWithAttemptType(CMONSchema.TaskType.MAP));
    attemptCannedQueries.put("label.attempt.cannedQuery.reduces",
        getQueryWithAttemptType(CMONSchema.TaskType.REDUCE));
    // Same one-hour duration filter and descending sort as the activity long-running query, but
    // for the ATTEMPT context.
    attemptCannedQueries.put("label.attempt.cannedQuery.long",
        getLongRunning(CMONSchema.MetricContextEnum.ATTEMPT));
    attemptCannedQueries.put("label.attempt.cannedQuery.failed",
        getQueryWithAttemptStatus(CMONSchema.AttemptStatus.FAILED));
    attemptCannedQueries.put("label.attempt.cannedQuery.running",
        getQueryWithAttemptStatus(CMONSchema.AttemptStatus.RUNNING));
  }

  /**
   * Returns a new parameters object on each call with only the context enum set, so each canned
   * query except the shared defaults owns its own instance.
   */
  static private ContextTableParameters getEmptyQuery(CMONSchema.MetricContextEnum contextEnum) {
    ContextTableParameters result = new ContextTableParameters();
    result.setContextEnum(contextEnum);

    return result;
  }

  static private ContextTableParameters getQueryWithActivityStatus(ActivityStatus status) {
    // The filter value is the status's toString text; a null status fails in toString before
    // String.valueOf is reached.
    return getQuery(CMONSchema.MetricContextEnum.ACTIVITY, MetricEnum.ACTIVITY_STATUS.getUniqueMetricId(),
        CompareType.EQ, String.valueOf(status.toString()));
  }

  static private ContextTableParameters getQueryWithActivityType(CMONSchema.ActivityType type) {
    return getQuery(CMONSchema.MetricContextEnum.ACTIVITY, MetricEnum.ACTIVITY_TYPE.getUniqueMetricId(),
        CompareType.EQ, String.valueOf(type.toString()));
  }

  static private ContextTableParameters getLongRunning(CMONSchema.MetricContextEnum contextEnum) {
    // One hour in milliseconds, 3,600,000, which becomes the filter value "3600000".
    long MS_IN_AN_HOUR = TimeUnit.HOURS.toMillis(1);

    // Uses GT, so a duration of exactly 3,600,000 ms does not match.
    ContextTableParameters result = getQuery(contextEnum,
        MetricEnum.DURATION.getUniqueMetricId(),
        CompareType.GT, String.valueOf(MS_IN_AN_HOUR));

    // Only the long-running queries set a sort; every other canned query leaves the sort unset.
    result.setSort("sorting_desc");
    return result;
  }

  /**
   * One EQ filter on the ATTEMPT_STATUS metric against the status's toString text.
   */
  static private ContextTableParameters getQueryWithAttemptStatus(CMONSchema.AttemptStatus status) {
    return getQuery(CMONSchema.MetricContextEnum.ATTEMPT, MetricEnum.ATTEMPT_STATUS.getUniqueMetricId(),
        CompareType.EQ, String.valueOf(status.toString()));
  }

  /**
   * One EQ filter on the TASK_TYPE metric, for the MAP or REDUCE canned queries.
   */
  static private ContextTableParameters getQueryWithAttemptType(CMONSchema.TaskType type) {
    return getQuery(CMONSchema.MetricContextEnum.ATTEMPT, MetricEnum.TASK_TYPE.getUniqueMetricId(),
        CompareType.EQ, String.valueOf(type.toString()));
  }

  /**
   * For example RUNNING with MAP yields filters [ATTEMPT_STATUS EQ "RUNNING" text, TASK_TYPE EQ
   * "MAP" text], in that order.
   */
  static private ContextTableParameters getQueryWithAttemptStatusAndType(CMONSchema.AttemptStatus status,
      CMONSchema.TaskType taskType) {

    return getQuery2(CMONSchema.MetricContextEnum.ATTEMPT,
        MetricEnum.ATTEMPT_STATUS.getUniqueMetricId(), CompareType.EQ, String.valueOf(status.toString()),
        MetricEnum.TASK_TYPE.getUniqueMetricId(), CompareType.EQ, String.valueOf(taskType.toString()));
  }

  /**
   * Starts from getEmptyQuery and attaches a new list holding exactly one filter.
   */
  static private ContextTableParameters getQuery(CMONSchema.MetricContextEnum contextEnum,
      int metricId, CompareType compareType, String value) {
    ContextTableParameters result = getEmptyQuery(contextEnum);

    List<FilterParameters> filters = Lists.newLinkedList();
    filters.add(getFilterParameter(metricId, compareType, value));
    result.setFilters(filters);

    return result;
  }

  /**
   * Same as getQuery but with two filters, added to the list in argument order.
   */
  static private ContextTableParameters getQuery2(CMONSchema.MetricContextEnum contextEnum,
      int metricId1, CompareType compareType1, String value1,
      int metricId2, CompareType compareType2, String value2) {

    ContextTableParameters result = getEmptyQuery(contextEnum);

    List<FilterParameters> filters = Lists.newLinkedList();
    filters.add(getFilterParameter(metricId1, compareType1, value1));
    filters.add(getFilterParameter(metricId2, compareType2, value2));
    result.setFilters(filters);

    return result;
  }

  /**
   * Builds one filter that selects the metric by id with SelectorType.NONE and compares it to the
   * value string with the given compare type.
   */
  static private FilterParameters getFilterParameter(int metricId, CompareType compareType, String value) {
    FilterParameters filter = new FilterParameters();
    filter.setCompareType(compareType);
    filter.setMetricSelectorParameters(new MetricSelectorParameters(metricId, SelectorType.NONE));
    filter.setValue(value);
    return filter;
  }

  /**
   * Used only to log the query trace after the nozzle call when tracing is on.
   */
  public static final Logger LOG = LoggerFactory.getLogger(ContextTableModel.class);

  /**
   * Set exactly once, in the constructor, from the nozzle call that the branch below chooses.
   */
  NozzleIPCWrapper.DisplayContextSummarization rootReports;
  final String parentPath;
  final long serviceId;
  final Paginator.PageDescriptor pageDescriptor;

  /**
   * Create a model for a context report.
   *
   * @param mgmtServiceLocator the locator for the MgmtService
   * @param parent the parent context; if <code>null</code>, use the roots
   * @param pagination controls the subset of hits to return
   * @param sort specifies the sort order; see {@link Sort}
   * @param filters the filters used to subset the data; may be <code>null</code>
   * @param searchAllJobs only valid if parent is null; return all jobs, some of which may be nested child jobs.
   * @param serviceName Whose service is this for
   * @param serviceId Service ID
   * @throws IOException
   * @throws MgmtServiceLocatorException
   */
  public ContextTableModel(MgmtServiceLocator mgmtServiceLocator,
      String parent, Paginator.PageDescriptor pagination,
      Sort sort, List<Filter> filters, Boolean searchAllJobs, String serviceName,
      long serviceId)
      throws IOException, MgmtServiceLocatorException {

    // These three values are stored as given, before the nozzle call, and are not used in choosing
    // it except for the parent check.
    this.pageDescriptor = pagination;
    this.parentPath = parent;
    this.serviceId = serviceId;

    // A null parent selects a root-level query; otherwise the children of the parent's last path
    // segment are fetched.
    if (parent == null) {
      // A null searchAllJobs counts as false, so getActivities runs only for an explicit TRUE; the
      // flag is ignored when a parent is given.
      if (searchAllJobs != null && searchAllJobs) {
        this.rootReports =
            mgmtServiceLocator.getNozzleIPCWrapper(NozzleType.ACTIVITY_MONITORING).getActivities(
                filters, sort, pagination.getStartIndex(), pagination.getPageSize(), serviceName);
      } else {
        // The default root case, which calls getRootActivities with the same filters, sort, page
        // bounds and service name.
        this.rootReports =
            mgmtServiceLocator.getNozzleIPCWrapper(NozzleType.ACTIVITY_MONITORING).getRootActivities(
                filters, sort, pagination.getStartIndex(), pagination.getPageSize(), serviceName);
      }
    } else {
      // Only the last segment of the parent path is passed on; for example "a/b/c" yields "c", and
      // "a/b/" yields "b" because String.split drops trailing empty strings.
      String[] path = parent.split("/");
      this.rootReports =
          mgmtServiceLocator.getNozzleIPCWrapper(NozzleType.ACTIVITY_MONITORING)
          .getChildContexts(path[path.length - 1], filters, sort, pagination.getStartIndex(), pagination.getPageSize(), serviceName);
    }
    // Tracing is checked after the nozzle call, so the logged trace covers the request just made.
    if (NozzleIPCWrapper.getQueryTracingEnabled()) {
      LOG.info(NozzleIPCWrapper.TRACE_COLLECTOR.toPrettyString());
    }
  }

  /**
   * Returns all table columns for the specific context, grouped by category.
   * @param contextEnum the context to return the columns for.
   * @return map of category name to columns
   */
  public static Map<String, List<Column>> getAllColumns(CMONSchema.MetricContextEnum contextEnum) {
    // Wraps the Guava map in an unmodifiable view; any context other than ACTIVITY or ATTEMPT
    // throws UnsupportedOperationException.
    if (contextEnum == CMONSchema.MetricContextEnum.ACTIVITY) {
      return Collections.unmodifiableMap(activityTableColumns);
    } else if (contextEnum == CMONSchema.MetricContextEnum.ATTEMPT) {
      return Collections.unmodifiableMap(taskTableColumns);
    } else {
      throw new UnsupportedOperationException("The contextEnum " + contextEnum.toString() + " is not supported.");
    }
  }

  /**
   * Returns table columns that should be visible in the UI for the specific context by default
   * @param contextEnum the context to return the columns for.
   * @return list of columns
   */
  public static List<Column> getDefaultVisibleTableColumns(CMONSchema.MetricContextEnum contextEnum) {
    // Returns an unmodifiable view of the matching default list; other contexts throw, as in
    // getAllColumns.
    if (contextEnum == CMONSchema.MetricContextEnum.ACTIVITY) {
      return Collections.unmodifiableList(defaultVisibleActivityTableColumns);
    } else if (contextEnum == CMONSchema.MetricContextEnum.ATTEMPT) {
      return Collections.unmodifiableList(defaultVisibleTaskTableColumns);
    } else {
      throw new UnsupportedOperationException("The contextEnum " + contextEnum.toString() + " is not supported.");
    }
  }

  /**
   * Returns the names of columns that should be visible in the UI for the specific context by default
   * @param contextEnum the context to return the columns for.
   * @return list of names
   */
  public static List<String> getDefaultVisibleTableColumnNames(CMONSchema.MetricContextEnum contextEnum) {
    // Column names come out in the same order as the default-visible list; an unsupported context
    // throws through getDefaultVisibleTableColumns.
    List<String> result = Lists.newLinkedList();

    List<Column> defaultVisibleColumns = getDefaultVisibleTableColumns(contextEnum);

    for (Column column : defaultVisibleColumns) {
      result.add(column.getColumnName());
    }

    return result;
  }
  
  /**
   * Returns the maximum number of visible columns allowed for a context table.
   * For Activities and Tasks the limit is the default number of columns plus 2.
   * @param contextEnum the context to return the limit for.
   * @return The maximum number of visible columns.
   */
  public static int getMaximumVisibleColumnCount(CMONSchema.MetricContextEnum contextEnum) {
    // Returns 17 for ACTIVITY and 14 for ATTEMPT; unlike the other column helpers, any other
    // context gets a fixed 10 instead of an exception.
    if (contextEnum == CMONSchema.MetricContextEnum.ACTIVITY) {
      return defaultVisibleActivityTableColumns.size() + 2;
    } else if (contextEnum == CMONSchema.MetricContextEnum.ATTEMPT) {
      return defaultVisibleTaskTableColumns.size() + 2;
    } else {
      return 10;
    }
  }

  /**
   * Returns the page of results: root activities if the parent was null, otherwise the parent's children.
   *
   * @return the page of context results
   */
  public NozzleIPCWrapper.DisplayContextSummarization getRootReports() {
    // Holds the root page or the child page, depending on which branch the constructor took.
    return rootReports;
  }

  /**
   * The parent path exactly as passed in, with all segments, or null when the model lists roots.
   */
  public String getParentPath() {
    return parentPath;
  }

  public Paginator.PageDescriptor getPageDescriptor() {
    return pageDescriptor;
  }

  public long getServiceId() {
    return serviceId;
  }
}
