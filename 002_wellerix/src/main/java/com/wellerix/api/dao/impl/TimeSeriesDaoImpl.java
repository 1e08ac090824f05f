package com.wellerix.api.dao.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.TimeSeriesDao;
import com.wellerix.api.model.ApiMetricSchema;
import com.wellerix.api.model.ApiMetricSchemaList;
import com.wellerix.api.model.ApiTimeSeriesEntityAttribute;
import com.wellerix.api.model.ApiTimeSeriesEntityAttributeList;
import com.wellerix.api.model.ApiTimeSeriesEntityType;
import com.wellerix.api.model.ApiTimeSeriesEntityTypeList;
import com.wellerix.api.model.ApiTimeSeriesResponseList;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesError;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesWarning;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.tsquery.TimeSeriesQueryService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation for {@link com.wellerix.api.dao.TimeSeriesDao}
 *
 * This is a very thin layer over the TimeSeriesQueryService and objects defined in the
 * firehose module.
 */
public class TimeSeriesDaoImpl implements TimeSeriesDao {

  protected static final Logger LOG = LoggerFactory.getLogger(TimeSeriesDaoImpl.class);

  // The query service performs the queries.
  @VisibleForTesting
  TimeSeriesQueryService queryService;

  private final MgmtServiceLocator mgmtServiceLocator;

  /**
   * The user manager is required in the case of queries taking place while acting on
   * behalf of a user. In that case we need to know whether that user is an admin or not
   * and we need their username.
   */
  private final CurrentUserManager currentUserManager;

  // The model factory has methods for making model objects.
  private final ApiModelFactory modelFactory;

  public TimeSeriesDaoImpl(DAOFactory daoFactory, ServiceDataProvider sdp) {
    Preconditions.checkNotNull(daoFactory);
    Preconditions.checkNotNull(sdp);
    this.mgmtServiceLocator = new MgmtServiceLocator(sdp.getEntityManagerFactory(),
        sdp.getServiceHandlerRegistry());
    this.queryService =
        new TimeSeriesQueryService(mgmtServiceLocator,
                                   sdp.getFirehoseRequestService().getExecutorService(),
                                   sdp.getScmParamTrackerStore());
    this.currentUserManager = sdp.getCurrentUserManager();
    this.modelFactory = new ApiModelFactory(daoFactory, sdp);
  }

  @Override
  public ApiTimeSeriesResponseList queryTimeSeries(String query, long fromMillis,
      long toMillis, LDBTimeSeriesRollup rollup, boolean mustUseDesiredRollup) {
    Preconditions.checkNotNull(query);

    try {
      TimeSeriesQueryResponse response =
          queryService.queryTimeSeries(query, fromMillis, toMillis, false, false, rollup,
              mustUseDesiredRollup, currentUserManager.getUsername(),
              currentUserManager.hasAuthority("ROLE_ADMIN"));
      return modelFactory.newTimeSeriesResponseList(response, this);
    } catch (RuntimeException e) {
      throw e;  // unchecked exceptions are rethrown unchanged
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Get the translated message from a TimeSeriesError object.
   * @param error the TimeSeriesError object to get the message for.
   * @param tsquery the tsquery used in the query that generated this error.
   * @return the translated message from the TimeSeriesError object.
   */
  public String getMessage(TimeSeriesError error, String tsquery) {
    return TimeSeriesQueryService.convertErrorToTranslatedMessage(error, tsquery);
  }

  /**
   * Get the translated message from a TimeSeriesWarning object.
   * @param warning the TimeSeriesWarning object to get the message for.
   * @param tsquery the tsquery used in the query that generated this warning.
   * @return the translated message from the TimeSeriesWarning object.
   */
  public String getMessage(TimeSeriesWarning warning, String tsquery) {
    return TimeSeriesQueryService.convertWarningToTranslatedMessage(warning, tsquery);
  }

  @Override
  public ApiMetricSchemaList getMetricSchema() {
    Collection<MetricInfo> metrics = MetricSchema.getCurrentSchema().getAllMetricInfo();
    List<ApiMetricSchema> schemas = Lists.newArrayList();
    for (MetricInfo metric : metrics) {
      schemas.add(ApiModelFactory.newMetricSchema(metric));
    }
    return new ApiMetricSchemaList(schemas);
  }

  /**
   * Get all TimeSeriesEntityTypes and convert the fields to an ApiEntityType list.
   */
  @Override
  public ApiTimeSeriesEntityTypeList getMetricEntityTypes() {
    Iterable<TimeSeriesEntityType> allTypes = TimeSeriesEntityType.getAllTypes();
    List<ApiTimeSeriesEntityType> apiTypes = Lists.newArrayList();
    for (TimeSeriesEntityType type : allTypes) {
      ApiTimeSeriesEntityType apiType = ApiModelFactory.newMetricEntityType(type);
      apiTypes.add(apiType);
    }
    ApiTimeSeriesEntityTypeList result = new ApiTimeSeriesEntityTypeList(apiTypes);
    return result;
  }

  /**
   * Get all non-hidden TimeSeriesEntityAttributes and convert the fields to
   * ApiEntityAttributes.
   */
  @Override
  public ApiTimeSeriesEntityAttributeList getMetricEntityAttributes() {
    Iterable<TimeSeriesAttribute> allAttrs = TimeSeriesAttribute.getAllAttributes();
    List<ApiTimeSeriesEntityAttribute> apiMetricAttrs = Lists.newArrayList();
    for (TimeSeriesAttribute attr : allAttrs) {
      if (attr.isHidden()) {
        continue;
      } else {
        ApiTimeSeriesEntityAttribute apiAttr =
            ApiModelFactory.newMetricEntityAttribute(attr);
        apiMetricAttrs.add(apiAttr);
      }
    }
    ApiTimeSeriesEntityAttributeList result =
        new ApiTimeSeriesEntityAttributeList(apiMetricAttrs);
    return result;
  }

}
