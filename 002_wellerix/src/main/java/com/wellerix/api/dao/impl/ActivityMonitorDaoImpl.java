/*
 * Serves activity-monitoring reads by translating API requests into calls on the
 * activity-monitoring nozzle obtained from MgmtServiceLocator, then turning the Avro replies into
 * API models through ApiModelFactory. FIQL query strings are parsed by makeFiltersFromQuery into
 * nozzle Filter objects keyed by metric ids, and the static converters validate activity types and
 * statuses along the way. Listing, lookup by id, children, similar activities and MapReduce usage
 * each make one nozzle call. An IOException from that call is rethrown wrapped in a
 * RuntimeException, while bad input surfaces as IllegalArgumentException or
 * NoSuchElementException.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiTimeAggregation;
import com.wellerix.api.ApiUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.ActivityMonitorDao;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.fiql.FIQLParser;
import com.wellerix.api.fiql.FIQLParserException;
import com.wellerix.api.fiql.SearchComparator;
import com.wellerix.api.fiql.SearchConstraint;
import com.wellerix.api.fiql.SearchTree;
import com.wellerix.api.model.ApiActivity;
import com.wellerix.api.model.ApiActivityStatus;
import com.wellerix.api.model.ApiActivityType;
import com.wellerix.api.model.ApiMrUsageReport;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.firehose.MetricSelector;
import com.wellerix.cmon.firehose.nozzle.AvroContextSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageRequest;
import com.wellerix.cmon.firehose.nozzle.AvroMRUsageSummarization;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.NozzleIPC;
import com.wellerix.cmon.firehose.nozzle.Sort;
import com.wellerix.cmon.firehose.nozzle.TimeAggregation;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityMonitorDaoImpl implements ActivityMonitorDao {
  private static final Logger LOG = LoggerFactory.getLogger(ActivityMonitorDaoImpl.class);

  private final ApiModelFactory modelFactory;

  private final MgmtServiceLocator mgmtServiceLocator;

  /**
   * queryActivities passes this null as the sort argument; getChildren passes a literal null in
   * the same position.
   */
  private final Sort QUERY_SORT = null;
  /**
   * Debug flag handed to every nozzle call in this class; it is always false.
   */
  private final boolean QUERY_DEBUG = false;

  /**
   * Builds its own MgmtServiceLocator from the provider's entity manager factory and service
   * handler registry, so every nozzle lookup in this class goes through that locator.
   */
  public ActivityMonitorDaoImpl(DAOFactory daoFactory, ServiceDataProvider sdp) {
    this.mgmtServiceLocator = new MgmtServiceLocator(sdp.getEntityManagerFactory(), sdp.getServiceHandlerRegistry());
    this.modelFactory = new ApiModelFactory(daoFactory, sdp);
  }

  /**
   * Constructor for unit test ONLY
   */
  @VisibleForTesting
  public ActivityMonitorDaoImpl(DAOFactory daoFactory, MgmtServiceLocator locator) {
    // The injected locator lets tests supply the nozzles; the model factory receives a null
    // ServiceDataProvider here.
    this.mgmtServiceLocator = locator;
    this.modelFactory = new ApiModelFactory(daoFactory, null);
  }

  /**
   * Normalize and convert a string to an ActivityStatus value.
   *
   * @param value status name.
   * @return the corresponding status value.
   * @throws IllegalArgumentException
   */
  private static ActivityStatus toActivityStatus(String value)
      throws IllegalArgumentException {
    // The input is upper-cased before lookup, so "failed" and "Failed" both map to
    // ActivityStatus.FAILED; a null value throws NullPointerException at this call.
    ApiActivityStatus apiAS = ApiActivityStatus.fromString(value.toUpperCase());
    switch (apiAS) {
    case SUBMITTED:
      return ActivityStatus.SUBMITTED;
    case STARTED:
      return ActivityStatus.STARTED;
    case SUSPENDED:
      return ActivityStatus.SUSPENDED;
    case FAILED:
      return ActivityStatus.FAILED;
    case KILLED:
      return ActivityStatus.KILLED;
    case SUCCEEDED:
      return ActivityStatus.SUCCEEDED;
    }
    // Reached only if fromString yields an ApiActivityStatus constant that has no case above.
    throw new IllegalArgumentException(
        String.format("'%s' is not a valid activity status", value));
  }

  /**
   * Normalize and convert a string to an ActivityType value.
   *
   * @param value type name.
   * @return the corresponding type value.
   * @throws IllegalArgumentException
   */
  private static MetricSchema.ActivityType toActivityType(String value)
      throws IllegalArgumentException {
    // Same normalization as toActivityStatus: "hive" becomes "HIVE" and maps to
    // MetricSchema.ActivityType.HIVE.
    ApiActivityType apiType = ApiActivityType.fromString(value.toUpperCase());
    switch (apiType) {
    case HIVE:
      return MetricSchema.ActivityType.HIVE;
    case MR:
      return MetricSchema.ActivityType.MR;
    case OOZIE:
      return MetricSchema.ActivityType.OOZIE;
    case PIG:
      return MetricSchema.ActivityType.PIG;
    case STREAMING:
      return MetricSchema.ActivityType.STREAMING;
    }
    // Reached only for an ApiActivityType constant without a matching case.
    throw new IllegalArgumentException(
        String.format("'%s' is not a valid activity type", value));
  }

  @Override
  public List<ApiActivity> queryActivities(String clusterName,
                                           String serviceName, int maxResults,
                                           int resultOffset, String query,
                                           DataView dataView) {
    try {
      // Parsing happens first, so a malformed query fails with IllegalArgumentException before any
      // nozzle is contacted, and the catch below does not wrap that exception.
      List<Filter> filters = makeFiltersFromQuery(query);
      NozzleIPCWrapper nozzle = mgmtServiceLocator.getNozzleIPCWrapper(NozzleType.ACTIVITY_MONITORING);
      // resultOffset and maxResults are forwarded unchanged for paging, and serviceName scopes the
      // query; clusterName is not passed on.
      AvroContextSummarization avro =
        nozzle.getActivities(filters, QUERY_SORT, resultOffset, maxResults,
                    serviceName, QUERY_DEBUG);
      return modelFactory.newActivityList(avro, dataView);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  /**
   * Make a Filter
   */
  private Filter makeFilter(MetricEnum me, SearchComparator cmp, String val) {
    Filter filter = new Filter();
    // The filter names its metric by the numeric unique id rather than the enum, which is why the
    // debug log in makeFiltersFromQuery maps ids back through the schema.
    filter.setAttribute(me.getUniqueMetricId());
    filter.setCompareType(cmp.toCompareType());
    filter.setValue(val);
    return filter;
  }

  /**
   * Convert FIQL query string to the list of Filter objects
   * @param fiqlQuery  Query string in FIQL format
   * @return  List of Filter objects
   */
  private List<Filter> makeFiltersFromQuery(String fiqlQuery) {
    List<Filter> filters = Lists.newArrayList();

    final SearchTree tree;
    try {
      tree = new FIQLParser().parse(fiqlQuery);
    } catch (FIQLParserException e) {
      throw new IllegalArgumentException("Invalid activity query syntax: '" + fiqlQuery + "'. "
          + e.getMessage());
    }

    // Each constraint of the parsed tree becomes exactly one Filter, in order; property names
    // match case-insensitively, and the first unmatched name aborts the whole conversion with
    // IllegalArgumentException.
    for (SearchConstraint sc : tree.getConstraints()) {
      String prop = sc.getProperty();
      SearchComparator cmp = sc.getComparator();
      String value = sc.getValue();

      if ("id".equalsIgnoreCase(prop)) {
        filters.add(makeFilter(MetricEnum.ID, cmp, value));
        continue;
      }
      if ("name".equalsIgnoreCase(prop)) {
        filters.add(makeFilter(MetricEnum.ACTIVITY_NAME, cmp, value));
        continue;
      }
      if ("type".equalsIgnoreCase(prop)) {
        // Type and status values are validated and normalized to the schema's enum names before
        // filtering; for example, type==pig yields an ACTIVITY_TYPE filter whose value is
        // MetricSchema.ActivityType.PIG.toString().
        final MetricSchema.ActivityType type = toActivityType(value);
        filters.add(makeFilter(MetricEnum.ACTIVITY_TYPE, cmp, type.toString()));
        continue;
      }
      if ("status".equalsIgnoreCase(prop)) {
        final ActivityStatus status = toActivityStatus(value);
        filters.add(makeFilter(MetricEnum.ACTIVITY_STATUS, cmp, status.toString()));
        continue;
      }
      if ("parent".equalsIgnoreCase(prop)) {
        filters.add(makeFilter(MetricEnum.PARENT_ID, cmp, value));
        continue;
      }
      if ("startTime".equalsIgnoreCase(prop)) {
        // Times are parsed by ApiUtils and sent as epoch milliseconds in decimal text, so the
        // filter value is the millisecond count, not the caller's original date string.
        Instant when = ApiUtils.newInstantFromString(value);
        filters.add(makeFilter(MetricEnum.START_TIME, cmp,
                               String.valueOf(when.getMillis())));
        continue;
      }
      if ("finishTime".equalsIgnoreCase(prop)) {
        Instant when = ApiUtils.newInstantFromString(value);
        filters.add(makeFilter(MetricEnum.FINISH_TIME, cmp,
                               String.valueOf(when.getMillis())));
        continue;
      }
      // The prefix test is case-insensitive. For "Metrics.Foo" the eight-character prefix is cut
      // off and "foo" is looked up in the current schema, while the error message keeps the
      // caller's spelling "Foo".
      if (prop.toLowerCase().startsWith("metrics.")) {
        final String metricName = prop.substring("metrics.".length());
        MetricInfo metric =
          MetricSchema.getCurrentSchema().getMetricInfoByName(
              metricName.toLowerCase());
        if (metric == null) {
          throw new IllegalArgumentException(
              "Unrecognized metric name: '" + metricName + "'.");
        }
        // For schema metrics the comparison value is passed through unconverted.
        filters.add(makeFilter(metric.getMetricEnum(), cmp, value));
        continue;
      }
      if ("user".equalsIgnoreCase(prop)) {
        filters.add(makeFilter(MetricEnum.USER, cmp, value));
        continue;
      }
      if ("group".equalsIgnoreCase(prop)) {
        filters.add(makeFilter(MetricEnum.GROUP, cmp, value));
        continue;
      }
      if ("inputDir".equalsIgnoreCase(prop)) {
        filters.add(makeFilter(MetricEnum.INPUT_DIR, cmp, value));
        continue;
      }
      if ("outputDir".equalsIgnoreCase(prop)) {
        filters.add(makeFilter(MetricEnum.OUTPUT_DIR, cmp, value));
        continue;
      }
      if ("mapper".equalsIgnoreCase(prop)) {
        filters.add(makeFilter(MetricEnum.MAPPER, cmp, value));
        continue;
      }
      if ("combiner".equalsIgnoreCase(prop)) {
        filters.add(makeFilter(MetricEnum.COMBINER, cmp, value));
        continue;
      }
      if ("reducer".equalsIgnoreCase(prop)) {
        filters.add(makeFilter(MetricEnum.REDUCER, cmp, value));
        continue;
      }
      if ("queueName".equalsIgnoreCase(prop)) {
        filters.add(makeFilter(MetricEnum.QUEUE_NAME, cmp, value));
        continue;
      }
      if ("schedulerPriority".equalsIgnoreCase(prop)) {
        filters.add(makeFilter(MetricEnum.PRIORITY, cmp, value));
        continue;
      }
      throw new IllegalArgumentException("Unknown search property '" + prop + "'.");
    }

    // Built only when debug logging is on, since it resolves every filter's attribute id back
    // through the current schema to print readable metric names.
    if (LOG.isDebugEnabled()) {
      StringBuilder sb = new StringBuilder("Activity query conversion:");
      // Guards the append so a null query adds no query text to the message.
      if (fiqlQuery != null) {
        sb.append(" [query] ").append(fiqlQuery);
      }
      for (Filter f : filters) {
        MetricEnum m =
          MetricSchema.getCurrentSchema().getMetricInfo(f.getAttribute()).getMetricEnum();
        sb.append("\n\t- ").append(m).
           append(" ").append(f.getCompareType()).
           append(" '").append(f.getValue()).append("'");
      }
      LOG.debug(sb.toString());
    }

    return filters;
  }

  @Override
  public ApiActivity getActivity(String clusterName, String serviceName,
                                 String activityId, DataView dataView) {
    // The lookup by id may return several activities; the first one is returned.
    try {
      NozzleIPC nozzle = mgmtServiceLocator.getNozzleIPC(NozzleType.ACTIVITY_MONITORING);
      AvroContextSummarization avroRes =
              nozzle.getActivityById(activityId, QUERY_DEBUG);
      // An empty list is the only sign of an unknown id, and it becomes a NoSuchElementException
      // rather than a null return.
      List<ApiActivity> activities = modelFactory.newActivityList(avroRes, dataView);
      if (activities.size() == 0) {
        throw new NoSuchElementException(String.format("Activity '%s' does not exist", activityId));
      }
      return activities.get(0);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  @Override
  public List<ApiActivity> getChildren(String clusterName,
                                       String serviceName,
                                       String activityId,
                                       int maxResults,
                                       int resultOffset,
                                       DataView dataView) {
    try {
      // Children are found by filtering on the parent id; Arrays.asList gives a fixed-size
      // single-element list, which suffices because nothing is added to it later.
      List<Filter> filters = Arrays.asList(
          NozzleIPCWrapper.makeParentFilter(activityId));
      // No sort is requested here, and paging works as in queryActivities.
      AvroContextSummarization activitySummarization =
        mgmtServiceLocator.
          getNozzleIPCWrapper(NozzleType.ACTIVITY_MONITORING).
            getActivities(filters, null, resultOffset, maxResults,
                serviceName, QUERY_DEBUG);
      return modelFactory.newActivityList(activitySummarization, dataView);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  @Override
  public List<ApiActivity> getSimilarActivities(String clusterName,
                                                String serviceName,
                                                String activityId,
                                                DataView dataView) {
    try {
      // The similar-activity lookup is capped at ten results and takes no paging parameters.
      int NUM_SIMILAR_EVENTS_TO_RETURN = 10;
      AvroContextSummarization activitySummarization =
        mgmtServiceLocator.
          getNozzleIPC(NozzleType.ACTIVITY_MONITORING).
            getSimilarActivities(activityId, NUM_SIMILAR_EVENTS_TO_RETURN, QUERY_DEBUG);
      return modelFactory.newActivityList(activitySummarization, dataView);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  @Override
  public ApiMrUsageReport getMrUsageReport(String clusterName,
                                           String serviceName,
                                           Date from,
                                           Date to,
                                           ApiTimeAggregation aggregation) {
    try {
      // The request groups usage by the USER metric's unique id.
      final int userMetric = MetricEnum.USER.getUniqueMetricId();

      final AvroMRUsageRequest request = new AvroMRUsageRequest();
      request.setGroupByMetric(new MetricSelector(userMetric).toAvro());
      request.setTimeAggregation(toAvroTimeAggregation(aggregation));
      // Both bounds are sent as epoch milliseconds; a null from or to throws NullPointerException
      // before the nozzle is called.
      request.setStartTime(from.getTime());
      request.setEndTime(to.getTime());
      request.setMrServiceName(serviceName);

      final AvroMRUsageSummarization response =
          mgmtServiceLocator.getNozzleIPC(NozzleType.ACTIVITY_MONITORING).getMRUsageSummary(request, QUERY_DEBUG);

      return modelFactory.newMrUsageReport(response);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }


  /**
   * Maps the API aggregation enum to the Avro one case by case, for example DAILY to
   * TimeAggregation.DAILY. A null argument throws NullPointerException at the switch, and the
   * final throw is reached only for a constant with no case.
   */
  private TimeAggregation toAvroTimeAggregation(ApiTimeAggregation agg) {
    switch(agg) {
      case HOURLY:
        return TimeAggregation.HOURLY;
      case DAILY:
        return TimeAggregation.DAILY;
      case WEEKLY:
        return TimeAggregation.WEEKLY;
    }

    throw new IllegalArgumentException(
        String.format("'%s' is not a valid time aggregation value",
                      agg)
    );
  }
}
