/*
 * Produces HDFS disk-usage reports for a named cluster service by asking the Headlamp client for
 * historical usage and converting the answer into an ApiHdfsUsageReport. getHdfsUsageReport checks
 * that the service is HDFS, picks a nameservice if none was given, builds the request through
 * makeHdfsUsageRequest and toHistogramTimeUnit, and wraps any failure of the remote call or
 * conversion in a RuntimeException. The constructor builds its own MgmtServiceLocator and
 * ApiModelFactory from the ServiceDataProvider.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.ApiTimeAggregation;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.HeadlampDao;
import com.wellerix.api.model.ApiHdfsUsageReport;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.headlamp.api.DiskUsageType;
import com.wellerix.headlamp.api.HistogramTimeUnit;
import com.wellerix.headlamp.api.HistoricalDiskUsageRequest;
import com.wellerix.headlamp.api.HistoricalDiskUsageResult;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.Date;
import java.util.Set;

/**
 * DAO manager for Headlamp commands
 */
public class HeadlampDaoImpl extends ManagerDaoBase implements HeadlampDao {

  private final MgmtServiceLocator mgmtServiceLocator;
  private final ApiModelFactory modelFactory;

  /**
   * Both collaborators are built once here from sdp and kept for the life of this object.
   */
  @VisibleForTesting
  public HeadlampDaoImpl(DAOFactory daoFactory, ServiceDataProvider sdp) {
    super(daoFactory);
    this.mgmtServiceLocator = new MgmtServiceLocator(sdp.getEntityManagerFactory(), sdp.getServiceHandlerRegistry());
    this.modelFactory = new ApiModelFactory(daoFactory, sdp);
  }

  @VisibleForTesting
  public MgmtServiceLocator getMgmtServiceLocator() {
    return mgmtServiceLocator;
  }

  /**
   * Asks the HDFS connector for its nameservices and returns one only when exactly one exists; a
   * null set, an empty one or several give null, which is then put into the request as it is.
   */
  private String deduceNameService(DbService hdfs) {
    DfsConnector connector = serviceHandlerRegistry.createServiceConnector(DfsConnector.TYPE, hdfs);
    Set<String> nameservices = connector.getNameservices();

    if ((nameservices != null) && (nameservices.size() == 1)) {
      return Iterables.getOnlyElement(nameservices);
    }

    return null;
  }

  @Override
  @TxReadOnly
  public ApiHdfsUsageReport getHdfsUsageReport(String clusterName, String serviceName, String nameService,
          Date from, Date to, ApiTimeAggregation aggregation) {
    DbService hdfs = findService(clusterName, serviceName);
    // The service type must equal the literal "HDFS" exactly, case included.
    Preconditions.checkArgument(hdfs.getServiceType().equals("HDFS"), "The '%s' service is not an HDFS service.", serviceName);
    if (nameService == null) {
      nameService = deduceNameService(hdfs);
    }
    HistoricalDiskUsageRequest request = makeHdfsUsageRequest(hdfs, nameService, from, to, aggregation);
    try {
      // Any exception from the Headlamp call or from the conversion is rethrown as a
      // RuntimeException with the original as its cause.
      HistoricalDiskUsageResult diskUsage = getMgmtServiceLocator().getHeadlampClient().getHistoricalDiskUsage2(request);
      return modelFactory.newHdfsUsageReport(diskUsage);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private HistoricalDiskUsageRequest makeHdfsUsageRequest(DbService hdfs, String nameService, Date from, Date to, ApiTimeAggregation aggregation) {
    HistoricalDiskUsageRequest request = new HistoricalDiskUsageRequest();
    // Dates become whole seconds by integer division, dropping milliseconds; e.g. 1500 ms gives 1.
    request.setStartDate(from.getTime() / 1000);
    request.setEndDate(to.getTime() / 1000);
    request.setTimeUnit(toHistogramTimeUnit(aggregation));
    // Usage type is fixed to USER for every request built here.
    request.setUsageType(DiskUsageType.USER);
    request.setHdfsName(hdfs.getName());
    request.setNameservice(nameService);
    return request;
  }

  private HistogramTimeUnit toHistogramTimeUnit(ApiTimeAggregation agg) {
    // Only HOURLY, DAILY and WEEKLY map to a Headlamp unit; any other aggregation is rejected with
    // an IllegalArgumentException that names the value.
    switch (agg) {
      case HOURLY:
        return HistogramTimeUnit.HOURS;
      case DAILY:
        return HistogramTimeUnit.DAYS;
      case WEEKLY:
        return HistogramTimeUnit.WEEKS;
      default:
        throw new IllegalArgumentException(String.format("'%s' is not a valid time aggregation value", agg));
    }
  }

}
