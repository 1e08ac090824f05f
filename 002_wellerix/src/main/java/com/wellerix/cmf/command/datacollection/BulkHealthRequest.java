package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReports;
import com.wellerix.cmon.firehose.nozzle.AvroHealthSubject;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.server.web.cmf.HealthReportHelper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.Instant;

/**
 * Collects health subjects for many entities so that they can be queried in as few health report
 * requests as possible: one request to SMON for all services and roles, and one request to HMON
 * for all hosts. Every request uses the same language, the current time as the as-of time, and
 * the same primary/secondary toggle.
 */
public class BulkHealthRequest {
  /**
   * The locale to get health reports with
   */
  @VisibleForTesting static final String ENGLISH_LANG_LOCALE = "en";

  /**
   * All of the subjects in this bulk request that need to be sent to SMON - all services and roles.
   */
  private final List<AvroHealthSubject> serviceAndRoleSubjects = Lists.newArrayList();

  /**
   * All of the subjects in this bulk request that need to be sent to HMON - all hosts
   */
  private final List<AvroHealthSubject> hostSubjects = Lists.newArrayList();

  /**
   * The time, in milliseconds, taken to carry out the most-recent SMON health request. Returns -1
   * if a SMON health request hasn't yet been made.
   */
  private long smonRequestElapsedTimeMillis = -1;

  /**
   * The time, in milliseconds, taken to carry out the most-recent HMON health request. Returns -1
   * if a HMON health request hasn't yet been made.
   */
  private long hmonRequestElapsedTimeMillis = -1;

  /**
   * The live list is returned, so callers that change it change what the next SMON request sends.
   */
  public List<AvroHealthSubject> getServiceAndRoleSubjects() {
    return serviceAndRoleSubjects;
  }

  /**
   * The live list is returned, so callers that change it change what the next HMON request sends.
   */
  public List<AvroHealthSubject> getHostSubjects() {
    return hostSubjects;
  }

  public long getSmonRequestElapsedTimeMillis() {
    return smonRequestElapsedTimeMillis;
  }

  public long getHmonRequestElapsedTimeMillis() {
    return hmonRequestElapsedTimeMillis;
  }

  /**
   * Executes this bulk request, making a request to SMON for the its contained service and role
   * subjects.
   *
   * @param mgmtServiceLocator the locator to use
   * @return the list of health reports returned by SMON
   * @throws BulkHealthRequestException on an exception making the request
   */
  public List<AvroHealthReport> makeServiceAndRoleRequest(MgmtServiceLocator mgmtServiceLocator)
      throws BulkHealthRequestException {
    // Only the remote call is timed; the elapsed time is recorded only when it returns, so a
    // failed request leaves the previous value (or -1) in place.
    Stopwatch s = Stopwatch.createUnstarted();
    s.start();
    List<AvroHealthReport> reports = makeRequest(mgmtServiceLocator, NozzleType.SERVICE_MONITORING,
        serviceAndRoleSubjects);
    s.stop();
    smonRequestElapsedTimeMillis = s.elapsed(TimeUnit.MILLISECONDS);
    return reports;
  }

  /**
   * Executes this bulk request, making a request to HMON for the its contained host subjects.
   *
   * @param mgmtServiceLocator the locator to use
   * @return the list of health reports returned by HMON
   * @throws BulkHealthRequestException on an exception making the request
   */
  public List<AvroHealthReport> makeHostRequest(MgmtServiceLocator mgmtServiceLocator)
      throws BulkHealthRequestException {
    // Timed the same way as the SMON request; a thrown exception leaves the previous elapsed time
    // unchanged.
    Stopwatch s = Stopwatch.createUnstarted();
    s.start();
    List<AvroHealthReport> reports = makeRequest(mgmtServiceLocator, NozzleType.HOST_MONITORING,
        hostSubjects);
    s.stop();
    hmonRequestElapsedTimeMillis = s.elapsed(TimeUnit.MILLISECONDS);
    return reports;
  }

  /**
   * Actually executes the request by obtaining a wrapper and using it to make the request.
   *
   * @param mgmtServiceLocator the locator to use to get the wrapper
   * @param nozzleType the type of nozzle to make the request to
   * @param subjects the list of subjects to request
   * @return the list of health reports returned by the target management service
   * @throws BulkHealthRequestException on an exception making the request
   */
  private List<AvroHealthReport> makeRequest(MgmtServiceLocator mgmtServiceLocator,
      NozzleType nozzleType, List<AvroHealthSubject> subjects)
      throws BulkHealthRequestException {
    try {
      // Every request uses English, the current instant as the as-of time, and true for the
      // primary/secondary toggle, so SMON and HMON results share one point in time only roughly.
      AvroHealthReports healthReports = mgmtServiceLocator.getNozzleIPCWrapper(nozzleType).
          getHealthReports(ENGLISH_LANG_LOCALE, new Instant(), true, subjects);
      return healthReports.getHealthReports();
    } catch (MgmtServiceLocatorException e) {
      // Both checked failures are wrapped so callers handle a single exception type, with the
      // nozzle type in the message to tell SMON and HMON failures apart.
      throw new BulkHealthRequestException("MgmtServiceLocatorException while making a "
          + nozzleType + " health request.", e);
    } catch (IOException e) {
      throw new BulkHealthRequestException("IOException while making a " + nozzleType
          + " health request.", e);
    }
  }

  /**
   * Adds the health subjects of the given entity to this request, if its service or role type is
   * monitored. Hosts are always added.
   *
   * @param shr the service handler registry used to get health subjects.
   * @param dbEntity the database entity to construct subjects for.
   * Must be one of {@link DbService}, {@link DbRole}, or {@link DbHost}.
   */
  public void addSubject(ServiceHandlerRegistry shr, Object dbEntity) {
    // Order matters only for distinct types; an entity that is none of the three raises
    // IllegalArgumentException, so unmonitored services and roles are skipped silently but unknown
    // types are not.
    if (dbEntity instanceof DbService) {
      DbService service = (DbService) dbEntity;
      String serviceType = service.getServiceType();
      if (SubjectType.isMonitoredServiceType(serviceType)) {
        // HDFS maps to several subjects, other services to a single one
        if (serviceType.equals("HDFS")) {
          // HDFS contributes several subjects, so the subject list can be longer than the number
          // of entities added.
          serviceAndRoleSubjects.addAll(HealthReportHelper.getHdfsSubjects(shr, service));
        } else {
          serviceAndRoleSubjects.add(HealthReportHelper.getHealthSubject(shr,service));
        }
      }
    } else if (dbEntity instanceof DbRole) {
      DbRole role = (DbRole) dbEntity;
      String roleType = role.getRoleType();
      // Whether a role is monitored depends on its service's type as well as its own, so the role
      // must have a service attached.
      if (SubjectType.isMonitoredRoleType(role.getService().getServiceType(), roleType)) {
        serviceAndRoleSubjects.add(HealthReportHelper.getHealthSubject(shr, role));
      }
    } else if (dbEntity instanceof DbHost) {
      final DbHost host = (DbHost) dbEntity;
      // Hosts are added with no monitored check.
      hostSubjects.add(HealthReportHelper.getHealthSubject(shr, host));
    } else {
      throw new IllegalArgumentException("The dbEntity parameter must be a DbService, DbRole, "
          + "or DbHost instance.");
    }
  }

  /**
   * A convenience factory method that creates a bulk request that makes SMON and HMON requests with
   * the caller-specified entities.
   *
   * @param shr the service handler registry used to get health subjects for each entity
   * @param dbEntities the entities to query SMON/HMON for
   * @return a bulk health request object that can represent more than one SMON/HMON request
   */
  public static BulkHealthRequest fromEntities(ServiceHandlerRegistry shr,
      Iterable<?> dbEntities) {
    // Each entity goes through addSubject, so one entity of an unsupported type aborts the whole
    // build with IllegalArgumentException.
    BulkHealthRequest requester = new BulkHealthRequest();
    for (Object dbEntity : dbEntities) {
      requester.addSubject(shr, dbEntity);
    }
    return requester;
  }
}
