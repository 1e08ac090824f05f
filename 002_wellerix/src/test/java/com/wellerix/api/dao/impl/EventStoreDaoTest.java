/*
 * Runs the event store DAO against a real, in-process event catcher service, reached through a
 * mocked service locator whose query proxy wraps that service. Setup publishes 100 synthetic
 * events once, and every test reads that same store through EventStoreDaoImpl. Most tests build a
 * FIQL string and pass it to submitQuery. TEST_EVENTS holds the events as the service returned
 * them, so tests can read the UUID and persist timestamp tags that the published events never set.
 * Times in queries go through timeToString so they use the API's own date text.
 */
package com.wellerix.api.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiObjectMapper;
import com.wellerix.api.dao.EventStoreDao;
import com.wellerix.api.dao.EventStoreDaoQuery;
import com.wellerix.api.model.ApiEvent;
import com.wellerix.api.model.ApiEventAttribute;
import com.wellerix.api.model.ApiEventCategory;
import com.wellerix.api.model.ApiEventQueryResult;
import com.wellerix.api.model.ApiEventSeverity;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.SystemTag;
import com.wellerix.cmf.event.query.EventQuery;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.eventcatcher.server.EventCatcherService;
import com.wellerix.cmf.eventcatcher.server.NormalizingQueryAPI;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.pipeline.ItemRejectedException;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.JodaUtil;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.lucene.queryParser.QueryParser;
import org.joda.time.Instant;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EventStoreDaoTest {
  private static EventStoreDao EVENT_STORE_DAO;
  /**
   * Filled once in setup from the service's GET_ALL result; tests treat its size, 100, as the
   * number of stored events.
   */
  private static Set<Event> TEST_EVENTS = Sets.newHashSet();
  private static EventCatcherService EVENT_SERVICE;

  @BeforeClass
  public static void setup() throws IOException, ItemRejectedException,
      EnterpriseServiceException {
    // Debug logging for the com.wellerix loggers makes event store and query parsing output
    // visible when a test fails.
    LogManager.getLogger("com.wellerix").setLevel(Level.DEBUG);
    // The service starts here and stops only in cleanup, so every test queries the same running
    // instance and the same 100 events.
    EVENT_SERVICE = new EventCatcherService();
    EVENT_SERVICE.start();
    MgmtServiceLocator mockLocator = mock(MgmtServiceLocator.class);
    // Stubbing calls getEventStoreQueryProxy on the mock itself, not on a real locator, so the
    // empty catch is not expected to run.
    try {
      when(mockLocator.getEventStoreQueryProxy())
          .thenReturn(new NormalizingQueryAPI(EVENT_SERVICE));
    } catch (MgmtServiceLocatorException e) {
    }
    EVENT_STORE_DAO = new EventStoreDaoImpl(ScmDAOFactory.getSingleton(),
        mockLocator);

    final int numTestEvents = 100;
    for (int i = 0; i < numTestEvents; ++i) {
      Map<String, List<String>> attrs = Maps.newHashMap();
      // numTestEvents / 10 is 10, so only i = 0, 10, ..., 90 get attributes: ten events, each with
      // two attr values and ALERT set to true. For i = 10 the values are "value 10" and "value
      // 1000"; for i = 0 both are "value 0".
      if (i % (numTestEvents / 10) == 0) {
        attrs.put("attr", Arrays.asList("value " + i, "value " + i * 100));
        attrs.put(EventAttribute.ALERT.name(),
            Arrays.asList(Boolean.toString(true)));
      }
      // new Date(i) places event i at i milliseconds after the epoch, which testOccurTime relies
      // on when it looks up times 99 and 1 through 10.
      SimpleEvent event = new SimpleEvent("contentWithColon:" + i, new Date(i),
          attrs);
      EVENT_SERVICE.publishEventNoThreading(event);
    }
    // The GET_ALL query runs after forceUpdate, and a failed count here fails every test, since
    // later tests hard-code the total of 100.
    EVENT_SERVICE.forceUpdate();

    EventStoreQueryAPI.QueryResult result = EVENT_SERVICE.doQuery(EventQuery.GET_ALL_QUERY);
    assertEquals("Unable to fetch all test events", numTestEvents,
        result.getTotalResults());
    for (Event event : result.getEvents()) {
      TEST_EVENTS.add(event);
    }
  }

  @AfterClass
  public static void cleanup() throws EnterpriseServiceException {
    EVENT_SERVICE.stop();
  }

  @Test
  public void testUUIDSearch() throws IOException, MgmtServiceLocatorException {
    // An unknown UUID may throw NoSuchElementException, which is swallowed; a normal return also
    // passes.
    try {
      EVENT_STORE_DAO.fetchEvent("badUUIDvalue");
    } catch (NoSuchElementException e) {
    }

    // TEST_EVENTS is a HashSet, so the event picked is arbitrary; each stored event carries a UUID
    // tag.
    Event firstEvent = TEST_EVENTS.iterator().next();

    String uuidTag = SystemTag.UUID.getTagName();
    String uuid = firstEvent.getAttributes().get(uuidTag).get(0);
    ApiEvent foundEvent = EVENT_STORE_DAO.fetchEvent(uuid);
    assertEquals("UUID mismatch", uuid, foundEvent.getId());
  }

  @Test
  public void testAttributeSearch() throws IOException,
      MgmtServiceLocatorException {
    EventStoreDaoQuery query = new EventStoreDaoQuery();
    String attrString = "value 10";
    // The quoted value must match a whole attribute value, and only event 10 carries "value 10",
    // so exactly one hit is expected.
    query.setQuery("Attributes.attr==\"" + attrString + "\"");
    ApiEventQueryResult result = EVENT_STORE_DAO.executeQuery(query);
    assertEquals("Attribute search failed", 1, result.getTotalResults()
        .longValue());
    ApiEvent event = result.getEvents().get(0);
    boolean found = false;
    for (ApiEventAttribute attr : event.getAttributes()) {
      if (attr.getName().equals("attr")) {
        found = true;
        // Relies on values coming back in published order, with "value 10" ahead of "value 1000".
        assertEquals("Attribute value mismatch", attrString, attr.getValues().get(0));
      }
    }
    assertTrue("Event missing attribute", found);

    query.setQuery("attributes.attr==thisdoesnotexist");
    result = EVENT_STORE_DAO.executeQuery(query);
    assertEquals("Nonexistent attr returned events", 0, result.getTotalResults()
        .longValue());

    // The semicolon joins the clauses with AND, and no event holds both "value 2" and "value 4".
    query.setQuery("attributes.attr==value 2;attributes.attr==value 4");
    result = EVENT_STORE_DAO.executeQuery(query);
    assertEquals("AND attr query returned events", 0, result.getTotalResults()
        .longValue());
  }

  @Test
  public void testEscaping() throws IOException, MgmtServiceLocatorException {
    EventStoreDaoQuery query = new EventStoreDaoQuery();
    // Parentheses, plus and comma inside the quotes must be taken as literal text; no event has
    // this value, so the count is 0 rather than an exception.
    String attrString = "(select+EV_SERVICE_HEALTH_CHECK_DISABLED,";
    query.setQuery("Attributes.attr==\"" + attrString + "\"");
    ApiEventQueryResult result = EVENT_STORE_DAO.executeQuery(query);
    assertEquals("Attribute search failed", 0,result.getTotalResults()
        .longValue());
  }

  @Test
  public void testAttributeWildcard() throws IOException,
      MgmtServiceLocatorException {
    EventStoreDaoQuery query = new EventStoreDaoQuery();
    // The trailing * matches every value starting with "value", which only the ten
    // attribute-carrying events have: 100 / 10 = 10.
    query.setQuery("attributes.attr==value*");
    ApiEventQueryResult result = EVENT_STORE_DAO.executeQuery(query);
    assertEquals("Attribute Wildcard failed", TEST_EVENTS.size() / 10, result
        .getTotalResults().longValue());
  }

  @Test
  public void testAlertQuery() throws IOException, MgmtServiceLocatorException {
    ApiEventQueryResult result1 = submitQuery("alert==true");
    assertEquals(10, result1.getTotalResults().longValue());
    // Events without ALERT count as false: alert!=false still finds only the 10 flagged events.
    ApiEventQueryResult result2 = submitQuery("alert!=false");
    assertEquals(10, result2.getTotalResults().longValue());
    // content==contentWithColon is expected to match all 100 events, leaving the 90 unflagged ones
    // from the alert clause.
    ApiEventQueryResult result3 = submitQuery("alert!=true;content==contentWithColon");
    assertEquals(90, result3.getTotalResults().longValue());
  }

  @Test
  public void testCategoryQuery() throws IOException,
      MgmtServiceLocatorException {
    for (ApiEventCategory cat : ApiEventCategory.values()) {
      // No test event sets a category, so every category other than UNKNOWN must find none.
      if (cat != ApiEventCategory.UNKNOWN) {
        ApiEventQueryResult result = submitQuery("category=="
            + cat.name().toLowerCase());
        assertEquals(0, result.getTotalResults().longValue());
      }
    }
  }

  @Test
  public void testSeverityQuery() throws IOException,
      MgmtServiceLocatorException {
    for (ApiEventSeverity severity : ApiEventSeverity.values()) {
      if (severity != ApiEventSeverity.UNKNOWN) {
        ApiEventQueryResult result = submitQuery("severity=="
            + severity.name().toLowerCase());
        assertEquals(0, result.getTotalResults().longValue());
      }
    }
  }

  @Test
  public void testErrorReporting() throws IOException,
      MgmtServiceLocatorException {
    // Each string must make executeQuery throw IllegalArgumentException, while the unknown name
    // madeUp is accepted under the attributes. prefix in the final query.
    final String[] badFIQLs = { "alert=wtf=true", "timeReceived!=000",
        "severity=gt=foo", "madeUp!=000" };

    for (String fiql : badFIQLs) {
      try {
        submitQuery(fiql);
        fail("Should've caught illegal query: " + fiql);
      } catch (IllegalArgumentException e) {
        // Expected!
      }
    }
    // Test an valid query to make sure we don't throw in a false positive!
    submitQuery("attributes.madeUp!=000");
  }

  @Test
  public void testPersistTime() throws IOException,
      MgmtServiceLocatorException {
    // Starting bounds that the first real timestamp replaces.
    long persistHigh = 0;
    long persistLow = Long.MAX_VALUE;
    for (Event ev : TEST_EVENTS) {
      long ts = Long.valueOf(ev.getAttributes()
          .get(SystemTag.PERSIST_TIMESTAMP.getTagName()).get(0));
      if (ts > persistHigh) {
        persistHigh = ts;
      }
      if (ts < persistLow) {
        persistLow = ts;
      }
    }
    // Example: low 1000 and high 1010 give mid 1005. Both halves include mid, so an event stored
    // exactly at mid counts twice, hence >= 100. Each half staying under 100 needs the persist
    // timestamps not to be all equal.
    long persistMid = (persistHigh + persistLow) / 2;

    ApiEventQueryResult result0 = submitQuery("timeReceived=ge="
        + timeToString(persistLow));
    assertEquals(100, result0.getTotalResults().longValue());

    ApiEventQueryResult result1 = submitQuery("timeReceived=le="
        + timeToString(persistHigh));
    assertEquals(100, result1.getTotalResults().longValue());

    ApiEventQueryResult result2 = submitQuery(String.format(
        "timeReceived=le=%s;timeReceived=ge=%s",
        timeToString(persistHigh), timeToString(persistMid)));
    assertTrue(100 > result2.getTotalResults().longValue());

    ApiEventQueryResult result3 = submitQuery(String.format(
        "timeReceived=le=%s;timeReceived=ge=%s",
        timeToString(persistMid), timeToString(persistLow)));
    assertTrue(100 > result3.getTotalResults().longValue());

    assertTrue(result2.getTotalResults().longValue()
        + result3.getTotalResults().longValue() >= 100);
  }

  @Test
  public void testOccurTime() throws IOException, MgmtServiceLocatorException {
    // Equality on occurrence time finds only event 99, whose Date is 99 ms.
    ApiEventQueryResult result0 = submitQuery("timeOccurred=="
        + timeToString(99));
    assertEquals(1, result0.getTotalResults().longValue());
    assertEquals("contentWithColon:99", result0.getEvents().get(0)
        .getContent());

    // The inclusive range 1 to 10 ms covers events 1 through 10, ten in all.
    ApiEventQueryResult result1 = submitQuery(String.format(
        "timeOccurred=ge=%s;timeOccurred=le=%s", timeToString(1),
        timeToString(10)));
    assertEquals(10, result1.getTotalResults().longValue());

    // Results must come newest first, each occurrence time strictly earlier than the one before.
    ApiEvent lastEvent = null;
    for (ApiEvent event : result1.getEvents()) {
      if (lastEvent != null) {
        assertTrue("Timestamps are out of order",
            lastEvent.getTimeOccurred().after(event.getTimeOccurred()));
      }
      lastEvent = event;
    }
  }

  // Simply search by each attribute, bypass the ones that are not publicly
  // searchable.
  @Test
  public void testMissingAttributes() throws IOException,
      IntrospectionException, MgmtServiceLocatorException {
    // class is the bean property from Object.getClass; the other names have their own typed tests
    // above.
    final ImmutableSet<String> IGNORE_LIST = ImmutableSet.of("class",
        "attributes", "category", "severity", "timeOccurred", "timeReceived");

    BeanInfo bi = Introspector.getBeanInfo(ApiEvent.class);
    // An ISO timestamp for now, escaped with QueryParser.escape so its colons are literal; only
    // acceptance of each property is checked, not what it matches.
    String value = QueryParser.escape(JodaUtil.FORMATTER_ISO.print(new Instant()));

    for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
      String prop = pd.getName();
      if (!IGNORE_LIST.contains(prop)) {
        try {
          String query = String.format("%s==%s", prop, value);
          submitQuery(query);
        } catch (IllegalArgumentException iae) {
          fail("Event search doesn't handle attribute: " + pd.getName());
        }
      }
    }
  }

  /* Some conversion helpers */
  private String timeToString(long millis) throws IOException {
    // Writes the Date with the API's mapper and reads the JSON back as a String, giving the API's
    // date text without quotes.
    ApiObjectMapper mapper = new ApiObjectMapper();
    return mapper.readValue(mapper.writeValueAsString(new Date(millis)),
        String.class);
  }

  private ApiEventQueryResult submitQuery(String fiql) throws IOException,
      MgmtServiceLocatorException {
    EventStoreDaoQuery query = new EventStoreDaoQuery();
    query.setQuery(fiql);
    return EVENT_STORE_DAO.executeQuery(query);
  }
}
