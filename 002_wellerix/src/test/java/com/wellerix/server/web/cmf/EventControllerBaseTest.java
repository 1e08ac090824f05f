/*
 * Tests EventControllerBase.fetchMostRecentEventByCode against a real EventCatcherService. The
 * controller reaches that service through a mocked MgmtServiceLocator whose event-store query
 * proxy is a NormalizingQueryAPI over it. Events are published with publishEventNoThreading, and
 * forceUpdate is called before each query that must see them. The test covers an empty store, a
 * matching event, a non-matching service or code, and an older event with the same attributes that
 * must not displace the newer one.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.eventcatcher.server.EventCatcherService;
import com.wellerix.cmf.eventcatcher.server.NormalizingQueryAPI;
import com.wellerix.cmon.MgmtServiceLocator;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import org.junit.Test;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class EventControllerBaseTest {
  @Test
  public void testFetchMostRecentEventByCode() throws Exception {
    final String serviceName = "hbase1";
    final String eventCode = EventCode.EV_HBASE_REGION_HEALTH_CANARY_RESULTS.name();
    EventCatcherService service = new EventCatcherService();
    MgmtServiceLocator mgmtServiceLocator = mock(MgmtServiceLocator.class);
    // Only getEventStoreQueryProxy is stubbed, so every lookup the controller makes goes to the
    // in-process service.
    when(mgmtServiceLocator.getEventStoreQueryProxy())
        .thenReturn(new NormalizingQueryAPI(service));
    
    EventControllerBase controller = new EventControllerBase();
    controller.setServiceLocator(mgmtServiceLocator);

    // The service is started before any query and stopped in finally, so a failed assertion still
    // shuts it down.
    service.start();

    try {
      // With the empty service, we should find no event.
      Date now = new Date();
      // The arguments are the code, the service, then 0 and now in milliseconds; every later query
      // reuses these two values.
      assertNull(controller.fetchMostRecentEventByCode(eventCode, serviceName, 0, now.getTime()));
      
      // Put an event in there.
      SimpleEvent event = new SimpleEvent("test", now, new EventAttributeMapBuilder()
          .put(EventAttribute.CATEGORY, EventCategory.HBASE.name())
          .put(EventAttribute.EVENTCODE, eventCode)
          .put(EventAttribute.SERVICE, serviceName)
          .build());
      service.publishEventNoThreading(event);
      // forceUpdate follows the publish so that the query just after it can retrieve the event.
      service.forceUpdate();
      
      // This event should now be retrievable
      Event result = controller.fetchMostRecentEventByCode(eventCode, serviceName, 0, now.getTime());
      assertNotNull(result);
      assertEquals(event.getTimestamp(), result.getTimestamp());
      assertEquals(event.getContent(), result.getContent());
      assertEquals(EventUtil.getService(event), EventUtil.getService(result));
      assertEquals(EventUtil.getFirstCode(event), EventUtil.getFirstCode(result));
      
      // Query for another service breaks the spell.
      assertNull(controller.fetchMostRecentEventByCode(eventCode, "anotherSErvice", 0, now.getTime()));

      // Query for another event code breaks the spell
      assertNull(controller.fetchMostRecentEventByCode("anotherEventCode", serviceName, 0, now.getTime()));

      // Insert a new event with the same attributes but an older date.
      service.publishEventNoThreading(new SimpleEvent("test", new Date(now.getTime()-1), new EventAttributeMapBuilder()
          .put(EventAttribute.CATEGORY, EventCategory.HBASE.name())
          .put(EventAttribute.EVENTCODE, eventCode)
          .put(EventAttribute.SERVICE, serviceName)
          .build()));
      // The second event is stamped one millisecond before now, so returning the first event again
      // shows that the result is the one with the latest timestamp.
      service.forceUpdate();
      
      // We still get back the first event
      result = controller.fetchMostRecentEventByCode(eventCode, serviceName, 0, now.getTime());
      assertNotNull(result);
      assertEquals(event.getTimestamp(), result.getTimestamp());
      assertEquals(event.getContent(), result.getContent());
      assertEquals(EventUtil.getService(event), EventUtil.getService(result));
      assertEquals(EventUtil.getFirstCode(event), EventUtil.getFirstCode(result));
    } finally {
      service.stop();
    }
  }
}
