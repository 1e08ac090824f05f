/*
 * Tests a controller that renders HBase region health canary results events. One controller
 * instance and two persisted hosts are shared by all tests through static fields set up once
 * before the class runs. The host-link test feeds host name lists to getHostLinks and checks the
 * returned sorted map: known hosts link to their own page, while other names link to the hardware
 * page. The invalid-event test builds events with one attribute missing at a time and checks which
 * view type comes back, and the stats test counts list attributes on the controller's debug event.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.InsufficientInformationException;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.model.DbConfigContainer;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NavigableMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Unit tests for EventHBaseRegionHealthCanaryResultsController.
 */
public class EventHBaseRegionHealthCanaryResultsControllerTest extends BaseTest {
  private static final String FAKE_HOSTNAME1 = "host1";
  private static final String FAKE_HOSTNAME2 = "host2";
  /**
   * This name is never persisted, so it stands for a host the controller cannot find.
   */
  private static final String FAKE_HOSTNAME3_NOT_FOUND = "zzz_not_a_host";

  /**
   * Kept so tests can compare links against the paths built from the persisted host objects.
   */
  private static DbHost dbhost1, dbhost2;

  /**
   * Shared by every test; it is initialized once with the base class's emf, sdp and cp before any
   * test calls it.
   */
  private static EventHBaseRegionHealthCanaryResultsController controller;

  /**
   * Sets up the controller and persists two test hosts.
   */
  @BeforeClass
  public static void setupEventHBaseRegionHealthCanaryResultsControllerTest() {
    controller = new EventHBaseRegionHealthCanaryResultsController();
    controller.initialize(emf, sdp, cp);

    final DbHost single1 = new DbHost(FAKE_HOSTNAME1, FAKE_HOSTNAME1, "1.2.3.4", "/default");
    final DbHost single2 = new DbHost(FAKE_HOSTNAME2, FAKE_HOSTNAME2, "1.2.3.5", "/default");
    // The hosts config container is persisted first and attached to both hosts, so the hosts refer
    // to a persisted container when they are saved.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbConfigContainer container = cmfEM.getHostsConfigProvider().getConfigContainer();
        cmfEM.persistConfigContainer(container);
        single1.setConfigContainer(container);
        single2.setConfigContainer(container);
        cmfEM.persistHost(single1);
        cmfEM.persistHost(single2);
      }
    });
    // The hosts sit in final locals because the anonymous callback can only capture final or
    // effectively final variables; they are copied into the static fields once the transaction
    // call returns.
    dbhost1 = single1;
    dbhost2 = single2;
  }

  /**
   * Tests the host links built by the controller.
   */
  @Test
  public void testHostLinks() {
    // A null list must make getHostLinks throw; any Exception subtype passes this check.
    boolean hostLinksThrowsOnNull = false;
    try {
      controller.getHostLinks(null);
    } catch (Exception e) {
      hostLinksThrowsOnNull = true;
    }
    assertTrue(hostLinksThrowsOnNull);

    NavigableMap<String, String> hostLinks;
    // An empty input list must still give a non-null map, and that map must be empty.
    hostLinks = controller.getHostLinks(Lists.<String>newArrayList());
    assertNotNull(hostLinks);
    assertTrue(hostLinks.isEmpty());

    // The unknown-hostname marker gets an entry keyed by itself and linked to the hardware page
    // rather than a host page.
    hostLinks = controller.getHostLinks(
        Lists
            .<String>newArrayList(
                "__CM_UNKNOWN_HOSTNAME__"));
    assertNotNull(hostLinks);
    assertEquals(1L, hostLinks.size());
    assertEquals("__CM_UNKNOWN_HOSTNAME__", hostLinks.firstKey());
    assertEquals(
        CmfPath.to(CmfPath.Type.DEFAULT, CmfPath.Resource.HARDWARE),
        hostLinks.firstEntry().getValue());

    // Host links are sorted regardless of the input order.
    for (List<String> hosts
           : Lists.newArrayList(
               Lists.newArrayList("host2", "host1"),
               Lists.newArrayList("host1", "host2"))) {
      hostLinks = controller.getHostLinks(hosts);
      assertEquals(2L, hostLinks.size());
      assertEquals("host1", hostLinks.firstKey());
      assertEquals("host2", hostLinks.lastKey());
      // Each known host maps to the default-type path built from its persisted DbHost.
      assertEquals(
          CmfPath.to(CmfPath.Type.DEFAULT, dbhost1),
          hostLinks.firstEntry().getValue());
      assertEquals(
          CmfPath.to(CmfPath.Type.DEFAULT, dbhost2),
          hostLinks.lastEntry().getValue());
    }

    // A persisted host mixed with an unpersisted name: both get entries, the unpersisted name
    // links to the hardware page, and it sorts after host1 because 'z' follows 'h'.
    List<String> hosts = Lists.newArrayList("host1", FAKE_HOSTNAME3_NOT_FOUND);
    hostLinks = controller.getHostLinks(hosts);
    assertEquals(2L, hostLinks.size());
    assertEquals("host1", hostLinks.firstKey());
    assertEquals(FAKE_HOSTNAME3_NOT_FOUND, hostLinks.lastKey());
    assertEquals(
        CmfPath.to(CmfPath.Type.DEFAULT, dbhost1),
        hostLinks.firstEntry().getValue());
    assertEquals(
        CmfPath.to(CmfPath.Type.DEFAULT, CmfPath.Resource.HARDWARE),
        hostLinks.lastEntry().getValue());
  }

  /**
   * Verify events with missing or incomplete details return the expected view type.
   */
  @Test
  public void testInvalidEventReturnsError() {
    EventAttributeMapBuilder b;
    ModelAndView modelAndView;
    View view;

    // empty table results
    b = new EventAttributeMapBuilder();
    b.put(EventAttribute.CATEGORY, EventCategory.HBASE.name());
    b.put(EventAttribute.EVENTCODE, EventCode.EV_HBASE_REGION_HEALTH_CANARY_RESULTS.name());
    b.put(EventAttribute.DURATION_MS, "1");
    b.put(EventAttribute.HOSTS, "a");
    b.put(EventAttribute.REGION, "a");
    b.put(EventAttribute.TABLE, "a");
    b.put(EventAttribute.HBASE_CANARY_TABLE_RESULTS, JsonUtil.listToJsonString(new ArrayList<>(0)));
    // With every attribute present but an empty canary results list, the controller still renders
    // a Jamon view; the same "1" second argument is passed in every case.
    modelAndView = controller.getReportModelAndView(new SimpleEvent("content", new Date(), b.build()), "1");
    view = modelAndView.getView();
    assertTrue(view instanceof JamonModelAndView.JamonView);

    // missing server name
    b = new EventAttributeMapBuilder();
    b.put(EventAttribute.CATEGORY, EventCategory.HBASE.name());
    b.put(EventAttribute.EVENTCODE, EventCode.EV_HBASE_REGION_HEALTH_CANARY_RESULTS.name());
    b.put(EventAttribute.DURATION_MS, "1");
    b.put(EventAttribute.REGION, "a");
    b.put(EventAttribute.TABLE, "a");
    b.put(EventAttribute.HBASE_CANARY_TABLE_RESULTS, JsonUtil.listToJsonString(new ArrayList<>(0)));
    modelAndView = controller.getReportModelAndView(new SimpleEvent("content", new Date(), b.build()), "1");
    view = modelAndView.getView();
    // Missing hosts still yields a Jamon view, and so do the missing-table and missing-region
    // cases below.
    assertTrue(view instanceof JamonModelAndView.JamonView);

    // missing table
    b = new EventAttributeMapBuilder();
    b.put(EventAttribute.CATEGORY, EventCategory.HBASE.name());
    b.put(EventAttribute.EVENTCODE, EventCode.EV_HBASE_REGION_HEALTH_CANARY_RESULTS.name());
    b.put(EventAttribute.DURATION_MS, "1");
    b.put(EventAttribute.HOSTS, "a");
    b.put(EventAttribute.REGION, "a");
    b.put(EventAttribute.HBASE_CANARY_TABLE_RESULTS, JsonUtil.listToJsonString(new ArrayList<>(0)));
    modelAndView = controller.getReportModelAndView(new SimpleEvent("content", new Date(), b.build()), "1");
    view = modelAndView.getView();
    assertTrue(view instanceof JamonModelAndView.JamonView);

    // missing region
    b = new EventAttributeMapBuilder();
    b.put(EventAttribute.CATEGORY, EventCategory.HBASE.name());
    b.put(EventAttribute.EVENTCODE, EventCode.EV_HBASE_REGION_HEALTH_CANARY_RESULTS.name());
    b.put(EventAttribute.DURATION_MS, "1");
    b.put(EventAttribute.HOSTS, "a");
    b.put(EventAttribute.TABLE, "a");
    b.put(EventAttribute.HBASE_CANARY_TABLE_RESULTS, JsonUtil.listToJsonString(new ArrayList<>(0)));
    modelAndView = controller.getReportModelAndView(new SimpleEvent("content", new Date(), b.build()), "1");
    view = modelAndView.getView();
    assertTrue(view instanceof JamonModelAndView.JamonView);

    // missing canary table results
    b = new EventAttributeMapBuilder();
    b.put(EventAttribute.CATEGORY, EventCategory.HBASE.name());
    b.put(EventAttribute.EVENTCODE, EventCode.EV_HBASE_REGION_HEALTH_CANARY_RESULTS.name());
    b.put(EventAttribute.DURATION_MS, "1");
    b.put(EventAttribute.HOSTS, "a");
    b.put(EventAttribute.REGION, "a");
    b.put(EventAttribute.TABLE, "a");
    modelAndView = controller.getReportModelAndView(new SimpleEvent("content", new Date(), b.build()), "1");
    view = modelAndView.getView();
    // Missing canary results yields a redirect instead of a rendered view.
    assertTrue(view instanceof RedirectView);

    // missing dur ms
    b = new EventAttributeMapBuilder();
    b.put(EventAttribute.CATEGORY, EventCategory.HBASE.name());
    b.put(EventAttribute.EVENTCODE, EventCode.EV_HBASE_REGION_HEALTH_CANARY_RESULTS.name());
    b.put(EventAttribute.HOSTS, "a");
    b.put(EventAttribute.REGION, "a");
    b.put(EventAttribute.TABLE, "a");
    b.put(EventAttribute.HBASE_CANARY_TABLE_RESULTS, JsonUtil.listToJsonString(new ArrayList<>(0)));
    modelAndView = controller.getReportModelAndView(new SimpleEvent("content", new Date(), b.build()), "1");
    view = modelAndView.getView();
    // Missing duration also redirects, so in these cases only the duration and canary results
    // attributes lead to a redirect when absent.
    assertTrue(view instanceof RedirectView);
  }

  /**
   * Test get-event-stats.
   *
   * @throws InsufficientInformationException the insufficient info
   */
  @Test
  public void testEventStats() throws InsufficientInformationException {
    // The debug event must carry 6 regions, 3 tables and 3 hosts; the size lookup can throw
    // InsufficientInformationException, which the test declares.
    SimpleEvent event = controller.getDebugEvent();
    assertEquals(6L, EventUtil.getAttributeListSize(event, EventAttribute.REGION));
    assertEquals(3L, EventUtil.getAttributeListSize(event, EventAttribute.TABLE));
    assertEquals(3L, EventUtil.getAttributeListSize(event, EventAttribute.HOSTS));
  }
}
