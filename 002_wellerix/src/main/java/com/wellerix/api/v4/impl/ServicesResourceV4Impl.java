/*
 * Serves version 4 of the per-cluster services API by extending the version 3 resource and sending
 * each request to a DAO or command manager obtained from the shared DAO factory. Several command
 * methods first fetch the service and use Preconditions to check its type before issuing the
 * command, so a mismatch fails with IllegalArgumentException and no command is issued.
 * Sub-resource getters build new resource objects scoped to the cluster and service. The two usage
 * reports parse the 'to' time first, then derive 'from' from it through getFromDate, which
 * defaults to a 24-hour window. The HDFS listing and file-info endpoints accept only absolute
 * paths.
 */
package com.wellerix.api.v4.impl;

import com.wellerix.api.ApiTimeAggregation;
import com.wellerix.api.ApiUtils;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ServiceManagerDao;
import com.wellerix.api.internal.ApiHdfsFile;
import com.wellerix.api.internal.Internal;
import com.wellerix.api.internal.KerberosCredentials;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiDisableJtHaArguments;
import com.wellerix.api.model.ApiEnableJtHaArguments;
import com.wellerix.api.model.ApiHdfsUsageReport;
import com.wellerix.api.model.ApiMrUsageReport;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v3.impl.ServicesResourceV3Impl;
import com.wellerix.api.v4.ImpalaQueriesResource;
import com.wellerix.api.v4.RoleCommandsResourceV4;
import com.wellerix.api.v4.RolesResourceV4;
import com.wellerix.api.v4.ServicesResourceV4;
import com.wellerix.cmf.BelongsTo;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CommandPurpose;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Implementation of the ServicesResouce.
 */
public class ServicesResourceV4Impl extends ServicesResourceV3Impl implements
    ServicesResourceV4 {
  /** Default time period for reports. */
  private static final Duration DEFAULT_REPORT_WINDOW = Duration.standardHours(24);

  /**
   * Passes null for both the DAO factory and the cluster name to the superclass.
   */
  protected ServicesResourceV4Impl() {
    super(null, null);
  }

  /**
   * The cluster name is passed to the DAO and command calls and to the sub-resources built here;
   * the Impala queries resource is the exception and receives only the factory.
   */
  public ServicesResourceV4Impl(DAOFactory daoFactory, String clusterName) {
    super(daoFactory, clusterName);
  }

  @RolesAllowed({"AUTH_SERVICE_CONFIG"})
  public ApiCommand hiveCreateMetastoreDatabaseCommand(String serviceName) {
    // Assert service type
    ServiceManagerDao smDao = daoFactory.newServiceManager();
    // The FULL view is fetched only to read the type; comparing against the constant
    // ("HIVE".equals) means a null type fails the check instead of throwing NullPointerException.
    ApiService service = smDao.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument("HIVE".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());

    // Runs only after the type check passes; null and an empty list are passed for the remaining
    // command parameters.
    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
        serviceName, CommandPurpose.HIVE_CREATE_METASTORE_DB, null, Collections.<String>emptyList());
  }

  public ApiCommand hiveUpdateMetastoreNamenodesCommand(String serviceName) {
    // Assert service type
    ServiceManagerDao smDao = daoFactory.newServiceManager();
    ApiService service = smDao.getService(clusterName, serviceName, DataView.FULL);
    // Same HIVE guard as the metastore creation command, so a non-Hive service is rejected before
    // any command is issued.
    Preconditions.checkArgument("HIVE".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());

    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
        serviceName, CommandPurpose.HIVE_UPDATELOCATION, null, Collections.<String>emptyList());
  }

  @RolesAllowed({"AUTH_SERVICE_CONFIG"})
  public ApiCommand createHiveUserDirCommand(String serviceName) {
    // No service type check is made here, so the command manager receives whatever service name
    // was given.
    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
        serviceName, CommandPurpose.HIVE_CREATE_USERDIR, null, Collections.<String>emptyList());
  }

  @GET
  @Path("/{serviceName}/kerberosCredentials")
  @Internal
  public KerberosCredentials getKerberosCredentials(
      @PathParam("serviceName") String serviceName) {
    // Marked @Internal and returns the credentials object produced by the service manager for this
    // cluster and service.
    return daoFactory.newServiceManager().getKerberosCredentials(clusterName, serviceName);
  }

  @RolesAllowed({"AUTH_SERVICE_CONFIG"})
  public ApiCommand createSqoopUserDirCommand(String serviceName) {
    return daoFactory.newCommandManager().issueServiceCommand(clusterName,
        serviceName, CommandPurpose.SQOOP_CREATE_USER_DIR, null, Collections.<String>emptyList());
  }

  @RolesAllowed({"AUTH_SERVICE_CONFIG"})
  public ApiCommand initSolrCommand(String serviceName) {
    return daoFactory.newCommandManager().issueServiceCommand(clusterName, serviceName,
        CommandPurpose.SOLR_INIT, null, Collections.<String>emptyList());
  }

  @RolesAllowed({"AUTH_SERVICE_CONFIG"})
  public ApiCommand createSolrHdfsHomeDirCommand(String serviceName) {
    return daoFactory.newCommandManager().issueServiceCommand(clusterName, serviceName,
        CommandPurpose.SOLR_CREATE_HDFS_HOME_DIR, null, Collections.<String>emptyList());
  }

  @Override
  public RolesResourceV4 getRolesResource(String serviceName) {
    // A new roles sub-resource is built on each call, scoped to this cluster and the given
    // service.
    return new RolesResourceV4Impl(daoFactory, clusterName, serviceName);
  }

  public ApiCommand enableJtHaCommand(String serviceName, ApiEnableJtHaArguments args) {
    // Assert service type.
    ServiceManagerDao smDao = daoFactory.newServiceManager();
    ApiService service = smDao.getService(clusterName, serviceName, DataView.FULL);
    // The type check runs before the argument checks, so a wrong service type is reported even
    // when the arguments are also missing.
    Preconditions.checkArgument("MAPREDUCE".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());

    // Check required params.
    Preconditions.checkArgument(args != null, "No arguments provided.");
    // The null check on args must come first: it throws before getNewJtHostId would be called on a
    // null reference.
    Preconditions.checkArgument(args.getNewJtHostId() != null,
        "HostId for new JobTracker is required.");

    return daoFactory.newCommandManager().issueEnableJtHaCommand(clusterName,
        serviceName, args);
  }


  public ApiCommand disableJtHaCommand(String serviceName,
      ApiDisableJtHaArguments args) {
    // Assert service type.
    ServiceManagerDao smDao = daoFactory.newServiceManager();
    ApiService service = smDao.getService(clusterName, serviceName, DataView.FULL);
    Preconditions.checkArgument("MAPREDUCE".equals(service.getType()),
        "This command is not applicable to service type: " + service.getType());

    // Check required params.
    Preconditions.checkArgument(args != null, "No arguments provided.");
    // Same order as enable: args is confirmed non-null before getActiveName is read.
    Preconditions.checkArgument(args.getActiveName() != null,
        "Name of the JobTracker to retain is required.");

    return daoFactory.newCommandManager().issueDisableJtHaCommand(clusterName,
        serviceName, args);
  }

  public ImpalaQueriesResource getImpalaQueriesResource(String serviceName) {
    // The service name is not used; the Impala queries resource is built from the DAO factory
    // alone.
    return new ImpalaQueriesResourceImpl(daoFactory);
  }

  @Override
  @BelongsTo(ProductState.Feature.BDR)
  public ReplicationsResourceV4Impl getReplicationsResource(String serviceName) {
    return new ReplicationsResourceV4Impl(daoFactory, clusterName, serviceName);
  }

  @Override
  public RoleCommandsResourceV4 getRoleCommandsResource(String serviceName) {
    // Like the other sub-resources, a fresh instance is created per call for this cluster and
    // service.
    return new RoleCommandsResourceImplV4(daoFactory, clusterName, serviceName);
  }

  @BelongsTo(ProductState.Feature.OPERATIONAL_REPORTS)
  @RolesAllowed({"ROLE_ADMIN"})
  public ApiHdfsUsageReport getHdfsUsageReport(String hdfsServiceName,
      String nameService, String from, String to, ApiTimeAggregation aggregation) {
    ServiceManagerDao smDao = daoFactory.newServiceManager();
    ApiService service = smDao.getService(clusterName, hdfsServiceName, DataView.FULL);
    // The message template fills %s with the requested service name.
    Preconditions.checkArgument("HDFS".equals(service.getType()),
        "The '%s' service is not an HDFS service.", hdfsServiceName);

    // Get the time period requested for the report.
    Date toDate = ApiUtils.newDateFromString(to);
    // The 'to' date must be parsed first because the default 'from' is computed backwards from it.
    Date fromDate = getFromDate(from, toDate);

    // HDFS usage comes from the headlamp manager, with the optional name service passed through
    // unchanged.
    return daoFactory.newHeadlampManager().getHdfsUsageReport(clusterName,
        hdfsServiceName, nameService, fromDate, toDate, aggregation);
  }

  @BelongsTo(ProductState.Feature.OPERATIONAL_REPORTS)
  @RolesAllowed({"ROLE_ADMIN"})
  public ApiMrUsageReport getMrUsageReport(String mrServiceName, String from,
      String to, ApiTimeAggregation aggregation) {
    ServiceManagerDao smDao = daoFactory.newServiceManager();
    ApiService service = smDao.getService(clusterName, mrServiceName, DataView.FULL);
    Preconditions.checkArgument("MAPREDUCE".equals(service.getType()),
        "The '%s' service is not a MapReduce service.", mrServiceName);

    // Get the time period requested for the report.
    Date toDate = ApiUtils.newDateFromString(to);
    Date fromDate = getFromDate(from, toDate);

    // MapReduce usage comes from the activity monitor DAO, unlike the HDFS report.
    return daoFactory.newActivityMonitorDao().getMrUsageReport(clusterName,
        mrServiceName, fromDate, toDate, aggregation);
  }

  @GET
  @Path("/{serviceName}/listHdfsDir")
  public List<ApiHdfsFile> listHdfsDir(
      @PathParam("serviceName") String serviceName,
      @QueryParam("path") String path,
      @QueryParam("offset") @DefaultValue("0") long offset,
      @QueryParam("limit") @DefaultValue("100") int limit) {
    // Permit only absolute paths
    Preconditions.checkArgument(!Strings.isNullOrEmpty(path) && path.charAt(0) == '/');
    // Offset and limit arrive with defaults of 0 and 100 from the query annotations and are passed
    // on unchanged.
    return daoFactory.newServiceManager().listHdfsFiles(clusterName, serviceName,
        path, offset, limit);
  }

  @GET
  @Path("/{serviceName}/fileInfo")
  public ApiHdfsFile getHdfsFileInfo(
      @PathParam("serviceName") String serviceName,
      @QueryParam("path") String path) {
    // Permit only absolute paths
    Preconditions.checkArgument(!Strings.isNullOrEmpty(path) && path.charAt(0) == '/');
    // Uses the same absolute-path rule as the directory listing: a null, empty or relative path
    // throws before the DAO is called.
    return daoFactory.newServiceManager().getHdfsFileInfo(clusterName, serviceName, path);
  }

  /**
   * Parses the provided time periods, or returns a default one if they're missing.
   */
  private Date getFromDate(String from, Date toDate) {
    // A missing 'from' selects the default window; for example, a 'to' of 100,000,000 ms gives a
    // 'from' of 13,600,000 ms, which is 86,400,000 ms (24 hours) earlier.
    if (from == null) {
      // Retrieve last 24 hours of data.
      Instant fromInstant = new Instant(toDate.getTime()).minus(DEFAULT_REPORT_WINDOW);
      return new Date(fromInstant.getMillis());
    } else {
      Date fromDate = ApiUtils.newDateFromString(from);
      // The comparison is strict, so equal 'from' and 'to' times are rejected; the default branch
      // needs no such check because it always lies 24 hours before 'to'.
      Preconditions.checkArgument(fromDate.getTime() < toDate.getTime(),
          "Invalid period specified: 'to' must be later than 'from'.");
      return fromDate;
    }
  }

}
