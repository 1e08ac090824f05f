/*
 * Tests EventDao by publishing events into a real EventCatcherService and querying them back
 * through a NormalizingQueryAPI handed to the DAO by a mocked MgmtServiceLocator. Each test
 * publishes with publishEventNoThreading, calls forceUpdate, and then calls findEvents with a list
 * of Filter objects, a time window and two trailing int arguments. The tests cover severity, log
 * level, numeric, boolean, alert, content and entity-name filters, OR'd values, escaping and
 * invalid input. Other tests check only the static filter tables on EventDao and EventAttribute,
 * so the filter definitions, typeahead generators and orrable flags stay consistent.
 */
package com.wellerix.server.web.cmf.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.HealthEvent;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.eventcatcher.server.EventCatcherService;
import com.wellerix.cmf.eventcatcher.server.NormalizingQueryAPI;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.filter.CompareType;
import com.wellerix.filter.Filter;
import com.wellerix.filter.FilterDefinition;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.filter.AutoCompleteFilterDefinition;
import com.wellerix.server.web.cmf.EventsTypeaheadController;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.logs.LogLevel;
import com.wellerix.server.web.common.CurrentUser;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Builds on BaseTest, whose shr, appCtxUtil, currentUserMgr, emf and runInTransaction members are
 * used below without being declared here.
 */
public class EventDaoTest extends BaseTest  {
  /**
   * Setup creates and starts a new service before every test and stops it afterwards, so events
   * published in one test are never seen by another.
   */
  private EventCatcherService service;
  /**
   * The setup method builds this DAO over the per-test service, so its queries see only events
   * that the current test published to the field service.
   */
  private EventDao dao;
  
  @Before
  public void setupEventServer() throws Exception {
    service = new EventCatcherService();
    service.start();
    // The NormalizingQueryAPI wraps the live service, and the DAO reaches it only through the
    // mocked locator's getEventStoreQueryProxy.
    dao = createEventDao(new NormalizingQueryAPI(service));
  }

  @After
  public void stopEventServer() throws EnterpriseServiceException {
    // Tests that create their own local EventCatcherService are not covered by this stop; it only
    // stops the field instance.
    service.stop();
  }

  /**
   * Lets tests build a DAO over any query API, including a service they started themselves,
   * without a real service locator.
   */
  private EventDao createEventDao(EventStoreQueryAPI api) throws Exception {
    MgmtServiceLocator mgmtServiceLocator = mock(MgmtServiceLocator.class);
    // Only this locator method is stubbed; any other method called on the mock returns Mockito's
    // default value, such as null for object return types.
    when(mgmtServiceLocator.getEventStoreQueryProxy()).thenReturn(api);

    // shr comes from the base test class and is passed through unchanged.
    return new EventDao(mgmtServiceLocator, shr);
  }

  @Test
  public void testFiltersPresent() throws Exception {
    // Starts as the set of names of all filterable attributes, and then each name that has a
    // matching filter definition is removed.
    final Set<String> absent = Sets.newHashSet();

    // Fill the set with all the EventAttributes that aren't explicitly
    // hidden.
    for (final EventAttribute attribute : EventAttribute.values()) {
      // Attributes in HIDDEN_ATTRIBUTES are exempt from needing a filter.
      if (!EventDao.HIDDEN_ATTRIBUTES.contains(attribute)) {
        absent.add(attribute.name());
      }
    }

    // A definition counts only when its property name equals the enum constant's name exactly,
    // because the set holds attribute.name() values.
    for (FilterDefinition fd : dao.eventFilters()) {
      absent.remove(fd.getPropertyName());
    }

    // Any name left over is an attribute without a filter, and the failure message lists every
    // such name.
    assertTrue(
        "The following event attributes need filters defined: " + absent,
        absent.isEmpty());
  }
  
  @Test
  public void testNoFilters() throws Exception {
    // Publishes 25 events with no attributes at timestamps 0, 100, ..., 2400 ms.
    for(int i = 0; i < 25; i++) { 
      SimpleEvent event = new SimpleEvent("contents", new Date(i * 100));
      service.publishEventNoThreading(event);
    }
    // Every test that publishes events calls forceUpdate before querying, so the store has taken
    // in the events before findEvents runs.
    service.forceUpdate();
    // With an empty filter list, only the 0..2500 window bounds the result, and it spans every
    // timestamp from 0 to 2400, so all 25 events are expected.
    List<Event> results = dao.findEvents(Collections.<Filter>emptyList(), 0L, 2500L, 0, 25);
    service.stop();
    assertEquals(25, results.size());
  }

  @Test
  public void testNoEntityManagerForUserWithoutGlobalRead() throws Exception {
    service.publishEventNoThreading(new SimpleEvent("contents", new Date(100)));
    service.forceUpdate();
    // A mocked user manager answers every authority check with false.
    appCtxUtil.addBean(CurrentUserManager.class, mock(CurrentUserManager.class));
    // The cache is cleared so the current user is looked up again through the mocked manager
    // rather than served from an earlier test's cached state.
    CurrentUser.clearCache();
    try {
      // No entity manager: the user's clusters are unknown, so no event is shown.
      assertTrue(dao.findEvents(Collections.<Filter>emptyList(), 0L, 200L, 0, 10).isEmpty());
    } finally {
      // The original manager is restored and the cache cleared again in finally, so a failed
      // assertion cannot leave later tests running as the restricted user.
      appCtxUtil.addBean(CurrentUserManager.class, currentUserMgr);
      CurrentUser.clearCache();
    }
  }

  @Test
  public void testSeverityFilter() throws Exception {
    // Publishes one event per severity, using the severity name both as content and as the
    // SEVERITY attribute, so each result's content identifies its severity.
    for (EventSeverity severity : EventSeverity.values()) {
      SimpleEvent event = new SimpleEvent(severity.name(), new Date(0),
          new EventAttributeMapBuilder().put(EventAttribute.SEVERITY,
              severity.name()).build());
      service.publishEventNoThreading(event);
    }

    service.forceUpdate();

    // An EQ filter on CRITICAL must return exactly the single CRITICAL event.
    Filter f = new Filter(EventAttribute.SEVERITY.name(),
        CompareType.EQ, EventSeverity.CRITICAL.name());
    List<Event> results = dao.findEvents(Arrays.asList(f), 0L, 100L, 0, 25);
    assertEquals(1, results.size());
    assertEquals(EventSeverity.CRITICAL.name(), results.get(0).getContent());

    // The test expects LT CRITICAL to return IMPORTANT and INFORMATIONAL, so severities compare by
    // rank rather than by string order.
    f = new Filter(EventAttribute.SEVERITY.name(),
        CompareType.LT, EventSeverity.CRITICAL.name());
    results = dao.findEvents(Arrays.asList(f), 0L, 100L, 0, 25);
    assertEquals(2, results.size());
    Set<String> contents = getContentsFromResults(results);
    assertTrue(contents.contains(EventSeverity.IMPORTANT.name()));
    assertTrue(contents.contains(EventSeverity.INFORMATIONAL.name()));

    // GTE INFORMATIONAL is expected to match all three published severities, which means
    // INFORMATIONAL is treated as the lowest rank.
    f = new Filter(EventAttribute.SEVERITY.name(),
        CompareType.GTE, EventSeverity.INFORMATIONAL.name());
    results = dao.findEvents(Arrays.asList(f), 0L, 100L, 0, 25);
    // This count of 3 assumes EventSeverity has exactly three values, because one event was
    // published per value.
    assertEquals(3, results.size());
    contents = getContentsFromResults(results);
    assertTrue(contents.contains(EventSeverity.CRITICAL.name()));
    assertTrue(contents.contains(EventSeverity.IMPORTANT.name()));
    assertTrue(contents.contains(EventSeverity.INFORMATIONAL.name()));
  }

  @Test
  public void testLogLevelFilter() throws Exception {
    // One event per LogLevel, with the level name as both content and LOG_LEVEL value.
    for (LogLevel level : LogLevel.values()) {
      SimpleEvent event = new SimpleEvent(level.name(), new Date(0),
          new EventAttributeMapBuilder().put(EventAttribute.LOG_LEVEL,
              level.name()).build());
      service.publishEventNoThreading(event);
    }

    service.forceUpdate();

    // NE FATAL returning 5 assumes six log levels, with all but FATAL matching.
    Filter f = new Filter(EventAttribute.LOG_LEVEL.name(),
        CompareType.NE, LogLevel.FATAL.name());
    List<Event> results = dao.findEvents(Arrays.asList(f), 0L, 100L, 0, 25);
    assertEquals(5, results.size());
    Set<String> contents = getContentsFromResults(results);
    for (LogLevel level : LogLevel.values()) {
      if (level != LogLevel.FATAL) {
        assertTrue(contents.contains(level.name()));
      }
    }

    // GT DEBUG is expected to leave out TRACE and DEBUG, so the DAO must treat TRACE as ranked
    // below DEBUG; 6 - 2 = 4 events.
    f = new Filter(EventAttribute.LOG_LEVEL.name(),
        CompareType.GT, LogLevel.DEBUG.name());
    results = dao.findEvents(Arrays.asList(f), 0L, 100L, 0, 25);
    assertEquals(4, results.size());
    contents = getContentsFromResults(results);
    for (LogLevel level : LogLevel.values()) {
      if (level != LogLevel.TRACE && level != LogLevel.DEBUG) {
        assertTrue(level.name() + " not in results", contents.contains(level.name()));
      }
    }

    // LTE ERROR is expected to leave out only FATAL, so FATAL must be the single level ranked
    // above ERROR.
    f = new Filter(EventAttribute.LOG_LEVEL.name(),
        CompareType.LTE, LogLevel.ERROR.name());
    results = dao.findEvents(Arrays.asList(f), 0L, 100L, 0, 25);
    assertEquals(5, results.size());
    contents = getContentsFromResults(results);
    for (LogLevel level : LogLevel.values()) {
      if (level != LogLevel.FATAL) {
        assertTrue(level.name() + " not in results", contents.contains(level.name()));
      }
    }
  }

  @Test
  public void testNumericFilter() throws Exception {
    // Publishes events with DURATION_MS 0 through 9 at timestamps 0..9 ms, all inside the 0..100
    // query window; each content is the duration as a string.
    for (Long i = 0L; i < 10; i++) {
      service.publishEventNoThreading(new SimpleEvent(i.toString(), new Date(i),
          new EventAttributeMapBuilder().put(EventAttribute.DURATION_MS,
              i.toString()).build()));
    }

    service.forceUpdate();

    // Every comparison operator is checked against this one pivot, so the expected counts follow
    // directly: LT 5, LTE 6, GT 4, GTE 5, NE 9, EQ 1.
    final Long PIVOT = 5L;

    // The values 0 to 4 are below 5, giving 5 events.
    Filter f = new Filter(EventAttribute.DURATION_MS.name(),
        CompareType.LT, PIVOT.toString());
    List<Event> results = dao.findEvents(Arrays.asList(f), 0L, 100L, 0, 25);
    // All values are single digits, so the expected counts here hold under both numeric and string
    // ordering.
    assertEquals(5, results.size());
    Set<String> contents = getContentsFromResults(results);
    for (Long below = 0L; below < 5; below++) {
      assertTrue(contents.contains(below.toString()));
    }

    // The values 0 to 5 inclusive give 6 events.
    f = new Filter(EventAttribute.DURATION_MS.name(),
        CompareType.LTE, PIVOT.toString());
    results = dao.findEvents(Arrays.asList(f), 0L, 100L, 0, 25);
    assertEquals(6, results.size());
    contents = getContentsFromResults(results);
    for (Long atMost = 0L; atMost <= 5; atMost++) {
      assertTrue(contents.contains(atMost.toString()));
    }

    // The values 6 to 9 give 4 events.
    f = new Filter(EventAttribute.DURATION_MS.name(),
        CompareType.GT, PIVOT.toString());
    results = dao.findEvents(Arrays.asList(f), 0L, 100L, 0, 25);
    assertEquals(4, results.size());
    contents = getContentsFromResults(results);
    for (Long above = 6L; above < 10; above++) {
      assertTrue(contents.contains(above.toString()));
    }

    // The values 5 to 9 give 5 events.
    f = new Filter(EventAttribute.DURATION_MS.name(),
        CompareType.GTE, PIVOT.toString());
    results = dao.findEvents(Arrays.asList(f), 0L, 100L, 0, 25);
    assertEquals(5, results.size());
    contents = getContentsFromResults(results);
    for (Long fromPivot = 5L; fromPivot < 10; fromPivot++) {
      assertTrue(contents.contains(fromPivot.toString()));
    }

    // Every value except 5 matches, so 10 - 1 = 9 events.
    f = new Filter(EventAttribute.DURATION_MS.name(),
        CompareType.NE, PIVOT.toString());
    results = dao.findEvents(Arrays.asList(f), 0L, 100L, 0, 25);
    assertEquals(9, results.size());
    contents = getContentsFromResults(results);
    for (Long lowHalf = 0L; lowHalf < 5; lowHalf++) {
      assertTrue(contents.contains(lowHalf.toString()));
    }
    // Value 5 is skipped between the two loops because NE must exclude it.
    for (Long highHalf = 6L; highHalf < 10; highHalf++) {
      assertTrue(contents.contains(highHalf.toString()));
    }

    f = new Filter(EventAttribute.DURATION_MS.name(),
        CompareType.EQ, PIVOT.toString());
    results = dao.findEvents(Arrays.asList(f), 0L, 100L, 0, 25);
    assertEquals(1, results.size());
    contents = getContentsFromResults(results);
    // This loop runs exactly once, for 5.
    for (Long pivot = 5L; pivot < 6; pivot++) {
      assertTrue(contents.contains(pivot.toString()));
    }
  }

  /**
   * Collects event contents into a set, so callers can check membership regardless of result
   * order.
   */
  private Set<String> getContentsFromResults(List<Event> results) {
    // Duplicate contents would collapse in the set, which is why callers check the list size
    // before checking membership.
    Set<String> contents = Sets.newHashSetWithExpectedSize(results.size());
    for (Event event : results) {
      contents.add(event.getContent());
    }
    return contents;
  }

  @Test
  public void testAutoCompleteFilterDefinitions() throws Exception {
    // Uses a fresh DAO, although eventFilters depends only on the DAO's own definitions here.
    Set<FilterDefinition> filters =
        createEventDao(new NormalizingQueryAPI(service)).eventFilters();

    for (final FilterDefinition filter : filters) {
      // valueOf throws IllegalArgumentException if a filter's property name is not an
      // EventAttribute constant, which fails the test.
      final EventAttribute attr =
          EventAttribute.valueOf(filter.getPropertyName());
      // This check and the one after it make the relation two-way: an attribute has a typeahead
      // generator exactly when its filter is an AutoCompleteFilterDefinition.
      if (EventsTypeaheadController.GENERATORS.containsKey(attr)) {
        assertTrue("Filter for " + attr + " is not an " +
            "AutoCompleteFilterDefinition",
            filter instanceof AutoCompleteFilterDefinition);
      }

      if (filter instanceof AutoCompleteFilterDefinition) {
        assertTrue("Filter for " + attr + " does not have typeahead support",
            EventsTypeaheadController.GENERATORS.containsKey(attr));
      }
    }
  }

  @Test
  public void testClusterQuery() throws Exception {
    final String clusterName = "Cluster 1 - CDH3";
    final String clusterDisplayName = "Cluster 1 - Display Name";

    // Persists the cluster in its own transaction so that the separate entity manager below can
    // find it.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override public void run(CmfEntityManager cmfEM) {
        DbCluster cluster = new DbCluster(clusterName, 4L);
        cluster.setDisplayName(clusterDisplayName);
        cmfEM.persistCluster(cluster);
      }
    });

    // A new entity manager on the shared factory is opened read-only and rolled back, so this
    // lookup writes nothing to the database.
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.beginForRollbackAndReadonly();

      // Look up the persisted cluster and publish an event for it
      DbCluster cluster = cmfEM.findClusterByName(clusterName);
      // The id is assigned on persist, so it is read back here before it is used as the event's
      // CLUSTER_ID.
      String clusterId = Long.toString(cluster.getId());
      Event cluster1 = new SimpleEvent(
          "Event 1",
          new Date(100),
          new EventAttributeMapBuilder()
            .put(EventAttribute.CLUSTER,
                clusterName)
            .put(EventAttribute.CLUSTER_ID,
                 clusterId)
            .put(EventAttribute.CLUSTER_DISPLAY_NAME,
                 clusterDisplayName).build());
      service.publishEventNoThreading(cluster1);
      service.forceUpdate();

      // The single CLUSTER filter is tried with the name, the id and the display name in turn, and
      // each query must find the same event.
      List<String> queries = Lists.newArrayList(clusterName, clusterId,
          clusterDisplayName);
      for (String query : queries) {
        List<Filter> filters = Lists.newArrayList(
          new Filter(EventAttribute.CLUSTER.name(), CompareType.EQ, query));
        // This overload receives the entity manager, which findEvents can use to resolve cluster
        // identifiers, unlike the overload without one.
        List<Event> events = dao.findEvents(cmfEM,
            filters, 0L, 200L, 0, 10);
        assertEquals(1, events.size());
        assertEquals(clusterName, EventUtil.getCluster(events.get(0)));
        assertEquals(clusterId, EventUtil.getClusterId(events.get(0)));
        assertEquals(clusterDisplayName, EventUtil.getClusterDisplayName(
            events.get(0)));
      }
    } finally {
      // Closed in finally so the read-only transaction is released even if an assertion fails.
      cmfEM.close();
    }
  }

  @Test
  public void testHostQuery() throws Exception {
    final String hostname = "new.hostname.domain.com";
    final String hostID = "old.hostname.domain.com";

    Event event1 = new SimpleEvent(
        "Event 1",
        new Date(100),
        new EventAttributeMapBuilder()
          .put(EventAttribute.HOSTS,
              hostname)
          .put(EventAttribute.HOST_IDS,
               hostID).build());
    service.publishEventNoThreading(event1);
    service.forceUpdate();

    // A HOSTS filter must match the event by either the HOSTS value or the HOST_IDS value.
    List<String> queries = Lists.newArrayList(hostname, hostID);
    for (String query : queries) {
      List<Filter> filters = Lists.newArrayList(
        new Filter(EventAttribute.HOSTS.name(), CompareType.EQ, query));
      List<Event> events = dao.findEvents(
          filters, 0L, 200L, 0, 10);
      assertEquals(1, events.size());
      assertEquals(hostname, EventUtil.getFirstHost(events.get(0)));
      assertEquals(hostID, EventUtil.getFirstHostId(events.get(0)));
    }
  }

  @Test
  public void testHBaseRegionHealthCanaryReportQuery() throws Exception {
    // Event 1 holds 100 total regions and 5 unhealthy ones; Event 2 holds 1000 and 200, so each
    // LTE filter below should select only Event 1.
    final long totalRegions = 100L;
    final long unhealthyRegions = 5L;

    Event event1 = new SimpleEvent(
        "Event 1",
        new Date(100),
        new EventAttributeMapBuilder()
          .put(EventAttribute.HBASE_CANARY_TOTAL_REGIONS,
              Long.toString(totalRegions))
          .put(EventAttribute.HBASE_CANARY_UNHEALTHY_REGION_COUNT,
              Long.toString(unhealthyRegions)).build());
    Event event2 = new SimpleEvent(
        "Event 2",
        new Date(100),
        new EventAttributeMapBuilder()
          .put(EventAttribute.HBASE_CANARY_TOTAL_REGIONS,
               Long.toString(1000L))
          .put(EventAttribute.HBASE_CANARY_UNHEALTHY_REGION_COUNT,
               Long.toString(200L)).build());
    service.publishEventNoThreading(event1);
    service.publishEventNoThreading(event2);
    service.forceUpdate();

    // TOTAL_REGIONS <= 100 excludes Event 2, whose total is 1000.
    List<Event> events = dao.findEvents(
        Lists.newArrayList(
            new Filter(EventAttribute.HBASE_CANARY_TOTAL_REGIONS.name(),
                CompareType.LTE, Long.toString(totalRegions))),
        0L, 200L, 0, 10);
    assertEquals(1, events.size());
    assertEquals(Long.valueOf(totalRegions),
        EventUtil.safeGetHBaseCanaryTotalRegions(events.get(0)));
    assertEquals(Long.valueOf(unhealthyRegions),
        EventUtil.safeGetHBaseCanaryUnhealthyRegionCount(events.get(0)));

    // UNHEALTHY_REGION_COUNT <= 5 excludes Event 2, whose count is 200.
    events = dao.findEvents(
        Lists.newArrayList(
            new Filter(EventAttribute.HBASE_CANARY_UNHEALTHY_REGION_COUNT.name(),
                CompareType.LTE, Long.toString(unhealthyRegions))),
        0L, 200L, 0, 10);
    assertEquals(1, events.size());
    assertEquals(Long.valueOf(totalRegions),
        EventUtil.safeGetHBaseCanaryTotalRegions(events.get(0)));
    assertEquals(Long.valueOf(unhealthyRegions),
        EventUtil.safeGetHBaseCanaryUnhealthyRegionCount(events.get(0)));

    // No event has a negative count, so both LT 0 queries must return nothing.
    events = dao.findEvents(
        Lists.newArrayList(
            new Filter(EventAttribute.HBASE_CANARY_TOTAL_REGIONS.name(),
                CompareType.LT, Long.toString(0L))),
        0L, 200L, 0, 10);
    assertEquals(0, events.size());

    events = dao.findEvents(
        Lists.newArrayList(
            new Filter(EventAttribute.HBASE_CANARY_UNHEALTHY_REGION_COUNT.name(),
                CompareType.LT, Long.toString(0L))),
        0L, 200L, 0, 10);
    assertEquals(0, events.size());
  }

  @Test
  public void testServiceQuery() throws Exception {
    final String serviceName = "HDFS-1";
    final String serviceDisplayName = "My renamed filesystem";

    Event event1 = new SimpleEvent(
        "First thing",
        new Date(100),
        new EventAttributeMapBuilder()
          .put(EventAttribute.SERVICE,
              serviceName)
          .put(EventAttribute.SERVICE_DISPLAY_NAME,
              serviceDisplayName).build());
    Event event2 = new SimpleEvent(
        "Second item",
        new Date(100),
        new EventAttributeMapBuilder()
          .put(EventAttribute.SERVICE,
              "MAPREDUCE-1")
          .put(EventAttribute.SERVICE_DISPLAY_NAME,
               "My other filesystem").build());
    service.publishEventNoThreading(event1);
    service.publishEventNoThreading(event2);
    service.forceUpdate();

    // Service filters must match by name or display name, and event2 checks that a second
    // service's event is not returned.
    List<String> queries = Lists.newArrayList(
        serviceName, serviceDisplayName);
    for (String query : queries) {
      List<Filter> filters = Lists.newArrayList(
        new Filter(EventAttribute.SERVICE.name(), CompareType.EQ, query));
      List<Event> events = dao.findEvents(
          filters, 0L, 200L, 0, 10);
      assertEquals(1, events.size());
      // safeGetServiceDisplayName is given null as its second argument, and the assertion expects
      // the stored display name back.
      assertEquals(serviceName, EventUtil.getService(events.get(0)));
      assertEquals(serviceDisplayName,
          EventUtil.safeGetServiceDisplayName(events.get(0), null));
    }
  }

  @Test
  public void testRoleQuery() throws Exception {
    final String rolename = "MAPREDUCE-1-TASKTRACKER-13449e109c28cebb6503c91a11bedb2f";
    final String roleDisplayName = "tasktracker (nightly-4)";

    Event event = new SimpleEvent(
        "Some nonmatching gibberish",
        new Date(100),
        new EventAttributeMapBuilder()
          .put(EventAttribute.ROLE,
              rolename)
          .put(EventAttribute.ROLE_DISPLAY_NAME,
              roleDisplayName).build());
    Event event2 = new SimpleEvent(
        "Other different stuff",
        new Date(100),
        new EventAttributeMapBuilder()
          .put(EventAttribute.ROLE,
              "some_other_role")
          .put(EventAttribute.ROLE_DISPLAY_NAME,
               "server (nightly-4)").build());
    service.publishEventNoThreading(event);
    service.publishEventNoThreading(event2);
    service.forceUpdate();

    // Like the service test, a ROLE filter must match either the role name or its display name,
    // and only the first role's event.
    List<String> queries = Lists.newArrayList(
        rolename, roleDisplayName);
    for (String query : queries) {
      List<Filter> filters = Lists.newArrayList(
        new Filter(EventAttribute.ROLE.name(), CompareType.EQ, query));
      List<Event> events = dao.findEvents(
          filters, 0L, 200L, 0, 10);
      assertEquals(1, events.size());
      assertEquals(rolename, EventUtil.getRole(events.get(0)));
      assertEquals(roleDisplayName, EventUtil.getRoleDisplayName(events.get(0)));
    }
  }

  @Test
  public void testAlertQuery() throws Exception {
    // The three events cover the three ALERT and ALERT_SUPPRESSED combinations that the switch
    // below expects to be selected by NO, YES and SUPPRESSED.
    Event alert = new SimpleEvent(
        "Event 1",
        new Date(100),
        new EventAttributeMapBuilder()
          .put(EventAttribute.ALERT,
              Boolean.toString(true))
          .put(EventAttribute.ALERT_SUPPRESSED,
              Boolean.toString(false)).build());
    Event notAlert = new SimpleEvent(
        "Event 1",
        new Date(100),
        new EventAttributeMapBuilder()
          .put(EventAttribute.ALERT,
              Boolean.toString(false))
          .put(EventAttribute.ALERT_SUPPRESSED,
              Boolean.toString(false)).build());
    Event suppressed = new SimpleEvent(
        "Event 1",
        new Date(100),
        new EventAttributeMapBuilder()
          .put(EventAttribute.ALERT,
              Boolean.toString(false))
          .put(EventAttribute.ALERT_SUPPRESSED,
              Boolean.toString(true)).build());

    service.publishEventNoThreading(alert);
    service.publishEventNoThreading(notAlert);
    service.publishEventNoThreading(suppressed);
    service.forceUpdate();

    // Each filter value must select exactly one of the three events; the message names the failing
    // value.
    for (final EventDao.AlertFilterValues value : EventDao.AlertFilterValues.values()) {
      final List<Filter> filters = Lists.newArrayList(
        new Filter(EventAttribute.ALERT.name(), CompareType.EQ, value.name()));
      final List<Event> events = dao.findEvents(filters, 0L, 200L, 0, 10);
      assertEquals(value.name(), 1, events.size());

      // Attributes map each name to a list of values, and the first value is read.
      final String alertVal =
          events.get(0).getAttributes().get(EventAttribute.ALERT.name()).get(0);
      final String alertSVal =
          events.get(0).getAttributes().get(
              EventAttribute.ALERT_SUPPRESSED.name()).get(0);
      // YES means alerted and not suppressed; SUPPRESSED means suppressed and not alerted; NO
      // means neither.
      switch(value) {
        case NO:
          assertEquals(Boolean.toString(false), alertVal);
          assertEquals(Boolean.toString(false), alertSVal);
          break;
        case YES:
          assertEquals(Boolean.toString(true), alertVal);
          assertEquals(Boolean.toString(false), alertSVal);
          break;
        case SUPPRESSED:
          assertEquals(Boolean.toString(false), alertVal);
          assertEquals(Boolean.toString(true), alertSVal);
          break;
        // Any further AlertFilterValues constant without a case here makes the test throw instead
        // of passing silently.
        default:
          throw new RuntimeException("Unexpected value: " + value);
      }
    }
  }

  @Test
  public void testUserQuery() throws Exception {
    Event activityEvent = new SimpleEvent(
        "sleep job",
        new Date(100),
        new EventAttributeMapBuilder()
          .put(EventAttribute.CATEGORY,
              EventCategory.ACTIVITY_EVENT.name())
          .put(EventAttribute.USER, "user")
          .build());

    // The audit event's USER is admin, and "user" appears only in its NEW_USER_NAME attribute.
    Event auditEvent = new SimpleEvent(
        "User admin created user 'user'",
        new Date(100),
        new EventAttributeMapBuilder()
          .put(EventAttribute.CATEGORY,
               EventCategory.AUDIT_EVENT.name())
          .put(EventAttribute.USER, "admin")
          .put(EventAttribute.NEW_USER_NAME, "user")
          .build());

    service.publishEventNoThreading(activityEvent);
    service.publishEventNoThreading(auditEvent);
    service.forceUpdate();

    List<Filter> filters = Lists.newArrayList(
        new Filter(EventAttribute.USER.name(), CompareType.EQ, "user"));
    List<Event> events = dao.findEvents(filters, 0L, 200L, 0, 10);
    // The expected 2 means a USER filter also matches the audit event through NEW_USER_NAME, not
    // just the activity event through USER.
    assertEquals(2, events.size());
  }

  @Test
  public void testNumericFieldTypeFiltersNotOrrable() {
    List<EventAttribute> failingAttrs = Lists.newArrayList();
    for (EventAttribute attr : EventAttribute.values()) {
      // Any LONG-typed attribute that is marked orrable is collected as a failure.
      if (attr.getFieldType() == EventAttribute.AttributeFieldType.LONG && attr.isOrrable()) {
        failingAttrs.add(attr);
      }
    }

    assertTrue("The following numeric EventAttributes have been given orrable "
        + "filters: " + failingAttrs, failingAttrs.isEmpty());
  }

  @Test
  public void testOrderedEnumFiltersNotOrrable() {
    List<EventAttribute> failingAttrs = Lists.newArrayList();
    // The same check applies to attributes with ordered enum filters, which take ranked
    // comparisons such as LT and GTE.
    for (EventAttribute attr : EventDao.ORDERED_ENUM_FILTERS.keySet()) {
      if (attr.isOrrable()) {
        failingAttrs.add(attr);
      }
    }

    assertTrue("The following ordered enum filters are orrable: "
        + failingAttrs, failingAttrs.isEmpty());
  }

  @Test
  public void testOrrableFiltersWork() throws Exception {
    // This local service and the dao built below shadow the fields, so only the two events
    // published here can match.
    EventCatcherService service = new EventCatcherService();
    service.start();
    service.publishEventNoThreading(new SimpleEvent(
        "Event 1", new Date(100), new EventAttributeMapBuilder()
          .put(EventAttribute.SERVICE, "A").build()));
    service.publishEventNoThreading(new SimpleEvent(
        "Event 2", new Date(101), new EventAttributeMapBuilder()
          .put(EventAttribute.SERVICE, "B").build()));
    service.forceUpdate();
    EventDao dao = createEventDao(new NormalizingQueryAPI(service));

    // EQ_WITH_OR takes a list of values, and an event whose SERVICE equals any of them matches, so
    // A and B give 2 events.
    List<Filter> filters = Lists.newArrayList(
        new Filter(EventAttribute.SERVICE.name(),
        CompareType.EQ_WITH_OR, Lists.newArrayList("A", "B")));
    List<Event> events = dao.findEvents(filters, 0L, 200L, 0, 10);
    assertEquals(2, events.size());
  }

  @Test
  public void testContentFilterWorks() throws Exception {
    EventCatcherService service = new EventCatcherService();
    service.start();
    service.publishEventNoThreading(new SimpleEvent(
        "Test event", new Date(100), new EventAttributeMapBuilder()
          .put(EventAttribute.SERVICE, "unique").build()));
    service.publishEventNoThreading(new SimpleEvent(
        "uNiQUe event 2", new Date(100), new EventAttributeMapBuilder()
          .put(EventAttribute.SERVICE, "A").build()));
    service.forceUpdate();
    EventDao dao = createEventDao(new NormalizingQueryAPI(service));

    // The expected 2 results mean CONTENT LIKE matches case-insensitively, and it also finds the
    // first event, where the word appears only in its SERVICE value.
    List<Filter> filters = Lists.newArrayList(new Filter(
        EventAttribute.CONTENT.name(), CompareType.LIKE,
        Lists.newArrayList("UNIQUE")));
    List<Event> events = dao.findEvents(filters, 0L, 200L, 0, 10);
    assertEquals(2, events.size());
  }

  @Test
  public void testEqualsWithOrForUnorderedEnums() throws Exception {
    EventCatcherService service = new EventCatcherService();
    service.start();
    service.publishEventNoThreading(new SimpleEvent(
        "Test event", new Date(100), new EventAttributeMapBuilder()
          .put(EventAttribute.CATEGORY, EventCategory.AUDIT_EVENT.name())
          .build()));
    service.publishEventNoThreading(new SimpleEvent(
        "Test event 2", new Date(50), new EventAttributeMapBuilder()
          .put(EventAttribute.CATEGORY, EventCategory.ACTIVITY_EVENT.name())
          .build()));
    service.forceUpdate();
    EventDao dao = createEventDao(new NormalizingQueryAPI(service));

    // CATEGORY is an unordered enum, so listing both categories with EQ_WITH_OR must return both
    // events, at 50 and 100 ms.
    List<Filter> filters = Lists.newArrayList(new Filter(
        EventAttribute.CATEGORY.name(), CompareType.EQ_WITH_OR,
        Lists.newArrayList("AUDIT_EVENT", "ACTIVITY_EVENT")));
    List<Event> events = dao.findEvents(filters, 0L, 200L, 0, 10);
    assertEquals(2, events.size());
  }

  @Test
  public void testUnorderedEnumsOrSetsOrrable() {
    List<EventAttribute> failingAttrs = Lists.newArrayList();
    // The opposite of the orrable checks above: each attribute with an unordered enum or set
    // filter must be orrable.
    for (EventAttribute attr : EventDao.UNORDERED_ENUM_AND_SET_FILTERS.keySet()) {
      if (!attr.isOrrable()) {
        failingAttrs.add(attr);
      }
    }

    assertTrue("The following unordered enum and set filters are not orrable: "
        + failingAttrs, failingAttrs.isEmpty());
  }

  @Test
  public void testStandardFilterSearchWithColonsWorks() throws Exception {
    EventCatcherService service = new EventCatcherService();
    service.start();
    service.publishEventNoThreading(new SimpleEvent(
        "Test event", new Date(100), new EventAttributeMapBuilder()
          .put(EventAttribute.CATEGORY, EventCategory.ACTIVITY_EVENT.name())
          .put(EventAttribute.ALERT_SUMMARY,
              "MapReduce job failed: HdfsReplication(job_201301080607_0003")
          .build()));
    service.forceUpdate();
    EventDao dao = createEventDao(new NormalizingQueryAPI(service));
    // The search value holds a colon and a space, and it must still match as a substring of the
    // stored alert summary.
    List<Filter> filters = Lists.newArrayList(
        new Filter(EventAttribute.ALERT_SUMMARY.name(), CompareType.LIKE,
            Lists.newArrayList("failed: HdfsReplication")));
    List<Event> events = dao.findEvents(filters, 0L, 200L, 0, 10);
    // The category check confirms the returned event is the one just published.
    assertEquals(1, events.size());
    assertEquals(EventCategory.ACTIVITY_EVENT,
        EventUtil.getCategory(events.get(0)));
  }

  @Test
  public void testHealthTestNameSearch() throws Exception {
    EventCatcherService service = new EventCatcherService();
    service.start();
    // The builder records one changed test result named in upper case with underscores; the
    // searches below match it by other spellings.
    final Event healthEvent = new HealthEvent.Builder()
        .setContent("Test event")
        .setTimestamp(100)
        .addChangedTestResult(
            "TASK_TRACKER_HOST_HEALTH",
            "Test result content",
            EventCode.EV_ROLE_HEALTH_CHECK_GOOD,
            EventSeverity.INFORMATIONAL,
            HealthTestResult.Summary.GREEN,
            false)
        .build();
    service.publishEventNoThreading(healthEvent);
    service.forceUpdate();
    EventDao dao = createEventDao(new NormalizingQueryAPI(service));

    // Searching on the healthTestName attribute works with a lowercase name
    List<Filter> filters = Lists.newArrayList(
        new Filter(EventAttribute.HEALTH_TEST_NAME.name(),
            CompareType.EQ_WITH_OR, "task_tracker_host_health"));
    // An EQ_WITH_OR on the health test name must match even though the stored name is upper case.
    List<Event> events = dao.findEvents(filters, 0L, 200L, 0, 10);
    assertEquals(1, events.size());

    // A CONTENT search for 'tasktracker' finds the health event
    filters = Lists.newArrayList(
        new Filter(EventAttribute.CONTENT.name(), CompareType.LIKE,
            "tasktracker"));
    events = dao.findEvents(filters, 0L, 200L, 0, 10);
    assertEquals(1, events.size());

    //Search works with spaces instead of underscores
    filters = Lists.newArrayList(
        new Filter(EventAttribute.CONTENT.name(), CompareType.LIKE,
            "task tracker"));
    events = dao.findEvents(filters, 0L, 200L, 0, 10);
    assertEquals(1, events.size());

    //Search works with the underscored healthTestName as well
    filters = Lists.newArrayList(
        new Filter(EventAttribute.CONTENT.name(), CompareType.LIKE,
            "task_tracker_host_health"));
    events = dao.findEvents(filters, 0L, 200L, 0, 10);
    assertEquals(1, events.size());
  }

  @Test
  public void testMonitorStartupFilter() throws Exception {
    // MONITOR_STARTUP values are the strings true and false, and EQ must separate the two events
    // by exact value.
    final Event event1 = new SimpleEvent("A", new Date(100),
        new EventAttributeMapBuilder().put(EventAttribute.MONITOR_STARTUP,
            "true").build());
    final Event event2 = new SimpleEvent("B", new Date(100),
        new EventAttributeMapBuilder().put(EventAttribute.MONITOR_STARTUP,
            "false").build());

    EventCatcherService service = new EventCatcherService();
    service.start();

    service.publishEventNoThreading(event1);
    service.publishEventNoThreading(event2);
    service.forceUpdate();

    final EventDao dao =
        createEventDao(new NormalizingQueryAPI(service));

    // Content A identifies the true event.
    List<Event> events = dao.findEvents(
        Arrays.asList(
            new Filter(EventAttribute.MONITOR_STARTUP.name(), CompareType.EQ,
                "true")),
        0L, 200L, 0, 10);
    assertEquals(1, events.size());
    assertEquals("A", events.get(0).getContent());

    // Content B identifies the false event.
    events = dao.findEvents(
        Arrays.asList(
            new Filter(EventAttribute.MONITOR_STARTUP.name(), CompareType.EQ,
                "false")),
        0L, 200L, 0, 10);
    assertEquals(1, events.size());
    assertEquals("B", events.get(0).getContent());
  }

  @Test
  public void testEscaping() throws Exception {
    // The third value mixes parentheses, a plus sign and a comma into the list; the query must run
    // without error.
    Filter f = new Filter(EventAttribute.EVENTCODE.name(),
        CompareType.EQ_WITH_OR,
        Lists.newArrayList(
            "EV_SERVICE_HEALTH_CHECK_BAD",
            "EV_SERVICE_HEALTH_CHECK_CONCERNING",
            "(select+EV_SERVICE_HEALTH_CHECK_DISABLED,",
            "EV_SERVICE_HEALTH_CHECK_GOOD",
            "EV_SERVICE_HEALTH_CHECK_UNKNOWN"));

    // Nothing is published in this test, so the expected result is empty, and any exception from
    // the odd value fails the test.
    List<Event> results = dao.findEvents(Arrays.asList(f), 0L,
        100L, 0, 25);
    assertEquals(0, results.size());
  }

  @Test
  public void testInvalidLongValue() throws Exception {
    try {
      // PRIORITY is given a non-numeric value with an ordered comparison.
      Filter f = new Filter(EventAttribute.PRIORITY.name(),
          CompareType.GT,
          Lists.newArrayList("critical"));

      dao.findEvents(Arrays.asList(f), 0L, 100L, 0, 25);
      // Assert.fail throws an AssertionError rather than a MessageException, so it escapes the
      // catch and fails the test if findEvents returns normally.
      Assert.fail();
    } catch (MessageException e) {
      // The message is compared in full, including the Priority label and the quoted value.
      String expectedMsg = "Invalid value 'critical' given for the Priority filter. " +
                           "A long value is required.";
      assertEquals(expectedMsg, e.getMessage());
    }
  }
}
