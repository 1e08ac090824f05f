/*
 * Serves the page that shows the results of an HBase hbck run, taken from a single event. The
 * request handler gets an event in one of two ways: it builds a sample event in memory for the id
 * "-1", or it fetches the event by id. Lookup failures, missing events and events with the wrong
 * code each become an error page. A matching event goes to getReportModelAndView, which needs
 * exactly one results string before handing it, together with the event's service, to the report
 * template.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.web.cmf.events.EventHBaseFsckReport;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 *  <p>Controller for the hbase fsck results page.</p>
 *  If the provided event ID is valid, fetches the event, and
 *  passes in the event attribute that contain the results of running hbck.
 *  The event ID "-1" shows a generated debug event.
 */
@Controller
@RequestMapping ("/*")
public class EventHBaseFsckResultsController extends EventControllerBase {
  // Same text as the path segment in the handler's request mapping, before the event id.
  public static final String PATH_PREFIX = "hbckResults/";

  @Override
  public void initialize(EntityManagerFactory emf,
                         ServiceDataProvider sdp,
                         ClientProtocol cp) {
    // The base class is set up first; then a locator is built from the same entity manager factory
    // and the provider's service handler registry.
    super.initialize(emf, sdp, cp);
    serviceLocator = new MgmtServiceLocator(emf, sdp.getServiceHandlerRegistry());
  }

  @RequestMapping ("hbckResults/{eventId}")
  public ModelAndView handleHBaseRegionHealthResults(
      @PathVariable String eventId) {

    Event e = null;
    try {
      // The literal "-1" never reaches fetchEvent, so the sample page renders even when the event
      // server cannot be reached.
      if ("-1".equals(eventId)) {
        e = generateDebugEvent();
      } else {
          e = fetchEvent(eventId);
      }
    } catch (MgmtServiceLocatorException ex) {
      // Both lookup failures give the same "unreachable" message, with no argument.
      return errorModelAndView("message.eventServerUnreachable", null);
    } catch (IOException ex) {
      return errorModelAndView("message.eventServerUnreachable", null);
    }

    if (e == null) {
      // The requested id is passed as the message argument, so the error names the id that
      // returned nothing.
      return errorModelAndView("message.noEventsForID", eventId);
    }

    EventCode code = EventUtil.getFirstCode(e);
    // Only the event's first code is checked; an event whose first code is anything other than the
    // hbck report code is refused with the invalid-id message.
    if (null != code && code == EventCode.EV_HBASE_HBCK_REPORT) {
      return getReportModelAndView(e);
    } else {
        return errorModelAndView("message.invalidHBaseFsckEventID", eventId);
    }
  }

  /**
   * Returns a single ModelAndView for the page.
   *
   * @param event the hbck report event
   * @return ModelAndView for the page.
   */
  protected ModelAndView getReportModelAndView(Event event) {
    Map<String, List<String>> attrs = event.getAttributes();
    String key = EventAttribute.HBASE_HBCK_RESULTS.name();
    // There must be exactly one value under the results key. No key, an empty list, or two values
    // such as ["a", "b"] (size 2) all give the invalid-event error. This is why the later get(0)
    // cannot go out of range.
    if (!attrs.containsKey(key) || attrs.get(key).size() != 1) {
      return errorModelAndView("message.invalidHBaseFsckEvent",null);
    } else {
        EventHBaseFsckReport page = new EventHBaseFsckReport();
        // The template receives the event's service and the single results string; the full
        // attribute map is read again here, under the same key that was just checked.
        return JamonModelAndView.of(page.makeRenderer(EventUtil.getService(event),
                                                      event.getAttributes().get(key).get(0)));
    }
  }

  private SimpleEvent generateDebugEvent() {
    // Values are added under attribute names; the single-string and list forms of put are both
    // used below.
    EventAttributeMapBuilder attrs = new EventAttributeMapBuilder();

    attrs.put(EventAttribute.CATEGORY.name(), EventCategory.HBASE.toString());
    attrs.put(EventAttribute.SEVERITY.name(), EventSeverity.IMPORTANT.toString());
    // Sets the hbck report code, which the handler checks for after this event is returned.
    attrs.put(EventAttribute.EVENTCODE.name(), EventCode.EV_HBASE_HBCK_REPORT.toString());
    attrs.put(EventAttribute.CLUSTER.name(), "Fake Cluster Name");
    attrs.put(EventAttribute.CLUSTER_ID.name(), "Fake Cluster ID");
    attrs.put(EventAttribute.SERVICE.name(), "Fake Service Name");
    attrs.put(EventAttribute.SERVICE_DISPLAY_NAME.name(), "Fake Service Display Name");

    List<String> tables = Lists.newArrayList("t1", "t2", "t3");
    // Multi-valued attributes are given as lists, here three table names.
    attrs.put(EventAttribute.TABLE.name(), tables);

    // One entry per region that appears in the ERROR lines of the results text below.
    List<String> regions = Lists.newArrayList(
      "{ meta => t3,,1357687793505.409732da81f86a813acb6d09cd684c3f., hdfs => null, " +
        "deployed => node-4.cluster.example,22101,1357674989223;" +
        "t3,,1357687793505.409732da81f86a813acb6d09cd684c3f. }",
      "{ meta => t1,,1357687671621.d8bef2702a19b61d843359e6ed52aa86., " +
        "hdfs => hdfs://node-1.cluster.example:8020/hbase/t1/d8bef2702a19b61d843359e6ed52aa86," +
        " deployed =>  }",
      "{ meta => null, " +
        "hdfs => hdfs://node-1.cluster.example:8020/hbase/t2/e9eb6d2046dec22d05d3a09201da2d72," +
        " deployed => node-2.cluster.example,22101,1357674989448;" +
        "t2,,1357687787305.e9eb6d2046dec22d05d3a09201da2d72. }");
    attrs.put(EventAttribute.REGION.name(), regions);

    String message = "Report from hbck.";
    String hbckResults =
      "Number of Tables: 2\n" +
      "Number of live region servers: 4\n" +
      "Number of dead region servers: 0\n" +
      "Master: node-1.cluster.example,22001,1357674990720\n" +
      "Number of backup masters: 0\n" +
      "13/01/08 15:33:08 WARN util.HBaseFsck: No HDFS region dir found: { meta => t3,,1357687793505.409732da81f86a813acb6d09cd684c3f., hdfs => null," +
      " deployed => node-4.cluster.example,22101,1357674989223;" +
        "t3,,1357687793505.409732da81f86a813acb6d09cd684c3f. } " +
        "meta={NAME => 't3,,1357687793505.409732da81f86a813acb6d09cd684c3f.', STARTKEY => '', ENDKEY => '', ENCODED => 409732da81f86a813acb6d09cd684c3f,}\n" +
      "Number of empty REGIONINFO_QUALIFIER rows in .META.: 1\n" +
      "ERROR: Region { meta => t3,,1357687793505.409732da81f86a813acb6d09cd684c3f., hdfs => null, " +
        "deployed => node-4.cluster.example,22101,1357674989223;" +
        "t3,,1357687793505.409732da81f86a813acb6d09cd684c3f. } found in META, but not in HDFS, and deployed on node-4.cluster.example,22101,1357674989223\n" +
      "ERROR: Region { meta => t1,,1357687671621.d8bef2702a19b61d843359e6ed52aa86., hdfs => hdfs://node-1.cluster.example:8020/hbase/t1/d8bef2702a19b61d843359e6ed52aa86, deployed =>  } not deployed on any region server.\n" +
      "ERROR: Region { meta => null, hdfs => hdfs://node-1.cluster.example:8020/hbase/t2/e9eb6d2046dec22d05d3a09201da2d72, deployed => node-2.cluster.example,22101,1357674989448;t2,,1357687787305.e9eb6d2046dec22d05d3a09201da2d72. } not in META, but deployed on node-2.cluster.example,22101,1357674989448\n" +
      "Summary:\n" +
      "  -ROOT- is okay.\n" +
      "    Number of regions: 1\n" +
      "    Deployed on:  node-1.cluster.example,22101,1357674991407\n" +
      "  .META. is okay.\n" +
      "    Number of regions: 1\n" +
      "    Deployed on:  node-3.cluster.example,22101,1357674989546\n" +
      "  t3 is okay.\n" +
      "    Number of regions: 1\n" +
      "    Deployed on:  node-4.cluster.example,22101,1357674989223\n" +
      "3 inconsistencies detected.\n" +
      "Status: INCONSISTENT\n";
    // Stored as one string, which meets the exactly-one-value rule in getReportModelAndView.
    attrs.put(EventAttribute.HBASE_HBCK_RESULTS.name(), hbckResults);

    // The timestamp is the time of the request, and the builder's map becomes the event's
    // attributes.
    return new SimpleEvent(message, new Date(), attrs.build());
  }

}
