/*
 * Unit tests that drive ApiModelFactory, which turns internal records (clusters, hosts, roles,
 * services, configs, events, activities, parcels, HDFS files, metric schema entries, YARN
 * applications) into API model objects, and check the result field by field. Most tests build
 * input with Mockito mocks or small real objects, call one factory method and compare the output
 * or its enum mapping. Several tests change process-wide state: the API version in
 * ApiVersionContext, the redaction flag in ApiResponseRedaction, the current MetricSchema and a
 * redaction system property. Each saves the old value first and restores it in a finally block, so
 * later tests start from the old setting. The factory is a Mockito spy built fresh before each
 * test, so stubs and verifications made in one test do not carry into the next.
 */
package com.wellerix.api.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiFeature;
import com.wellerix.api.ApiResponseRedaction;
import com.wellerix.api.ApiVersionContext;
import com.wellerix.api.DataView;
import com.wellerix.api.dao.EventUtil;
import com.wellerix.api.internal.ApiHdfsFile;
import com.wellerix.api.model.ApiActivity;
import com.wellerix.api.model.ApiActivityStatus;
import com.wellerix.api.model.ApiActivityType;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiCommissionState;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigStalenessStatus;
import com.wellerix.api.model.ApiEntityStatus;
import com.wellerix.api.model.ApiEvent;
import com.wellerix.api.model.ApiEventAttribute;
import com.wellerix.api.model.ApiEventCategory;
import com.wellerix.api.model.ApiEventSeverity;
import com.wellerix.api.model.ApiHdfsSnapshot;
import com.wellerix.api.model.ApiHealthCheck;
import com.wellerix.api.model.ApiHealthSummary;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiHostRef;
import com.wellerix.api.model.ApiHostRefList;
import com.wellerix.api.model.ApiMetricSchema;
import com.wellerix.api.model.ApiOsDistributionType;
import com.wellerix.api.model.ApiParcel;
import com.wellerix.api.model.ApiParcelRef;
import com.wellerix.api.model.ApiParcelState;
import com.wellerix.api.model.ApiParcelUsage;
import com.wellerix.api.model.ApiParcelUsageHost;
import com.wellerix.api.model.ApiParcelUsageParcel;
import com.wellerix.api.model.ApiParcelUsageRack;
import com.wellerix.api.model.ApiParcelUsageRole;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleRef;
import com.wellerix.api.model.ApiRoleState;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceRef;
import com.wellerix.api.model.ApiServiceState;
import com.wellerix.api.model.ApiServiceTypeList;
import com.wellerix.api.model.ApiTimeSeriesEntityAttribute;
import com.wellerix.api.model.ApiTimeSeriesEntityType;
import com.wellerix.api.model.ApiYarnApplication;
import com.wellerix.cmf.CDHResources.Distro;
import com.wellerix.cmf.cdhclient.cdh5.hdfs.HdfsSnapshotDescriptor;
import com.wellerix.cmf.cdhclient.common.hdfs.FileStatus;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.SystemTag;
import com.wellerix.cmf.externalAccounts.ExternalAccountParams;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbProcessHeartbeat;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.model.MaintenanceMode;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectWithHealthStatus;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MetricSchema.ActivityType;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.TimeSeriesEntityType.NameComponent;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.firehose.YarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthTestResult;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode;
import com.wellerix.parcel.ClusterParcelStatus;
import com.wellerix.parcel.ParcelActiveStatus;
import com.wellerix.parcel.ParcelStage;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;

import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;

/**
 * The fields sdp, emf and currentUserMgr and the helper runInRollbackTransaction used below are
 * inherited from the base test class. Only the hosts declared here are shared between tests, and
 * they are rebuilt for each test instance.
 */
public class ApiModelFactoryTest extends ApiBaseTest {
  /**
   * Spy over the factory under test, replaced by setupFactory before every test method so that
   * per-test stubbing such as doReturn or when on hasRequiredFeature starts clean.
   */
  private ApiModelFactory modelFactory;
  /**
   * Three plain host fixtures on the same rack path. testNewHostRefList uses them to check that a
   * list conversion keeps input order.
   */
  private final DbHost host1 =
      new DbHost("h1", "myhost1.com", "1.1.1.1", "/default");
  private final DbHost host2 =
      new DbHost("h2", "myhost2.com", "1.1.1.2", "/default");
  private final DbHost host3 =
      new DbHost("h3", "myhost3.com", "1.1.1.3", "/default");

  /**
   * Wraps the factory in a spy so tests can stub single methods (newParcelState,
   * hasRequiredFeature) and verify calls, while every other method runs the real code.
   */
  @Before
  public void setupFactory() {
    // Override the validation methods to be less restrictive for testing
    modelFactory = spy(new ApiModelFactory(ScmDAOFactory.getSingleton(), sdp) {
      // Accepting every health test descriptor keeps newHealthCheckList from dropping checks for
      // feature reasons. testApiHealthTable later stubs this on the spy to return false and checks
      // the filtering.
      @Override
      protected boolean hasRequiredFeature(HealthTestDescriptor descriptor) {
        return true;
      }
    });
  }

  /**
   * Ensure CMF Health and API Health have same length summaries
   */
  @Test
  public void testApiHealthSize() {
    // The mapping only works one-to-one if both enums have the same number of constants. A
    // constant added to one side without the other fails here before the per-value checks run.
    assertEquals("ApiHealthSummary and HealthTestResult are different sizes",
        ApiHealthSummary.values().length,
        HealthTestResult.Summary.values().length);
    // Colour summaries map to API words: RED to BAD, YELLOW to CONCERNING and GREEN to GOOD. The
    // remaining three keep their meaning with slightly different spellings.
    assertEquals("Failed to process RED summary",
        ApiHealthSummary.BAD,
        modelFactory.newHealthSummary(HealthTestResult.Summary.RED));
    assertEquals("Failed to process YELLOW summary",
        ApiHealthSummary.CONCERNING,
        modelFactory.newHealthSummary(HealthTestResult.Summary.YELLOW));
    assertEquals("Failed to process GREEN summary",
        ApiHealthSummary.GOOD,
        modelFactory.newHealthSummary(HealthTestResult.Summary.GREEN));
    assertEquals("Failed to process DISABLED summary",
        ApiHealthSummary.DISABLED,
        modelFactory.newHealthSummary(HealthTestResult.Summary.DISABLED));
    assertEquals("Failed to process HISTORY_NOT_AVAILABLE summary",
        ApiHealthSummary.HISTORY_NOT_AVAILABLE,
        modelFactory.newHealthSummary(HealthTestResult.Summary.HISTORY_NOT_AVAIL));
    assertEquals("Failed to to process NOT_AVAIL summary",
        ApiHealthSummary.NOT_AVAILABLE,
        modelFactory.newHealthSummary(HealthTestResult.Summary.NOT_AVAIL));
  }

  @Test
  public void testCluster() {
    // Only the getters that newCluster reads in SUMMARY view are stubbed. Unstubbed getters on a
    // Mockito mock return null, 0 or false.
    DbCluster c = mock(DbCluster.class);
    when(c.getId()).thenReturn(123L);
    when(c.getName()).thenReturn("name1");
    when(c.getDisplayName()).thenReturn("prettyname1");
    when(c.getVersion()).thenReturn(5L);
    when(c.getCdhVersion()).thenReturn(CdhReleases.CDH5_10_0);
    when(c.getUuid()).thenReturn("UUID");
    when(c.checkMaintenanceMode()).thenReturn(MaintenanceMode.off(null));

    // The API version is global state, so the old value is kept here and put back in finally even
    // when an assertion fails.
    int oldVersion = ApiVersionContext.getVersion();
    try {
      // Make sure we don't have UUID at v11.
      ApiVersionContext.setVersion(11);
      // At version 11 the UUID must stay out of the result while name and display name still come
      // through.
      ApiCluster apiC = modelFactory.newCluster(c, DataView.SUMMARY);
      assertEquals(c.getName(), apiC.getName());
      assertEquals(c.getDisplayName(), apiC.getDisplayName());
      assertNull(apiC.getUuid());

      // The same mock converted again at version 15 must now carry the UUID. The field is
      // therefore gated on the request version and not on the cluster data.
      ApiVersionContext.setVersion(15);
      apiC = modelFactory.newCluster(c, DataView.SUMMARY);
      assertEquals(c.getName(), apiC.getName());
      assertEquals(c.getDisplayName(), apiC.getDisplayName());
      assertEquals(c.getUuid(), apiC.getUuid());
    } finally {
      // Restoring the version here keeps later tests from running under version 15.
      ApiVersionContext.setVersion(oldVersion);
    }
  }

  @Test
  public void testNewHostRefList() {
    // The expected list is built by converting each host one at a time in the same order. The
    // equality check therefore also checks that newHostRefList keeps the input order and adds
    // nothing.
    List<DbHost> hosts = Lists.newArrayList(host1, host2, host3);
    ApiHostRefList eList = new ApiHostRefList();
    eList.add(modelFactory.newHostRef(host1));
    eList.add(modelFactory.newHostRef(host2));
    eList.add(modelFactory.newHostRef(host3));
    ApiHostRefList aList = modelFactory.newHostRefList(hosts);
    // ApiHostRefList equality is used as the oracle, so the bulk method must give exactly what
    // repeated newHostRef calls give.
    assertEquals(eList, aList);
  }

  @Test
  public void testNewHost() {
    int oldVersion = ApiVersionContext.getVersion();
    try {
      // Version 40 is set so that newHost fills in the OS distribution field that the assertions
      // read.
      ApiVersionContext.setVersion(40);
      DbHost testHost = new DbHost("h4", "myhost4.com", "1.1.1.4", "/default");
      testHost.setId(100L);
      String distroName = "centos";
      String version = "7.3.1";
      // The distribution name and version are written into the host's heartbeat through a test
      // utility, which is where newHost looks for them.
      DbTestUtils.setDistroInHeartbeat(testHost, distroName, version);

      // The report carries one test result so that newHost has a health report to process. Only
      // the distribution fields are checked afterwards.
      AvroHealthReport hostReport = AvroHealthReport.newBuilder().
          setSummary(1)
          .setTestResults(Lists.newArrayList(AvroHealthTestResult.newBuilder()
              .setTestName("test")
              .setSummary(1)
              .setExplanation("explanation")
              .setSuppressed(false).build())).build();

      // The second argument is passed as null, and the call must still succeed in SUMMARY view.
      ApiHost host =
          modelFactory.newHost(testHost, null, hostReport, DataView.SUMMARY);
      assertNotNull(host.getDistribution());
      // A "centos" host reporting "7.3.1" must come out as the RHEL7 distribution type, with the
      // raw name and version passed through unchanged.
      assertEquals(ApiOsDistributionType.RHEL7, host.getDistribution()
          .getDistributionType());
      assertEquals(distroName, host.getDistribution().getName());
      assertEquals(version, host.getDistribution().getVersion());

      distroName = "Ubuntu";
      version = "xenial";
      // The same host object is reused. The heartbeat is overwritten with a new name and version,
      // and the host is converted again.
      DbTestUtils.setDistroInHeartbeat(testHost, distroName, version);

      host =
          modelFactory.newHost(testHost, null, hostReport, DataView.SUMMARY);
      assertNotNull(host.getDistribution());
      assertEquals(ApiOsDistributionType.UBUNTU_XENIAL, host.getDistribution()
          .getDistributionType());
      assertEquals(distroName, host.getDistribution().getName());
      // For the "Ubuntu"/"xenial" pair the type becomes UBUNTU_XENIAL, but the version field is
      // expected to be null and not the raw "xenial" string.
      assertNull(host.getDistribution().getVersion());

    } finally {
      ApiVersionContext.setVersion(oldVersion);
    }
  }

  @Test
  public void testValidateDistroTypes() {
    // Enum.valueOf throws IllegalArgumentException for a name it lacks. Any Distro constant
    // without a same-named ApiOsDistributionType therefore fails the test by exception, and the
    // not-null check is secondary.
    for (Distro distroType : Distro.values()) {
      assertNotNull(ApiOsDistributionType.valueOf(distroType.name()));
    }
  }

  /**
   * Ensure modelFactory handles null HealthTestResult gracefully
   */
  @Test
  public void testNewApiHealth() {
    // A null summary must not throw. It maps to NOT_AVAILABLE, the same value NOT_AVAIL maps to in
    // testApiHealthSize.
    assertEquals("Model factory failed to handle null Summary",
        ApiHealthSummary.NOT_AVAILABLE,
        modelFactory.newHealthSummary(null));
  }

  /**
   * Ensure modelFactory properly handles ServiceState values. To/from API
   */
  @Test
  public void testApiServiceStateConversion() {
    // Every ServiceState is converted. RUNNING is the one rename, to STARTED, and every other
    // constant must keep its exact string form.
    for (ServiceState ss : ServiceState.values()) {
      ApiServiceState apiSs = modelFactory.newServiceState(ss);
      if (ss == ServiceState.RUNNING) {
        assertEquals(ApiServiceState.STARTED, apiSs);
      } else {
        assertEquals(ss.toString(), apiSs.toString());
      }
    }
    // Equal lengths plus the name checks above mean each ServiceState has exactly one API
    // counterpart. Adding a state on only one side breaks this assertion.
    assertEquals("1-to-1 mapping for now",
        ServiceState.values().length,
        ApiServiceState.values().length);
  }

  /**
   * Ensure modelFactory properly handles DisplayStatus values. To/from
   * ApiEntityStatus
   */
  @Test
  public void testApiDisplayStatusConversion() {
    // Each DisplayStatus must produce an ApiEntityStatus with the same string form, and the final
    // length check rules out extra API values.
    for (DisplayStatus status : DisplayStatus.values()) {
      ApiEntityStatus apiStatus = modelFactory.newEntityStatus(status);
      assertEquals(apiStatus.toString(), status.toString());
    }
    assertEquals(ApiEntityStatus.values().length, DisplayStatus.values().length);
  }

  /**
   * Ensure ConfigStalenessStatus and ApiConfigStalenessStatus have the same
   * value names.
   */
  @Test
  public void testApiConfigStalenessStatus() {
    // Names are compared as sets, so declaration order does not matter. Only the presence of the
    // same names on both sides counts.
    assertEquals(getNameSetFromEnum(ConfigStalenessStatus.values()),
        getNameSetFromEnum(ApiConfigStalenessStatus.values()));
  }

  /**
   * Collects the name() of each constant into a HashSet. Order is lost and a repeated name counts
   * once, which is what the set comparison in the caller needs.
   */
  private <T extends Enum<T>> Set<String> getNameSetFromEnum(Enum<T>[] e) {
    Set<String> names = Sets.newHashSet();
    for (Enum<T> t : e) {
      names.add(t.name());
    }
    return names;
  }

  /**
   * Ensure modelFactory properly handles RoleState values. To/from API
   */
  @Test
  public void testApiRoleStateConversion() {
    for (RoleState rs : RoleState.values()) {
      ApiRoleState apiRs = modelFactory.newRoleState(rs);
      if (rs == RoleState.RUNNING) {
        assertEquals(ApiRoleState.STARTED, apiRs);
      } else {
        assertEquals(rs.toString(), apiRs.toString());
      }
    }
    assertEquals("1-to-1 mapping for now",
        RoleState.values().length,
        ApiRoleState.values().length);
  }

  /**
   * Ensure modelFactory properly handles CommissionState values. To/from API
   */
  @Test
  public void testApiCommissionStateConversion() {
    for (CommissionState cs : CommissionState.values()) {
      ApiCommissionState apiCs = modelFactory.newCommissionState(cs);
      assertEquals(cs.toString(), apiCs.toString());
    }
  }

  /**
   * Ensure modelFactory properly handles EventCategory values. To/from API
   */
  @Test
  public void testApiEventCategory() {
    // The expected mapping is spelled out per constant. Two categories change name on the API
    // side: HEALTH_CHECK becomes HEALTH_EVENT and LOG_MESSAGE becomes LOG_EVENT.
    Map<EventCategory, ApiEventCategory> categoryMap = Maps.newHashMap();
    categoryMap.put(EventCategory.ACTIVITY_EVENT, ApiEventCategory.ACTIVITY_EVENT);
    categoryMap.put(EventCategory.AUDIT_EVENT, ApiEventCategory.AUDIT_EVENT);
    categoryMap.put(EventCategory.HEALTH_CHECK, ApiEventCategory.HEALTH_EVENT);
    categoryMap.put(EventCategory.LOG_MESSAGE, ApiEventCategory.LOG_EVENT);
    categoryMap.put(EventCategory.HBASE, ApiEventCategory.HBASE);
    categoryMap.put(EventCategory.SYSTEM, ApiEventCategory.SYSTEM);

    // Any EventCategory missing from the map gives null from get and fails the assertion, so a new
    // category must be added both to the mapper and to this table.
    for (EventCategory ec : EventCategory.values()) {
      ApiEventCategory apiEc = EventUtil.mapEventCategory(ec);
      assertEquals("Failed to correct map event category",
          categoryMap.get(ec), apiEc);
    }

    // The cast picks the EventCategory overload of mapEventCategory, and null must fall back to
    // UNKNOWN.
    assertEquals("Null event category not handled as expected", ApiEventCategory.UNKNOWN,
        EventUtil.mapEventCategory((EventCategory) null));

    // The API enum has exactly one more constant than the internal one: the UNKNOWN fallback. For
    // example, six internal categories require seven API values.
    assertEquals("Update ApiEventCategory to match EventCategory enum",
        EventCategory.values().length + 1,
        ApiEventCategory.values().length);
  }

  @Test
  public void testApiEventSeverity() {
    // The three severities map name for name. As with categories, the API side adds only UNKNOWN.
    Map<EventSeverity, ApiEventSeverity> severityMap = Maps.newHashMap();
    severityMap.put(EventSeverity.CRITICAL, ApiEventSeverity.CRITICAL);
    severityMap.put(EventSeverity.IMPORTANT, ApiEventSeverity.IMPORTANT);
    severityMap.put(EventSeverity.INFORMATIONAL, ApiEventSeverity.INFORMATIONAL);

    for (EventSeverity es : EventSeverity.values()) {
      ApiEventSeverity apiEs = EventUtil.mapEventSeverity(es);
      assertEquals("Failed to map EventSeverity correctly",
          severityMap.get(es),
          apiEs);
    }

    // A null severity must map to UNKNOWN and not throw.
    assertEquals("Null severity not handled as expected", ApiEventSeverity.UNKNOWN,
        EventUtil.mapEventSeverity((EventSeverity) null));

    // The same plus-one rule as for categories: every internal severity and one UNKNOWN fallback.
    assertEquals("Update ApiEventSeverity to match EventSeverity enum",
        EventSeverity.values().length + 1,
        ApiEventSeverity.values().length);
  }

  @Test
  public void testApiActivityType() {
    // All five activity types keep their names on the API side. The table is the oracle for the
    // loop below.
    Map<ActivityType, ApiActivityType> typeMap = Maps.newHashMap();
    typeMap.put(ActivityType.HIVE, ApiActivityType.HIVE);
    typeMap.put(ActivityType.MR, ApiActivityType.MR);
    typeMap.put(ActivityType.OOZIE, ApiActivityType.OOZIE);
    typeMap.put(ActivityType.PIG, ApiActivityType.PIG);
    typeMap.put(ActivityType.STREAMING, ApiActivityType.STREAMING);

    for (ActivityType type : ActivityType.values()) {
      // newActivityType takes the ordinal as a decimal string, not the constant name. The first
      // constant is passed as "0", the second as "1", and so on, so reordering ActivityType
      // changes what each string means.
      ApiActivityType activityType =
          modelFactory.newActivityType(String.valueOf(type.ordinal()));
      assertEquals("Failed to map activity types correctly",
          typeMap.get(type), activityType);
    }

    // A string that does not parse as an ordinal must yield UNKNOWN and not an exception.
    assertEquals("Invalid activity type not handled as expected",
        ApiActivityType.UNKNOWN,
        modelFactory.newActivityType("Invalid activity type"));

    // As with events, the API enum has exactly one extra constant for the UNKNOWN fallback.
    assertEquals("Update ApiActivityType to match ActivityType enum",
        ActivityType.values().length + 1,
        ApiActivityType.values().length);
  }

  @Test
  public void testApiActivityStatus() {
    // Six statuses map by name. The two internal-only statuses are renamed: CMF_SUCCEEDED becomes
    // ASSUMED_SUCCEEDED and CMF_UNKNOWN becomes UNKNOWN.
    Map<ActivityStatus, ApiActivityStatus> statusMap = Maps.newHashMap();
    statusMap.put(ActivityStatus.FAILED, ApiActivityStatus.FAILED);
    statusMap.put(ActivityStatus.KILLED, ApiActivityStatus.KILLED);
    statusMap.put(ActivityStatus.STARTED, ApiActivityStatus.STARTED);
    statusMap.put(ActivityStatus.SUBMITTED, ApiActivityStatus.SUBMITTED);
    statusMap.put(ActivityStatus.SUCCEEDED, ApiActivityStatus.SUCCEEDED);
    statusMap.put(ActivityStatus.SUSPENDED, ApiActivityStatus.SUSPENDED);
    // Because CMF_UNKNOWN already takes the API's UNKNOWN slot, there is no extra fallback
    // constant here, unlike the event and activity type enums.
    statusMap.put(ActivityStatus.CMF_SUCCEEDED, ApiActivityStatus.ASSUMED_SUCCEEDED);
    statusMap.put(ActivityStatus.CMF_UNKNOWN, ApiActivityStatus.UNKNOWN);

    // As in testApiActivityType, the status is passed as its ordinal in decimal string form.
    for (ActivityStatus status : ActivityStatus.values()) {
      ApiActivityStatus activityStatus =
          modelFactory.newActivityStatus(String.valueOf(status.ordinal()));
      assertEquals("Failed to map activity status correctly",
          statusMap.get(status), activityStatus);
    }

    assertEquals("Invalid activity status not handled as expected",
        ApiActivityStatus.UNKNOWN,
        modelFactory.newActivityStatus("Invalid activity status"));

    // The lengths are expected to be equal, not off by one, because UNKNOWN is shared by
    // CMF_UNKNOWN and the invalid-input fallback.
    assertEquals("Update ApiActivityStatus to match ActivityStatus enum",
        ActivityStatus.values().length,
        ApiActivityStatus.values().length);
  }

  @Test
  public void testApiHealthTable() {
    List<ApiHealthCheck> emptyList = Lists.newArrayList();
    // With no status, subject type or report, newHealthCheckList must return an empty list, not
    // null.
    assertEquals("Null summary failed", emptyList, modelFactory.newHealthCheckList(null, null, null));

    // case null getHealthCheckSummary
    AbstractSubjectWithHealthStatus status =
        mock(AbstractSubjectWithHealthStatus.class);
    // A status whose summary lookup returns null must also give an empty list.
    when(status.getHealthCheckSummaries(any(SubjectType.class))).thenReturn(null);
    assertEquals("Null getHealthCheckSummaries() failed",
            emptyList,
            modelFactory.newHealthCheckList(status, null, null));

    // case null descriptor in health summary
    HealthTestSummary summary = mock(HealthTestSummary.class);
    // A summary with a null descriptor is prepared here. The status still returns null summaries
    // at this point, so the next call again yields an empty list.
    when(summary.getTestDescriptor()).thenReturn(null);

    assertEquals("Entry in getHealthSummaries() with null descriptor failed",
        emptyList,
        modelFactory.newHealthCheckList(status,
            MonitoringTypes.AGENT_SUBJECT_TYPE, null));

    // Setup health report
    HealthTestDescriptor descriptor = mock(HealthTestDescriptor.class);
    when(descriptor.getUniqueName()).thenReturn("foo");

    // The test summary is built from the integer code 2, and the assertions below expect it to
    // arrive in the API as GOOD.
    when(summary.getTestSummary()).thenReturn(HealthTestResult.Summary.fromInt(2));
    when(summary.isSuppressed()).thenReturn(true);
    ImmutableList<HealthTestSummary> testSummaries = ImmutableList.of(summary);
    // From here the status returns the single summary for any subject type, and the summary now
    // has a descriptor named "foo". The conversion produces exactly one check.
    when(status.getHealthCheckSummaries(any(SubjectType.class))).
        thenReturn(testSummaries);
    when(summary.getTestDescriptor()).thenReturn(descriptor);

    // With no health report, the check gets its name and summary from the descriptor and summary
    // mocks only, so the explanation asserted below is null.
    List<ApiHealthCheck> healthChecks = modelFactory.
        newHealthCheckList(status, MonitoringTypes.AGENT_SUBJECT_TYPE, null);

    // verify by getting the health checks and their test name and summary value
    assertTrue(!healthChecks.isEmpty());
    assertEquals(1, healthChecks.size());

    ApiHealthCheck healthCheck = healthChecks.get(0);
    assertEquals("foo", healthCheck.getName());
    assertEquals(ApiHealthSummary.GOOD, healthCheck.getSummary());
    // Explanation text comes only from a health report, and none was passed in this call.
    assertNull(healthCheck.getExplanation());

    //Verify newHealthCheck handles explanations and suppressed fields for V11+ API
    ApiVersionContext.setVersion(11);
    //Setup summary
    when(summary.isSuppressed()).thenReturn(true);
    //Setup report
    AvroHealthReport healthReport = new AvroHealthReport();
    // The report result is keyed by the descriptor's unique name "foo". The factory matches report
    // results to summaries by that test name to pick up the explanation and suppressed flag.
    AvroHealthTestResult healthResult = new AvroHealthTestResult();
    healthResult.setTestName(descriptor.getUniqueName());
    healthResult.setExplanation("dummy-explanation");
    healthResult.setSuppressed(true);
    List<AvroHealthTestResult> results = Lists.newArrayList();
    results.add(healthResult);
    healthReport.setTestResults(results);

    healthChecks = modelFactory.
        newHealthCheckList(status, MonitoringTypes.AGENT_SUBJECT_TYPE, healthReport);
    healthCheck = healthChecks.get(0);
    assertEquals("foo", healthCheck.getName());
    assertEquals(ApiHealthSummary.GOOD, healthCheck.getSummary());
    assertEquals("dummy-explanation", healthCheck.getExplanation());
    // At version 11 the suppressed flag and explanation from the matching report entry appear on
    // the API check.
    assertEquals(true, healthCheck.getSuppressed());

    // Make sure filtering by hasRequiredFeature works
    when(modelFactory.hasRequiredFeature(Matchers.anyObject())).thenReturn(false);
    // Stubbing hasRequiredFeature on the spy to false overrides the always-true override from
    // setupFactory. The single summary must now be filtered out, leaving an empty list.
    healthChecks = modelFactory.newHealthCheckList(status,
        MonitoringTypes.AGENT_SUBJECT_TYPE,
        null);
    assertEquals("Entry in getHealthSummaries() without required Feature failed",
        emptyList, healthChecks);
  }

  @Test
  public void testEventProcessing() throws IOException {
    // Provide an event to convert
    String uuid = UUID.randomUUID().toString();
    Date timeReceived = new Date(54321L);
    Date timeOccurred = new Date(12345L);

    Map<String, List<String>> attrs = Maps.newHashMap();
    // The attribute map is mutable, so the system tags and event attributes below can be added
    // after the event is built.
    SimpleEvent event = new SimpleEvent("Test event", timeOccurred, attrs);
    // The UUID and the persist timestamp are stored as system-tag attributes. The factory reads
    // them but must leave them out of the API attribute list.
    event.getAttributes().put(SystemTag.UUID.getTagName(), Arrays.asList(uuid));
    // The received time travels as epoch milliseconds in string form: "54321" must come back as
    // the Date built from 54321L.
    event.getAttributes().put(SystemTag.PERSIST_TIMESTAMP.getTagName(),
        Arrays.asList(String.valueOf(timeReceived.getTime())));

    event.getAttributes().put(EventAttribute.ALERT.name(), Arrays.asList(Boolean.toString(true)));
    EventCategory testCategory = EventCategory.ACTIVITY_EVENT;
    EventSeverity testSeverity = EventSeverity.CRITICAL;
    event.getAttributes().put(EventAttribute.CATEGORY.name(), Arrays.asList(testCategory.name()));
    event.getAttributes().put(EventAttribute.SEVERITY.name(), Arrays.asList(testSeverity.name()));

    // Alert, category and severity come from attributes holding the string form of a boolean and
    // the enum constant names, for example "ACTIVITY_EVENT".
    ApiEvent apiEvent = modelFactory.newEvent(event);

    assertEquals("Time received failed", timeReceived, apiEvent.getTimeReceived());
    assertEquals("Time occurred failed", timeOccurred, apiEvent.getTimeOccurred());
    assertEquals("Event alert processing failed", true, apiEvent.isAlert());
    assertEquals("Event category processing failed", ApiEventCategory.ACTIVITY_EVENT, apiEvent.getCategory());
    assertEquals("Event severity processing failed", ApiEventSeverity.CRITICAL, apiEvent.getSeverity());

    // Make sure the UUID and persistTs are filtered out
    Set<String> apiEventAttributes = Sets.newHashSet();
    // The names of all API attributes are collected so that the two system tags can be checked for
    // absence.
    for (ApiEventAttribute attr : apiEvent.getAttributes()) {
      apiEventAttributes.add(attr.getName());
    }
    assertFalse("Event UUID was in the attributes",
        apiEventAttributes.contains(SystemTag.UUID.getTagName()));
    assertFalse("Event persist timestamp was in the attributes",
        apiEventAttributes.contains(SystemTag.PERSIST_TIMESTAMP.getTagName()));

  }

  /**
   * Builds a metric with only its value set. Every other field keeps the Avro default.
   */
  private AvroMetric newStringMetric(String value) {
    AvroMetric metric = new AvroMetric();
    metric.value = value;
    return metric;
  }

  /**
   * Builds a metric carrying only the date's epoch-millisecond timestamp.
   */
  private AvroMetric newDateMetric(Date date) {
    AvroMetric metric = new AvroMetric();
    metric.timestampMs = date.getTime();
    return metric;
  }

  @Test
  public void testActivity() {
    String activityName = "job_XXX_YYY";
    long activityStartTime = 123456789L;

    // newActivity returns null and does not throw for a null context.
    assertEquals("Null context", null, modelFactory.newActivity(null, DataView.SUMMARY));

    // A context of any type other than ACTIVITY, FILESYSTEM here, must also give null.
    AvroContextReport context = new AvroContextReport();
    context.context = ContextType.FILESYSTEM;

    // Wrong context
    assertEquals("Invalid context type failed", null, modelFactory.newActivity(context, DataView.SUMMARY));

    context.context = ContextType.ACTIVITY;

    // Set up the metrics list
    context.metrics = Lists.newArrayList();
    // Two metric slots are added before their keys are set. A metric without a key is present in
    // the list but is ignored when the activity is built.
    AvroMetric activityNameMetric = new AvroMetric();
    AvroMetric startTimeMetric = new AvroMetric();
    context.metrics.add(activityNameMetric);
    context.metrics.add(startTimeMetric);

    // Test null name
    activityNameMetric.key = MetricEnum.ACTIVITY_NAME.getUniqueMetricId();
    // A name metric with a null value must still produce an activity, with a null name.
    activityNameMetric.value = null;
    ApiActivity activity = modelFactory.newActivity(context, DataView.SUMMARY);
    assertNotNull("Failed to create activity with null name", activity);
    assertNull(activity.getName());

    // Test set name
    activityNameMetric.value = activityName;
    // The same context object is reused, so setting the value on the existing metric is enough to
    // change the result.
    activity = modelFactory.newActivity(context, DataView.SUMMARY);
    assertEquals("Failed to process activity name", activityName, activity.getName());

    // Test set start time
    startTimeMetric.key = MetricEnum.START_TIME.getUniqueMetricId();
    // The start time is read from the metric's value string, parsed as epoch milliseconds:
    // "123456789" becomes new Date(123456789L). The timestampMs of 1 is not what is expected in
    // the result.
    startTimeMetric.value = String.valueOf(activityStartTime);
    startTimeMetric.timestampMs = 1L;
    activity = modelFactory.newActivity(context, DataView.SUMMARY);
    assertEquals("Failed to process activity start time",
        new Date(activityStartTime), activity.getStartTime());
  }

  @Test
  public void testApiActivityList() {
    // A null input must give an empty list, not null.
    List<ApiActivity> activities =
        modelFactory.newActivityList(null, DataView.SUMMARY);
    assertEquals("A null context summary didn't return an empty list",
        0, activities.size());
  }

  /**
   * Ensure all validation states map between outside and inside the API
   */
  @Test
  public void testValidationState() {
    // Every internal validation state must have a non-null API counterpart. A new state without a
    // mapping fails here.
    for (Validation.ValidationState state : Validation.ValidationState.values()) {
      assertNotNull(modelFactory.getApiValidationState(state));
    }
  }

  @Test
  public void testHaState() {
    // HBase master BACKUP is reported as STANDBY. NOT_RUNNING gives no HA status at all, which is
    // null.
    for (MasterRoleStatus mode : MasterRoleStatus.values()) {
      ApiRole.HaStatus status = modelFactory.getHaStatus(mode);
      switch (mode) {
        case ACTIVE:
          assertEquals(status, ApiRole.HaStatus.ACTIVE);
          break;
        case BACKUP:
          assertEquals(status, ApiRole.HaStatus.STANDBY);
          break;
        case UNKNOWN:
          assertEquals(status, ApiRole.HaStatus.UNKNOWN);
          break;
        case NOT_RUNNING:
          assertNull(status);
          break;
        default:
          // The default branch catches a constant added to the enum later, forcing this test to be
          // updated along with the mapping.
          fail("Unknown HBase Master HA status: " + mode);
      }
    }

    // For NameNodes, INITIALIZING is folded into UNKNOWN, and NOT_RUNNING again gives null.
    for (NameNodeHAState state : NameNodeHAState.values()) {
      ApiRole.HaStatus status = modelFactory.getHaStatus(state);
      switch (state) {
        case ACTIVE:
          assertEquals(status, ApiRole.HaStatus.ACTIVE);
          break;
        case STANDBY:
          assertEquals(status, ApiRole.HaStatus.STANDBY);
          break;
        case INITIALIZING:
        case UNKNOWN:
          assertEquals(status, ApiRole.HaStatus.UNKNOWN);
          break;
        case NOT_RUNNING:
          assertNull(status);
          break;
        default:
          fail("Unknown HDFS NameNode HA status: " + state);
      }
    }

    // The JobTracker HA states follow the same rules as the NameNode ones: INITIALIZING and
    // UNKNOWN become UNKNOWN, and NOT_RUNNING becomes null.
    for (JTHAServiceState state : JTHAServiceState.values()) {
      ApiRole.HaStatus status = modelFactory.getHaStatus(state);
      switch (state) {
        case ACTIVE:
          assertEquals(status, ApiRole.HaStatus.ACTIVE);
          break;
        case STANDBY:
          assertEquals(status, ApiRole.HaStatus.STANDBY);
          break;
        case INITIALIZING:
        case UNKNOWN:
          assertEquals(status, ApiRole.HaStatus.UNKNOWN);
          break;
        case NOT_RUNNING:
          assertNull(status);
          break;
        default:
          fail("Unknown HDFS NameNode HA status: " + state);
      }
    }
  }

  @Test
  public void testZooKeeperServerMode() {
    // Each internal server mode is mapped to the API constant of the same name. NOT_RUNNING is
    // expected to yield null.
    Map<ZooKeeperServerMode, ApiRole.ZooKeeperServerMode> map
        = Maps.newHashMap();
    map.put(ZooKeeperServerMode.STANDALONE,
        ApiRole.ZooKeeperServerMode.STANDALONE);
    map.put(ZooKeeperServerMode.STANDALONE,
        ApiRole.ZooKeeperServerMode.STANDALONE);
    map.put(ZooKeeperServerMode.REPLICATED_FOLLOWER,
        ApiRole.ZooKeeperServerMode.REPLICATED_FOLLOWER);
    map.put(ZooKeeperServerMode.REPLICATED_LEADER,
        ApiRole.ZooKeeperServerMode.REPLICATED_LEADER);
    map.put(ZooKeeperServerMode.REPLICATED_LEADER_ELECTION,
        ApiRole.ZooKeeperServerMode.REPLICATED_LEADER_ELECTION);
    map.put(ZooKeeperServerMode.REPLICATED_OBSERVER,
        ApiRole.ZooKeeperServerMode.REPLICATED_OBSERVER);
    map.put(ZooKeeperServerMode.UNKNOWN,
        ApiRole.ZooKeeperServerMode.UNKNOWN);
    // The null entry is explicit, but Map.get also returns null for any mode not put in the map,
    // so an unlisted mode is expected to convert to null as well.
    map.put(ZooKeeperServerMode.NOT_RUNNING, null);

    // Every constant of the internal enum is converted and compared with the table, including
    // UNKNOWN and NOT_RUNNING.
    for (ZooKeeperServerMode mode : ZooKeeperServerMode.values()) {
      ApiRole.ZooKeeperServerMode status =
          modelFactory.getZooekeeperServerMode(mode);
      ApiRole.ZooKeeperServerMode expectedStatus = map.get(mode);
      assertEquals(status, expectedStatus);
    }
  }

  /**
   * A null parcel info must make newParcel throw NullPointerException, even with a valid cluster.
   */
  @Test(expected = NullPointerException.class)
  public void testNewParcelNullInfo() {
    DbCluster cluster = mock(DbCluster.class);
    modelFactory.newParcel(cluster, null, DataView.SUMMARY);
  }

  /**
   * A null cluster likewise must raise NullPointerException, even though the info mock is usable.
   */
  @Test(expected = NullPointerException.class)
  public void testNewParcelNullCluster() {
    ClusterParcelStatus.Info info = mock(ClusterParcelStatus.Info.class);
    modelFactory.newParcel(null, info, DataView.SUMMARY);
  }

  @Test
  public void testNewParcel() {
    String product = "productName";
    String version = "productVersion";
    String stage = "DOWNLOADING";
    String clusterName = "clusterName";
    String parcelDisplayName = "Cloudera Runtime";

    DbCluster cluster = mock(DbCluster.class);
    // doReturn is used for stubbing here. The only cluster data read is the name used in the
    // parcel's cluster reference.
    doReturn(clusterName).when(cluster).getName();

    ProductVersion pv = new ProductVersion(product, version);
    ClusterParcelStatus.Info info = mock(ClusterParcelStatus.Info.class);
    doReturn(pv).when(info).getParcel();
    // The stage enum DOWNLOADING is expected to appear in the API as its name string, which is
    // what the stage variable holds.
    doReturn(ParcelStage.DOWNLOADING).when(info).getStage();
    doReturn(parcelDisplayName).when(info).getParcelDisplayName();

    int oldVersion = ApiVersionContext.getVersion();
    try {
      // Version 40 is needed for the display name to be filled in from the info.
      ApiVersionContext.setVersion(40);
      ApiParcel parcel = modelFactory.newParcel(cluster, info, DataView.SUMMARY);
      assertEquals(product, parcel.getProduct());
      assertEquals(version, parcel.getVersion());
      assertEquals(parcelDisplayName, parcel.getDisplayName());
      // The stage is compared as a string with "DOWNLOADING", the name of the ParcelStage constant
      // stubbed above.
      assertEquals(stage, parcel.getStage());
      assertEquals(clusterName, parcel.getClusterRef().getClusterName());
      // In SUMMARY view no state object is attached, so getState is null.
      assertNull(parcel.getState());
    } finally {
      ApiVersionContext.setVersion(oldVersion);
    }
  }

  @Test
  public void testNewParcelWithState() {
    DbCluster cluster = mock(DbCluster.class);
    doReturn("clusterName").when(cluster).getName();

    ProductVersion pv = new ProductVersion("product", "version");
    ClusterParcelStatus.Info info = mock(ClusterParcelStatus.Info.class);
    doReturn(pv).when(info).getParcel();
    doReturn(ParcelStage.DOWNLOADING).when(info).getStage();

    // doReturn on the spy replaces newParcelState without calling the real method. when(...) would
    // invoke it first with a mock whose counts are unset.
    ApiParcelState stateMock = mock(ApiParcelState.class);
    doReturn(stateMock).when(modelFactory).newParcelState(info);

    // Under the FULL view newParcel must attach state by calling newParcelState, and that call is
    // what lets the stubbed mock come back out.
    ApiParcel parcel = modelFactory.newParcel(cluster, info, DataView.FULL);
    assertEquals(parcel.getState(), stateMock);
    // Verifies that FULL view went through newParcelState with the same info object, not through
    // some other path.
    verify(modelFactory).newParcelState(info);
  }

  @Test
  public void testNewParcelState() {
    Long count = 1L;
    Long totalCount = 10L;
    Long progress = 30L;
    Long totalProgress = 300L;

    // The role is given a host and an id so that a stale process linked to it can be described in
    // a warning.
    DbHost host = new DbHost("thehost.com", "thehost", "1.1.1.1", "/default");
    DbRole role = new DbRole("roleName", "roleType");
    role.setHost(host);
    role.setId(1L);

    // One stale process has no role and the other has one. Both must still produce a warning, so
    // the warning count is 2.
    DbProcess proc1 = new DbProcess("procName");
    DbProcess proc2 = new DbProcess("procName2");
    proc2.setRole(role);

    ClusterParcelStatus.Info info = mock(ClusterParcelStatus.Info.class);
    doReturn(count).when(info).getCount();
    doReturn(totalCount).when(info).getTotalCount();
    doReturn(progress).when(info).getProgress();
    doReturn(totalProgress).when(info).getTotalProgress();

    // Two availability errors and an empty mgmt-errors map make up the error input, so the
    // expected error count is 2 + 0 = 2.
    Map<String, Throwable> availErrors = ImmutableMap.of(
        "aError1", new IllegalArgumentException("msg_aError1"),
        "aError2", new IllegalArgumentException("msg_aError2"));

    doReturn(availErrors).when(info).getAvailErrors();

    // The empty map is stubbed and not left null, so the conversion has an empty collection to
    // read.
    doReturn(ImmutableMap.of()).when(info).getMgmtErrors();

    // Each stale process in the active-exceptions set becomes one warning, so two entries give two
    // warnings.
    doReturn(ImmutableSet.of(
        ParcelActiveStatus.StaleProcess.of(proc1),
        ParcelActiveStatus.StaleProcess.of(proc2))).when(info).getActiveExceptions();

    ApiParcelState state = modelFactory.newParcelState(info);
    assertNotNull(state);

    // Count, total count, progress and total progress are expected to pass through unchanged, for
    // example progress 30 of 300.
    assertEquals(state.getCount(), count);
    assertEquals(state.getTotalCount(), totalCount);
    assertEquals(state.getProgress(), progress);
    assertEquals(state.getTotalProgress(), totalProgress);
    // Only the sizes are checked. The exception messages are not compared.
    assertEquals(state.getErrors().size(), 2);
    assertEquals(state.getWarnings().size(), 2);
  }

  @Test(expected = NullPointerException.class)
  public void testNewParcelStateNullCluster() {
    // Passing null info must throw NullPointerException, not give an empty state.
    modelFactory.newParcelState(null);
  }

  @Test
  public void testNewParcelUsage() {
    // Runs inside a transaction that is rolled back afterwards, so whatever newParcelUsage touches
    // in the database leaves no trace.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = mock(DbCluster.class);
        DbRelease release = mock(DbRelease.class);
        DbHost host = mock(DbHost.class);
        DbService service = mock(DbService.class);
        DbRole role = mock(DbRole.class);
        DbProcess process = mock(DbProcess.class);
        DbProcessHeartbeat phb = mock(DbProcessHeartbeat.class);
        ProcessStatus ps = mock(ProcessStatus.class);

        // The running process reports product1 1.0.0 as in use, the same pair as the cluster's
        // single activated release. That match is what makes the parcel counted and activated
        // below.
        Map<String, String> parcelsInUse = ImmutableMap.of("product1", "1.0.0");

        when(release.getProduct()).thenReturn("product1");
        when(release.getVersion()).thenReturn("1.0.0");

        when(ps.getParcelsInUse()).thenReturn(parcelsInUse);
        when(phb.getStatus()).thenReturn(ps);

        when(process.getName()).thenReturn("process1");
        // Only a running process with a heartbeat is stubbed. Its heartbeat status carries the
        // parcels-in-use map the factory reads.
        when(process.isRunning()).thenReturn(true);
        when(process.getProcessHeartbeat()).thenReturn(phb);


        when(service.getId()).thenReturn(3L);
        when(service.getName()).thenReturn("service1");


        when(role.getRoleType()).thenReturn("NAMENODE");
        when(role.getId()).thenReturn(2L);
        when(role.getName()).thenReturn("role1");
        when(role.getService()).thenReturn(service);
        when(role.getImmutableProcesses()).thenReturn(ImmutableSet.of(process));

        when(host.getName()).thenReturn("hostname1");
        when(host.getId()).thenReturn(1L);
        when(host.getHostId()).thenReturn("hostId1");
        when(host.getRackId()).thenReturn("/rack1");
        when(host.getRoles()).thenReturn(ImmutableSet.of(role));

        // The cluster owns one host with one role with one process, giving a single rack, host,
        // role and parcel in the usage tree.
        when(cluster.getActivatedReleases()).thenReturn(ImmutableSet.of(release));
        when(cluster.getHosts()).thenReturn(ImmutableSet.of(host));
        when(cluster.getName()).thenReturn("cluster1");

        // The usage is built rack, then host, then role, then the parcel references of each role,
        // with a separate flat list of parcels and their process counts.
        ApiParcelUsage usage = modelFactory.newParcelUsage(cluster);

        // getOnlyElement throws unless exactly one rack is present, so this also checks that no
        // extra racks are made.
        ApiParcelUsageRack apiRack = Iterables.getOnlyElement(usage.getRacks());
        assertEquals(apiRack.getRackId(), "/rack1");

        ApiParcelUsageHost apiHost = Iterables.getOnlyElement(apiRack.getHosts());
        assertEquals(modelFactory.newHostRef("hostId1", "hostname1"), apiHost.getHostRef());

        ApiParcelUsageRole apiRole = Iterables.getOnlyElement(apiHost.getRoles());
        assertEquals(new ApiRoleRef("cluster1", "service1", "role1"), apiRole.getRoleRef());

        // The expected reference has a null last argument, so the parcel reference built by the
        // factory must leave that field null too.
        ApiParcelRef eParcelRef = new ApiParcelRef("cluster1", "product1", "1.0.0", null);
        assertEquals(eParcelRef, Iterables.getOnlyElement(apiRole.getParcelRefs()));

        ApiParcelUsageParcel apiParcel = Iterables.getOnlyElement(usage.getParcels());
        assertEquals(eParcelRef, apiParcel.getParcelRef());
        // One running process uses product1 1.0.0, so the process count is 1, and the parcel is
        // flagged activated because it is in the activated release set.
        assertEquals(1, apiParcel.getProcessCount().intValue());
        assertEquals(true, apiParcel.isActivated());
      }
    });
  }

  @Test
  public void testNewHdfsFile() {
    // A directory status with distinct values in each field, so a swapped field such as
    // modification time with access time would fail an assertion.
    FileStatus file = new FileStatus(
        10L,                                                  // length
        true,                                                 // isdir
        3,                                                    // replication
        128L,                                                 // block size
        15L,                                                  // mod time
        20L,                                                  // access time
        new TestUtils.TestFsPermissionImpl((short) 317),      // permission
        "hdfs",                                               // owner
        "supergroup",                                         // group
        new TestUtils.TestPathImpl("/abc"));                  // path

    // The absolute path is taken from the path's URI path component, "/abc" here.
    ApiHdfsFile f = modelFactory.newHdfsFile(file);
    assertEquals(file.getPath().toUri().getPath(), f.getAbsolutePath());
    assertEquals(file.getLen(), f.getLength());
    assertEquals(file.isDir(), f.isDir());
    assertEquals(file.getReplication(), f.getReplication());
    assertEquals(file.getBlockSize(), f.getBlockSize());
    // Times in epoch milliseconds become Date objects: 15L becomes new Date(15L) and 20L becomes
    // new Date(20L).
    assertEquals(new Date(file.getModificationTime()), f.getModificationTime());
    assertEquals(new Date(file.getAccessTime()), f.getAccessTime());
    // Permissions come across as the short form of the permission object, compared with its own
    // toShort so no particular bit value is assumed.
    assertEquals(file.getPermission().toShort(), f.getPermission());
    assertEquals(file.getOwner(), f.getOwner());
    assertEquals(file.getGroup(), f.getGroup());
  }

  @Test
  public void testNewHdfsSnapshot() {
    // The descriptor holds the snapshot name, the original path, the snapshot path and a creation
    // time in milliseconds.
    HdfsSnapshotDescriptor hsd = new HdfsSnapshotDescriptor("foo", "/a/b",
        "/a/.snapshot/foo/b", 123L);
    ApiHdfsSnapshot s = modelFactory.newHdfsSnapshot(hsd);
    assertEquals(hsd.getName(), s.getSnapshotName());
    assertEquals(hsd.getPath(), s.getPath());
    assertEquals(hsd.getSnapshotPath(), s.getSnapshotPath());
    // The creation time of 123 ms must turn into new Date(123L).
    assertEquals(new Date(hsd.getCreationTime()), s.getCreationTime());
  }

  @Test
  public void testApiServiceTypeList() {
    // Naming the mocks only makes failure messages show s1 and s2. Each handler contributes just
    // its service type string.
    ServiceHandler s1 = mock(ServiceHandler.class, "s1");
    ServiceHandler s2 = mock(ServiceHandler.class, "s2");
    when(s1.getServiceType()).thenReturn("service1");
    when(s2.getServiceType()).thenReturn("service2");

    ApiServiceTypeList list = modelFactory
        .newServiceTypeList(ImmutableList.of(s1, s2));
    // Two handlers give exactly two type names, and each stubbed name must be present. Order is
    // not checked.
    assertEquals(2, list.getTypeNames().size());
    assertTrue(list.getTypeNames().contains("service1"));
    assertTrue(list.getTypeNames().contains("service2"));
  }

  /**
   * Before API version 40, CM password configs are not redacted in the full
   * view for admins unless redaction is enabled.
   */
  @Test
  public void testApiConfigRedactionv33() {
    // The config mock only supplies a value. Redaction is decided by the param spec, the view, the
    // API version, the redaction flag and the current user's role.
    DbConfig cfg = mock(DbConfig.class);
    when(cfg.getValueCoercingNull()).thenReturn("aPassword");

    int oldVersion = ApiVersionContext.getVersion();
    // Both the version and the global redaction flag are saved and restored in finally, because
    // this test changes each several times.
    boolean oldRedaction = ApiResponseRedaction.getApiRedaction();
    try {
      ApiVersionContext.setVersion(33);

      // The no-argument setter re-reads the redaction setting. With the system property unset
      // here, an admin's FULL view at version 33 is expected to show the plain value.
      ApiResponseRedaction.setApiRedaction();

      ParamSpec<?> pspec = MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_PASSWORD;
      ApiConfig ac = modelFactory.newConfig(cfg, pspec, null, DataView.FULL, null);
      assertEquals("aPassword", ac.getValue());

      // EXPORT_REDACTED hides the password even at version 33 with redaction off, replacing the
      // whole value with "REDACTED".
      ac = modelFactory.newConfig(cfg, pspec, null, DataView.EXPORT_REDACTED, null);
      assertEquals("REDACTED", ac.getValue());

      // Check hdfs safety valve redaction.
      DbConfig cfgSafety = mock(DbConfig.class);
      // Safety-valve configs are key=value text. Only the value after "PASSWORD=" is replaced, so
      // "PASSWORD=REDACTED" is expected and not a blank.
      when(cfgSafety.getValueCoercingNull()).thenReturn("PASSWORD=p@55w0rd");
      ParamSpec<?> pSafety = HdfsParams.HDFS_CLIENT_CONFIG_ENV_SAFETY_VALVE;

      ApiConfig acSafety = modelFactory.newConfig(cfgSafety, pSafety, null, DataView.FULL, null);
      assertEquals("PASSWORD=p@55w0rd", acSafety.getValue());

      acSafety = modelFactory.newConfig(cfgSafety, pSafety, null, DataView.EXPORT_REDACTED, null);
      assertEquals("PASSWORD=REDACTED", acSafety.getValue());

      // Check the system property
      try {
        // The property is set before setApiRedaction() re-reads it. Setting it afterwards would
        // not change the global flag.
        System.setProperty("com.wellerix.api.redaction", "true");
        ApiResponseRedaction.setApiRedaction();

        // A second factory is built after the flag changes, and its FULL view now redacts the
        // password for an admin at version 33.
        ApiModelFactory modelFactory2 = new ApiModelFactory(
            ScmDAOFactory.getSingleton(), sdp);

        ac = modelFactory2.newConfig(cfg, pspec, null, DataView.FULL, null);
        assertEquals("REDACTED", ac.getValue());
      } finally {
        // The property is cleared in an inner finally so it cannot leak into other tests, even if
        // the assertion above fails.
        System.clearProperty("com.wellerix.api.redaction");
      }
      // The redaction setting is re-read globally
      ApiResponseRedaction.setApiRedaction();
      // After the property is cleared and the flag re-read, the first factory shows the plain
      // password again. The flag is read globally and not fixed when a factory is built.
      ac = modelFactory.newConfig(cfg, pspec, null, DataView.FULL, null);
      assertEquals("aPassword", ac.getValue());
      // Non-admin users get redacted values
      currentUserMgr.setUserRole(UserRole.ROLE_USER);
      // With the current user downgraded to a plain user role, the same FULL view at version 33
      // returns "REDACTED".
      ac = modelFactory.newConfig(cfg, pspec, null, DataView.FULL, null);
      assertEquals("REDACTED", ac.getValue());
    } finally {
      ApiVersionContext.setVersion(oldVersion);
      // The boolean overload restores the exact earlier flag instead of re-reading the property.
      ApiResponseRedaction.setApiRedaction(oldRedaction);
    }
  }

  /**
   * API should redact CM password-config for all versions 40+.
   */
  @Test
  public void testApiConfigRedactionv40() {
    DbConfig cfg = mock(DbConfig.class);
    when(cfg.getValueCoercingNull()).thenReturn("aPassword");

    boolean oldRedaction = ApiResponseRedaction.getApiRedaction();
    int oldVersion = ApiVersionContext.getVersion();
    // The version and flag are set before the try, so a failure in setup skips the restore. The
    // assertion itself is covered by finally.
    ApiVersionContext.setVersion(40);
    ApiResponseRedaction.setApiRedaction();
    try {
      ParamSpec<?> pspec = MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_PASSWORD;
      ApiConfig ac = modelFactory.newConfig(cfg, pspec, null, DataView.FULL, null);
      // From version 40 the password is redacted even in the FULL view, with the property unset
      // and the default user role.
      assertEquals("REDACTED", ac.getValue());
    } finally {
      ApiVersionContext.setVersion(oldVersion);
      ApiResponseRedaction.setApiRedaction(oldRedaction);
    }

  }

  @Test
  public void testApiConfigRedaction() {
    DbConfig cfg = mock(DbConfig.class);
    when(cfg.getValueCoercingNull()).thenReturn("aPassword");

    // Only the flag is saved. The test runs at whatever version the base test class set up.
    boolean oldRedaction = ApiResponseRedaction.getApiRedaction();

    // With the property unset, re-reading the setting turns redaction on at this version, so the
    // FULL view gives "REDACTED".
    ApiResponseRedaction.setApiRedaction();

    ParamSpec<?> pspec = MgmtParams.FIREHOSE_ACTIVITY_MONITOR_DATABASE_PASSWORD;
    ApiConfig ac = modelFactory.newConfig(cfg, pspec, null, DataView.FULL, null);
    assertEquals("REDACTED", ac.getValue());

    try {
      // An explicit "false" turns redaction off once re-read, and a factory built afterwards
      // returns the plain password.
      System.setProperty("com.wellerix.api.redaction", "false");
      ApiResponseRedaction.setApiRedaction();

      ApiModelFactory modelFactory2 = new ApiModelFactory(
          ScmDAOFactory.getSingleton(), sdp);

      ac = modelFactory2.newConfig(cfg, pspec, null, DataView.FULL, null);
      assertEquals("aPassword", ac.getValue());
    } finally {
      System.clearProperty("com.wellerix.api.redaction");
      // Both the property and the flag are put back, so later tests see the earlier redaction
      // setting.
      ApiResponseRedaction.setApiRedaction(oldRedaction);
    }
  }

  @Test
  public void testApiConfigSensitive() {
    DbConfig cfg = mock(DbConfig.class);
    // One spec is an access key for external accounts and the other a plain boolean HDFS setting,
    // giving one sensitive and one non-sensitive case.
    ParamSpec<?> pspec = ExternalAccountParams.AWS_ACCESS_KEY;

    ParamSpec<?> pspec2 = HdfsParams.AUTOFAILOVER_ENABLED;

    int oldVersion = ApiVersionContext.getVersion();
    try {
      // At the minimum version of the external-accounts feature the sensitive flag is filled in:
      // true for the key and false for the HDFS setting.
      ApiVersionContext.setVersion(ApiFeature.EXTERNAL_ACCOUNTS.getMinVersion());
      ApiConfig ac = modelFactory.newConfig(cfg, pspec, null, DataView.FULL, null);
      assertTrue(ac.getSensitive());
      ApiConfig ac2 = modelFactory.newConfig(cfg, pspec2, null, DataView.FULL, null);
      assertFalse(ac2.getSensitive());


      // One version below that minimum, the sensitive field is left null and not false.
      ApiVersionContext.setVersion(ApiFeature.EXTERNAL_ACCOUNTS.getMinVersion() - 1);
      ac = modelFactory.newConfig(cfg, pspec, null, DataView.FULL, null);
      assertNull(ac.getSensitive());
    } finally {
      ApiVersionContext.setVersion(oldVersion);
    }
  }

  @Test
  public void testApiMetricSchema() throws IOException, NoSuchAlgorithmException {
    List<MetricInfo> metrics = generateTestMetrics();
    MetricInfo metric = metrics.get(0);

    // We modify the schema temporarily during the test, so we keep a
    // reference to the current listing so we can then restore it afterwards
    MetricSchema initialSchema = MetricSchema.getCurrentSchema();

    // initialize metric schema with specified test metrics only
    MetricSchema localSchema = new MetricSchema();
    // A fresh schema holding only the single test metric is installed as the current schema, so
    // the lookup by newMetricSchema finds this metric and its sources.
    localSchema.initialize(ImmutableList.of(metric));
    // updateSchema replaces global state, so the earlier schema saved above is put back in
    // finally.
    MetricSchema.updateSchema(localSchema);

    try {
      // newMetricSchema is static, so the spy is not involved here.
      ApiMetricSchema schema = ApiModelFactory.newMetricSchema(metric);

      // The expected name differs from the JSON name "maps_running" by a "_rate" suffix, and the
      // metric is also expected to be reported as a counter.
      assertEquals("maps_running_rate", schema.getName());
      assertEquals("seconds", schema.getUnitDenominator());
      assertEquals("percent", schema.getUnitNumerator());
      List<String> aliases = schema.getAliases();
      // The aliases are expected in reverse of their JSON order: "alias_one" first and
      // "alias_zero" second.
      assertEquals("alias_zero", aliases.get(1));
      assertEquals("alias_one", aliases.get(0));
      assertTrue(schema.getIsCounter());
      Map<String, List<String>> sources = schema.getSources();
      // Sources follow the metric_source defined in generateTestMetrics.
      assertTrue(sources.containsKey("ACTIVITY"));
      List<String> versions = sources.get("ACTIVITY");
      // The ACTIVITY source from the JSON must show up as the version range string asserted here,
      // and the other range string must not be present.
      assertTrue(versions.contains("[CDH 4.0.0..CDH 5.0.0)"));
      assertFalse(versions.contains("[CM -1.0.0..CM -1.0.0]"));
    } finally {
      // restore metrics
      MetricSchema.updateSchema(initialSchema);
    }
  }

  /**
   * Parses one metric from an inline JSON string with Jackson and returns it in a one-element
   * list.
   */
  private List<MetricInfo> generateTestMetrics() throws IOException {
    List<MetricInfo> metrics = Lists.newArrayList();
    // The JSON gives an id, a name, an activity context, a per-context metric source, units,
    // aliases, a collection frequency and a "counter" attribute. The metric schema test relies on
    // the name, units, aliases, source and counter fields.
    String testMetricJson = "{" + "\"id\": 3," + "\"name\": \"maps_running\","
        + "\"context\": [\"activity\"]," + "\"metric_source\": "
        + "{" + "  \"ACTIVITY\": {" + "    \"cdh3\": \"amon\","
        + "    \"cdh4\": \"amon\"" + "  }" + "}," + "\"type\": \"long\","
        + "\"units\": " + "{" + "  \"numerator\": \"percent\","
        + "  \"denominator\": \"seconds\"" + "}," + "\"test_value\": 0.0,"
        + "\"aliases\": [" + "\"alias_zero\", " + "\"alias_one\"" + "],"
        + "\"collectionFrequencyMs\": 60000," + "\"attrs\": [" + "\"counter\""
        + "]" + "}";
    // A plain ObjectMapper is used, so the JSON field names must match what MetricInfo binds.
    ObjectMapper om = new ObjectMapper();
    MetricInfo metric =
        om.readValue(testMetricJson.getBytes(), MetricInfo.class);
    metrics.add(metric);

    return metrics;
  }

  /**
   * Populate ApiTimeSeriesEntityType from collected type
   */
  @Test
  public void testApiTimeSeriesEntityType() {
    // Every registered entity type is converted with the static factory method and compared field
    // by field with its source.
    for (TimeSeriesEntityType type : TimeSeriesEntityType.getAllTypes()) {
      ApiTimeSeriesEntityType apiType =
              ApiModelFactory.newMetricEntityType(type);
      assertEquals(type.toString(), apiType.getName());
      assertEquals(type.getCategory(), apiType.getCategory());
      assertEquals(type.getDescription(), apiType.getDescription());
      assertEquals(type.getDisplayName(), apiType.getDisplayName());
      assertEquals(type.getEntityDisplayNameFormat(),
          apiType.getEntityDisplayNameFormat());
      assertEquals(type.getNameForAggregateMetrics(),
          apiType.getNameForCrossEntityAggregateMetrics());

      // A type with no name format is expected to produce an empty list, not null, so null is
      // normalised before comparing.
      List<NameComponent> nameComponents = type.getNameFormat();
      if (nameComponents == null) {
        nameComponents = Lists.newArrayList();
      }

      List<String> names = Lists.newArrayList();
      for (NameComponent component : nameComponents) {
        names.add(component.getAttribute().toString());
      }
      assertTrue(Objects.equal(names, apiType.getEntityNameFormat()));

      // Set-difference check: each API attribute name must be in the expected set and is removed
      // from it, and an empty set at the end means neither side has a name the other lacks.
      Set<String> attrNames = Sets.newHashSet();
      for (TimeSeriesAttribute attr : type.getImmutableAttributes()) {
        attrNames.add(attr.toString());
      }
      // A repeated name on the API side fails, because it is removed the first time and missing
      // the second.
      for (String attrName : apiType.getImmutableAttributeNames()) {
        assertTrue(attrNames.contains(attrName));
        attrNames.remove(attrName);
      }
      assertTrue(attrNames.size() == 0);

      // The same set is reused for mutable attributes. It is empty at this point because the check
      // above has just passed.
      for (TimeSeriesAttribute attr : type.getMutableAttributes()) {
        attrNames.add(attr.toString());
      }
      for (String attrName : apiType.getMutableAttributeNames()) {
        assertTrue(attrNames.contains(attrName));
        attrNames.remove(attrName);
      }
      assertTrue(attrNames.size() == 0);

      // Parent types are compared by their string names using the same remove-and-check pattern.
      Set<TimeSeriesEntityType> parents = type.getParents();
      Set<String> parentNames = Sets.newHashSet();
      for (TimeSeriesEntityType parentType : parents) {
        parentNames.add(parentType.toString());
      }
      for (String parentName : apiType.getParentMetricEntityTypeNames()) {
        assertTrue(parentNames.contains(parentName));
        parentNames.remove(parentName);
      }
      assertTrue(parentNames.size() == 0);
    }
  }

  /**
   * Populate ApiTimeSeriesEntityAttribute from collected type
   */
  @Test
  public void testApiTimeSeriesEntityAttributes() {
    // Each registered attribute must convert with its name, display name, description and
    // case-sensitivity flag unchanged.
    for (TimeSeriesAttribute attr :
            TimeSeriesAttribute.getAllAttributes()) {
      ApiTimeSeriesEntityAttribute apiAttr =
              ApiModelFactory.newMetricEntityAttribute(attr);
      assertEquals(attr.toString(), apiAttr.getName());
      assertEquals(attr.getDisplayName(), apiAttr.getDisplayName());
      assertEquals(attr.getDescription(), apiAttr.getDescription());
      assertEquals(attr.isValueCaseSensitive(),
          apiAttr.getIsValueCaseSensitive());
    }
  }

  @Test
  public void testNewYarnApplication() {
    // The mock supplies every getter that newYarnApplication reads, including the allocation
    // counters added in later API versions.
    YarnApplication ya = mock(YarnApplication.class);
    when(ya.getId()).thenReturn("id1");
    when(ya.getName()).thenReturn("name1");
    when(ya.getUser()).thenReturn("user1");
    when(ya.getSyntheticAttributes()).thenReturn(ImmutableMap.of());
    // A Joda Instant created now serves as the start time. Its value is not checked.
    when(ya.getStartTime()).thenReturn(new Instant());
    when(ya.getApplicationTags()).thenReturn(ImmutableList.of("foo"));
    when(ya.getAllocatedMemorySeconds()).thenReturn(1234L);
    when(ya.getAllocatedVcoreSeconds()).thenReturn(5678L);
    when(ya.getAllocatedMB()).thenReturn(123);
    when(ya.getAllocatedVCores()).thenReturn(1);
    when(ya.getRunningContainers()).thenReturn(3);

    int oldVersion = ApiVersionContext.getVersion();
    try {
      // At version 11 the tags and the memory and vcore seconds are left null even though the mock
      // provides them.
      ApiVersionContext.setVersion(11);
      ApiYarnApplication apiYA = modelFactory.newYarnApplication(ya);
      assertNull(apiYA.getApplicationTags());
      assertNull(apiYA.getAllocatedMemorySeconds());
      assertNull(apiYA.getAllocatedVcoreSeconds());

      // From version 12 all the allocation fields pass through: 1234 memory-seconds, 5678
      // vcore-seconds, 123 MB, 1 vcore and 3 containers.
      ApiVersionContext.setVersion(12);
      apiYA = modelFactory.newYarnApplication(ya);
      assertEquals(ImmutableList.of("foo"), apiYA.getApplicationTags());
      assertEquals(1234, apiYA.getAllocatedMemorySeconds().longValue());
      assertEquals(5678, apiYA.getAllocatedVcoreSeconds().longValue());
      assertEquals(123, apiYA.getAllocatedMB().intValue());
      assertEquals(1, apiYA.getAllocatedVCores().intValue());
      assertEquals(3, apiYA.getRunningContainers().intValue());
    } finally {
      ApiVersionContext.setVersion(oldVersion);
    }
  }

  @Test
  public void testHostRefAPIVersion() {
    int oldVersion = ApiVersionContext.getVersion();
    try {
      // At version 31 the host reference carries both the host id and the host name.
      ApiVersionContext.setVersion(31);
      DbHost host = mock(DbHost.class);
      when(host.getName()).thenReturn("foohost");
      when(host.getHostId()).thenReturn("1234");
      ApiHostRef actualHostRef = modelFactory.newHostRef(host);
      assertEquals(new ApiHostRef("1234", "foohost"), actualHostRef);
      // At version 30 only the id is set, matching the one-argument ApiHostRef constructor.
      ApiVersionContext.setVersion(30);
      actualHostRef = modelFactory.newHostRef(host);
      assertEquals(new ApiHostRef("1234"), actualHostRef);
    } finally {
      ApiVersionContext.setVersion(oldVersion);
    }
  }

  @Test
  public void testApiServiceRefVersionCompat() throws Exception {
    int oldVersion = ApiVersionContext.getVersion();
    try {
      // Real cluster and service objects are used, so newServiceRef reads real getters and not
      // mocks.
      DbCluster cluster = new DbCluster("cluster", 6L);
      DbService service = new DbService(cluster, "hdfs1", "HDFS");
      service.setDisplayName("hdfsServiceDisplayName");

      // From version 32 the service reference includes the display name and the service type.
      ApiVersionContext.setVersion(32);
      ApiServiceRef serviceRef32 = modelFactory.newServiceRef(service);
      assertEquals("hdfsServiceDisplayName", serviceRef32.getServiceDisplayName());
      assertEquals("HDFS", serviceRef32.getServiceType());

      // At version 31 both fields are left null.
      ApiVersionContext.setVersion(31);
      ApiServiceRef serviceRef31 = modelFactory.newServiceRef(service);
      assertNull(serviceRef31.getServiceDisplayName());
      assertNull(serviceRef31.getServiceType());
    } finally {
      ApiVersionContext.setVersion(oldVersion);
    }
  }

  @Test
  public void testQueryHealthRanking() {
    // Feeds every health summary value through the MAX_HEALTH combiner. Passing means no pair
    // throws.
    testRanks(EnumSet.allOf(ApiHealthSummary.class), ApiModelFactory.MAX_HEALTH);
  }

  @Test
  public void testQueryStalenessStatusRanking() {
    testRanks(EnumSet.allOf(ApiConfigStalenessStatus.class), ApiModelFactory.MAX_STALENESS);
  }

  /**
   * Calls the combiner once for each unordered pair, first element with later element, and ignores
   * the results. A set of 4 values gives 3+2+1 = 6 calls. Only the absence of an exception is
   * checked.
   */
  private <T> void testRanks(Set<T> set, BiFunction<T, T, T> function) {
    List<T> list = Lists.newArrayList(set);
    // Pairs are taken only with i < j, so each pair is tried in a single order and a value is
    // never paired with itself.
    for (int i = 0; i < list.size() - 1; i++) {
      for (int j = i + 1; j < list.size(); j++) {
        function.apply(list.get(i), list.get(j));
      }
    }
  }

  @Test
  public void testApiClusterType() {
    // A version-6 cluster mock, stubbed like testCluster, so that newCluster runs in SUMMARY view.
    DbCluster c = mock(DbCluster.class);
    when(c.getId()).thenReturn(123L);
    when(c.getName()).thenReturn("name1");
    when(c.getDisplayName()).thenReturn("prettyname1");
    when(c.getVersion()).thenReturn(6L);
    when(c.getCdhVersion()).thenReturn(CdhReleases.CDH6_1_0);
    when(c.getUuid()).thenReturn("UUID");
    when(c.checkMaintenanceMode()).thenReturn(MaintenanceMode.off(null));

    int oldVersion = ApiVersionContext.getVersion();
    try {

      // At version 31 the cluster type is left null.
      ApiVersionContext.setVersion(31);
      ApiCluster apiC = modelFactory.newCluster(c, DataView.SUMMARY);
      assertNull(apiC.getClusterType());

      // From version 32 some cluster type is filled in. Only non-null is checked, not which type.
      ApiVersionContext.setVersion(32);
      apiC = modelFactory.newCluster(c, DataView.SUMMARY);
      assertNotNull(apiC.getClusterType());
    } finally {
      ApiVersionContext.setVersion(oldVersion);
    }
  }

  @Test
  public void createServiceVersion() {
    // Service mock with the fields newService reads in SUMMARY view, including a fixed service
    // version and FRESH staleness.
    DbService s = mock(DbService.class);
    when(s.getId()).thenReturn(123L);
    when(s.getName()).thenReturn("name1");
    when(s.getDisplayName()).thenReturn("prettyname1");
    when(s.getServiceType()).thenReturn("HDFS");
    when(s.getServiceVersion()).thenReturn(CdhReleases.CDH7_1_0);
    when(s.checkMaintenanceMode()).thenReturn(MaintenanceMode.off(null));
    when(s.getConfigStalenessStatus()).thenReturn(ConfigStalenessStatus.FRESH);

    int oldVersion = ApiVersionContext.getVersion();

    // An entity manager is opened against the test persistence unit and closed in finally.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);

    try {
      // The calls run in a transaction opened for rollback and read-only use, so nothing they do
      // is kept.
      cmfEM.beginForRollbackAndReadonly();

      // At version 41 the service version appears as the string form of the release.
      ApiVersionContext.setVersion(41);
      ApiService apiS = modelFactory.newService(s, DataView.SUMMARY);
      assertEquals(apiS.getServiceVersion(), CdhReleases.CDH7_1_0.toString());

      // At version 40 the service version is left null.
      ApiVersionContext.setVersion(40);
      apiS = modelFactory.newService(s, DataView.SUMMARY);
      assertNull(apiS.getServiceVersion());

    } finally {
      ApiVersionContext.setVersion(oldVersion);
      cmfEM.close();
    }
  }

}
