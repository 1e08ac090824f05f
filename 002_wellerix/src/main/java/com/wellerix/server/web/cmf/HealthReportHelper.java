package com.wellerix.server.web.cmf;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReports;
import com.wellerix.cmon.firehose.nozzle.AvroHealthSubject;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.avro.AvroRemoteException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for generating health reports on CMON subjects.
 */
public class HealthReportHelper {

  private static final Logger LOG = LoggerFactory.getLogger(
      HealthReportHelper.class);
  /**
   * Timeout and error warnings repeat on every page poll while a monitor is down, so they are
   * throttled to one per 15 minutes.
   */
  protected static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Request latency in milliseconds for Service Monitor fetches; the host variant below is kept
   * separate so the two monitors can be compared.
   */
  private static final Histogram smonReportRequestHistogram = Metrics
      .newHistogram(HealthReportHelper.class, "smonReportRequest", true);
  private static final Histogram hmonReportRequestHistogram = Metrics
      .newHistogram(HealthReportHelper.class, "hmonReportRequest", true);

  private final MgmtServiceLocator mgmtServiceLocator;
  private final ServiceHandlerRegistry shr;

  /**
   * Create an AvroHealthSubject from the given params.
   */
  public static AvroHealthSubject createHealthSubject(SubjectType subjectType,
      Release subjectVersion, String subjectContextKey, String subjectConfigKey) {
    AvroHealthSubject subject = new AvroHealthSubject();
    subject.setSubjectType(subjectType.toString());
    subject.setSubjectVersion(subjectVersion.toString());
    subject.setContextKey(subjectContextKey);
    subject.setConfigKey(subjectConfigKey);
    return subject;
  }

  /**
   * Given an entity, create an appropriate health subject.
   */
  public static AvroHealthSubject
      getHealthSubject(ServiceHandlerRegistry shr, Object entity) {
    checkNotNull(shr);
    checkNotNull(entity);

    // Role and service lookups may return null when the type has no monitored subject type;
    // callers must treat null as "not monitored".
    if (entity instanceof DbRole) {
      return getHealthSubject((DbRole) entity);
    } else if (entity instanceof DbHost) {
      return getHealthSubject((DbHost) entity);
    } else if (entity instanceof DbService) {
      DbService service = (DbService) entity;
      String subjectName = service.getName();
      // An HA service with several nameservices keeps its plain service name as the subject; only
      // a single subject name replaces it.
      if (shr.supportsServiceConnector(DfsConnector.TYPE, service)) {
        // With a single subject name for the HDFS service, use that name.
        Set<String> subjectNames = getHdfsServiceSubjectNames(shr, service);
        if (subjectNames.size() == 1) {
          subjectName = Iterables.getOnlyElement(subjectNames);
        }
      }

      return getHealthSubject((DbService) entity, subjectName);
    } else if (entity instanceof StatusProvider.NameService) {
      StatusProvider.NameService nameservice = (StatusProvider.NameService) entity;
      // A null nameservice yields the plain service name, the same as non-HA HDFS.
      return getHealthSubject(nameservice.service,
          getHdfsServiceSubjectName(nameservice.service, nameservice.nameservice));
    } else {
      throw new IllegalArgumentException("The entity must be a DbService, DbRole, " +
          "DbHost or NameService.");
    }
  }

  /**
   * Given an HDFS service, return the list of health subjects for it. For non-HA
   * HDFS we return a list of 1 health subject. For HA HDFS we return a list of size
   * >= 1 depending on the number of nameservices.
   */
  public static List<AvroHealthSubject> getHdfsSubjects(ServiceHandlerRegistry shr,
      DbService hdfsService) {
    checkNotNull(shr);
    checkNotNull(hdfsService);

    List<AvroHealthSubject> subjects = Lists.newArrayList();
    Set<String> hdfsSubjectNames = getHdfsServiceSubjectNames(shr, hdfsService);
    for (String name : hdfsSubjectNames) {
      subjects.add(getHealthSubject(hdfsService, name));
    }

    return subjects;
  }

  /**
   * Given an HDFS service, return the set of health subject names for it.  For
   * non-HA HDFS named hdfs1, we return ["hdfs1"]. For HA HDFS named hdfs1 with
   * nameservices ns1, ns2, we return ["hdfs1:ns1", "hdfs1:ns2"].
   */
  public static Set<String> getHdfsServiceSubjectNames(ServiceHandlerRegistry shr,
      DbService hdfsService) {
    checkNotNull(shr);
    checkNotNull(hdfsService);

    Set<String> subjectNames = Sets.newHashSet();
    DfsConnector connector = shr.createServiceConnector(DfsConnector.TYPE, hdfsService);

    // An empty set marks non-HA HDFS. For example, service hdfs1 with nameservices ns1 and ns2
    // gives "hdfs1:ns1" and "hdfs1:ns2".
    Set<String> nameservices = connector.getNameservices();
    if (nameservices.isEmpty()) {
      // Non-HA HDFS
      subjectNames.add(hdfsService.getName());
    } else {
      for (String nameservice : nameservices) {
        subjectNames.add(hdfsService.getName() + ":" + nameservice);
      }
    }

    return subjectNames;
  }

  /**
   * Builds the same "service:nameservice" form as getHdfsServiceSubjectNames, so single lookups
   * and batch lookups agree on keys.
   */
  private static String getHdfsServiceSubjectName(DbService service, String nameserviceName) {
    checkNotNull(service);

    String subjectName = service.getName();
    if (nameserviceName != null) {
      subjectName = subjectName + ":" + nameserviceName;
    }
    return subjectName;
  }

  private static AvroHealthSubject getHealthSubject(DbHost host) {
    checkNotNull(host);

    // Hosts use the host ID as both context and config key, with the management release as the
    // version.
    return createHealthSubject(MonitoringTypes.HOST_SUBJECT_TYPE, CmReleases.MGMT,
        host.getHostId(), host.getHostId());
  }

  private static AvroHealthSubject getHealthSubject(DbService service, String subjectName) {
    checkNotNull(service);
    checkNotNull(subjectName);

    com.wellerix.cmon.kaiser.SubjectType subjectType = SubjectType
        .fromServiceType(service.getServiceType());
    // Service types without a monitoring subject type give null rather than an exception.
    if (subjectType == null) {
      return null;
    } else {
      return createHealthSubject(subjectType, service.getServiceVersion(), subjectName,
          service.getName());
    }
  }

  /**
   * Returns the SMON health subject for the specified role.
   */
  private static AvroHealthSubject getHealthSubject(DbRole role) {
    checkNotNull(role);

    // The subject type depends on both the service type and the role type; the role name serves as
    // both keys.
    SubjectType subjectType = SubjectType.fromRoleType(role.getService().getServiceType(),
        role.getRoleType());
    if (subjectType == null) {
      return null;
    } else {
      return createHealthSubject(subjectType, role.getService().getServiceVersion(),
          role.getName(), role.getName());
    }
  }

  /**
   * Returns whether an AvroRemoteException is actually a timeout or not, to determine
   * necessity of throttling.
   */
  private static boolean isAvroTimeout(Throwable t) {
    checkNotNull(t);

    // Only a socket timeout wrapped in an AvroRemoteException counts; a bare
    // SocketTimeoutException returns false and is logged with its stack trace.
    if (t instanceof AvroRemoteException) {
      AvroRemoteException avroEx = (AvroRemoteException) t;
      if (avroEx.getCause() != null) {
        if (avroEx.getCause() instanceof SocketTimeoutException) {
          return true;
        }
      }
    }
    return false;
  }

  public HealthReportHelper(MgmtServiceLocator mgmtServiceLocator,
      ServiceHandlerRegistry shr) {
    checkNotNull(mgmtServiceLocator);
    checkNotNull(shr);

    this.mgmtServiceLocator = mgmtServiceLocator;
    this.shr = shr;
  }

  /**
   * Get the health report for a given service. Returns null if one cannot be
   * fetched
   *
   * @param service to fetch health report for.
   * @param instant for which we want the status.
   * @param currentMode indicates whether there should be extra handling for
   *     the current time or not.
   * @param nameserviceName for HDFS, this is the nameservice. Otherwise null.
   * @return AvroHealthReport
   */
  public AvroHealthReport
      getHealthReport(DbService service, Instant instant, boolean currentMode,
          String nameserviceName) {
    checkNotNull(service);

    // The service object itself is the map key, so the report is read back with the same object.
    Map<Object, AvroHealthSubject> subjectsMap = Maps.newHashMap();
    String subjectName = getHdfsServiceSubjectName(service, nameserviceName);
    AvroHealthSubject healthSubject = getHealthSubject(service, subjectName);
    if (healthSubject == null) {
      return null;
    }

    subjectsMap.put(service, healthSubject);

    GetHealthReportCallable fetcher = new GetHealthReportCallable(mgmtServiceLocator,
        NozzleType.SERVICE_MONITORING, subjectsMap, smonReportRequestHistogram, instant,
        currentMode, I18n.getLocale().toString());
    try {
      Map<Object, AvroHealthReport> reports = fetcher.call();
      return reports.get(service);
    } catch (Throwable t) {
      if (isAvroTimeout(t)) {
        THROTTLED_LOG.warn("Time out getting health report from Service Monitor.");
      } else {
        THROTTLED_LOG.warn("Error getting health report from Service Monitor.", t);
      }

      return null;
    }
  }

  /**
   * Get the health report for a given role instance. Returns null if one cannot be
   * fetched.
   *
   * @param role to fetch health report for.
   * @param instant for which we want the status.
   * @param currentMode indicates whether there should be extra handling for
   *     the current time or not.
   * @return AvroHealthReport
   */
  public AvroHealthReport getHealthReport(DbRole role, Instant instant,
      boolean currentMode) {
    checkNotNull(role);

    AvroHealthSubject healthSubject = getHealthSubject(role);
    if (healthSubject == null) {
      return null;
    }

    Map<Object, AvroHealthSubject> subjectsMap = Maps.newHashMap();
    subjectsMap.put(role, healthSubject);

    GetHealthReportCallable fetcher =
            new GetHealthReportCallable(mgmtServiceLocator,
                                        NozzleType.SERVICE_MONITORING,
                                        subjectsMap,
                                        smonReportRequestHistogram,
                                        instant,
                                        currentMode,
                                        I18n.getLocale().toString());
    try {
      Map<Object, AvroHealthReport> reports = fetcher.call();
      return reports.get(role);
    } catch (Throwable t) {
      if (isAvroTimeout(t)) {
        THROTTLED_LOG.warn("Time out getting health report from Service Monitor.");
      } else {
        THROTTLED_LOG.warn("Error getting health report from Service Monitor.", t);
      }

      return null;
    }
  }

  /**
   * Get the health report for a given host. Returns null if one cannot be
   * fetched
   *
   * @param host to fetch health report for.
   * @param instant for which we want the status.
   * @param currentMode indicates whether there should be extra handling for
   *     the current time or not.
   * @return AvroHealthReport
   */
  public AvroHealthReport getHealthReport(DbHost host, Instant instant,
      boolean currentMode) {
    checkNotNull(host);

    AvroHealthSubject healthSubject = getHealthSubject(host);
    if (healthSubject == null) {
      return null;
    }

    Map<Object, AvroHealthSubject> subjectsMap = Maps.newHashMap();
    subjectsMap.put(host, healthSubject);

    GetHealthReportCallable fetcher =
            new GetHealthReportCallable(mgmtServiceLocator,
                                        NozzleType.HOST_MONITORING,
                                        subjectsMap,
                                        hmonReportRequestHistogram,
                                        instant,
                                        currentMode,
                                        I18n.getLocale().toString());
    try {
      Map<Object, AvroHealthReport> reports = fetcher.call();
      return reports.get(host);
    } catch (Throwable t) {
      if (isAvroTimeout(t)) {
        THROTTLED_LOG.warn("Time out getting health report from Host Monitor.");
      } else {
        THROTTLED_LOG.warn("Error getting health report from Host Monitor.", t);
      }

      return null;
    }
  }

  /**
   * Get a Callable for fetching health reports. The Callable can fetch reports for
   * multiple mgmt subjects but for a single nozzle type. The objects can be one of the
   * following:
   * 1. DbService, DbHost, DbRole
   * 2. NameService
   *
   * If a particular object does not have an associated SubjectType, it is ignored.
   *
   * @return GetHealthReportCallable
   */
  public GetHealthReportCallable getHealthReportsCallable(NozzleType nozzleType,
      List<Object> objects, Histogram requestHistogram, Instant instant,
      boolean currentMode) {
    checkNotNull(nozzleType);
    checkNotNull(objects);

    // Objects whose subject is null are left out of the map. They will be absent from the returned
    // reports rather than mapped to null. An unsupported object type throws instead.
    Map<Object, AvroHealthSubject> subjectsMap = Maps.newHashMap();
    for (Object obj : objects) {
      AvroHealthSubject healthSubject = getHealthSubject(shr, obj);
      if (healthSubject != null) {
        subjectsMap.put(obj, healthSubject);
      }
    }

    GetHealthReportCallable fetcher =
            new GetHealthReportCallable(mgmtServiceLocator,
                nozzleType, subjectsMap, requestHistogram, instant,
                    currentMode, I18n.getLocale().toString());
    return fetcher;
  }

  /**
   * Callable to get the health reports for a batch of mgmt entities,
   * keyed by entity.
   */
  public static class GetHealthReportCallable
      implements Callable<Map<Object, AvroHealthReport>> {

    private final MgmtServiceLocator mgmtServiceLocator;
    private final NozzleType nozzleType;
    private final Histogram requestHistogram;
    private final Instant instant;
    private final boolean currentMode;
    /**
     * Keys are the caller's entities and must match the objects used later to look up the result
     * map.
     */
    private final Map<Object, AvroHealthSubject> subjectsMap;
    private final String locale;

    public GetHealthReportCallable(MgmtServiceLocator mgmtServiceLocator,
        NozzleType nozzleType, Map<Object, AvroHealthSubject> subjectsMap,
        Histogram requestHistogram, Instant instant,
        boolean currentMode, String locale) {

      checkNotNull(mgmtServiceLocator);
      checkNotNull(nozzleType);
      checkNotNull(subjectsMap);

      this.mgmtServiceLocator = mgmtServiceLocator;
      this.nozzleType = nozzleType;
      this.subjectsMap = subjectsMap;
      // May be null, in which case no timing is recorded.
      this.requestHistogram = requestHistogram;
      this.instant = instant;
      this.currentMode = currentMode;
      this.locale = locale;
    }

    @Override
    public Map<Object, AvroHealthReport> call() throws IOException {

      // A missing monitor role gives an empty map rather than an error, so every lookup by entity
      // returns null.
      if (!mgmtServiceLocator.nozzleServerExists(nozzleType)) {
        return Maps.newHashMap();
      }

      Map<Object, Integer> entityToIdx = Maps.newHashMap();
      List<AvroHealthSubject> healthSubjects = Lists.newArrayList();

      // Subjects are sent as a list, and each entity remembers its list position. The reply is
      // read by position, so it must be in the same order as the request list. For example, with
      // subjects [A, B], the entity for B maps to index 1.
      for (Map.Entry<Object, AvroHealthSubject> entry : subjectsMap.entrySet()) {
        AvroHealthSubject healthSubject = entry.getValue();
        if (healthSubject != null) {
          healthSubjects.add(healthSubject);
          entityToIdx.put(entry.getKey(), healthSubjects.size() - 1);
        }
      }

      // Skips the remote call entirely when no entity has a subject.
      if (healthSubjects.isEmpty()) {
        return Maps.newHashMap();
      }

      NozzleIPCWrapper wrapper = mgmtServiceLocator.getNozzleIPCWrapper(nozzleType);

      Instant start = new Instant();
      AvroHealthReports reports = wrapper.getHealthReports(locale, instant, currentMode,
          healthSubjects);
      // A null end instant means "now", so this measures the elapsed time of the remote call only.
      Duration duration = new Duration(start, null);
      if (requestHistogram != null) {
        requestHistogram.update(duration.getMillis());
      }

      Map<Object, AvroHealthReport> healthReports = Maps.newHashMap();
      for (Map.Entry<Object, Integer> entry : entityToIdx.entrySet()) {
        healthReports.put(entry.getKey(), reports.getHealthReports().get(entry.getValue()));
      }

      return healthReports;
    }
  }
}
