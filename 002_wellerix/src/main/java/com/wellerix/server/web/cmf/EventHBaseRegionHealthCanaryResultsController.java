/*
 * Looks up an event by the ID in the request path and renders it as an HBase region health canary
 * report through a Jamon template. Any other outcome redirects to the services status page with an
 * error key. handleHBaseRegionHealthResults fetches and checks the event, then passes it to
 * getReportModelAndView. That method parses the duration, sorts the per-table results and builds
 * host links before creating the renderer. getHostLinks reads host records in a read-only
 * transaction, and a debug endpoint renders a synthetic event built by getDebugEvent.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.HBaseRegionHealthCanaryEventBuilder;
import com.wellerix.cmf.event.HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults;
import com.wellerix.cmf.event.InsufficientInformationException;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.web.cmf.events.EventHBaseRegionHealthCanaryReport;
import com.wellerix.server.web.common.JamonModelAndView;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Renders HBase region health canary results reports.
 */
@Controller
@RequestMapping("/*")
public class EventHBaseRegionHealthCanaryResultsController extends
    EventControllerBase {

  private static final Logger LOG = LoggerFactory.getLogger(EventControllerBase.class);

  // Throttled logger for errors hit while rendering reports
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Combined with the path variable, handled URLs look like hbaseRegionHealthResults/{eventId}.
   */
  public static final String PATH_PREFIX = "hbaseRegionHealthResults/";

  @Override
  public void initialize(EntityManagerFactory emf, ServiceDataProvider sdp,
      ClientProtocol cp) {
    super.initialize(emf, sdp, cp);
    this.serviceLocator = new MgmtServiceLocator(emf, sdp.getServiceHandlerRegistry());
  }

  @RequestMapping(PATH_PREFIX + "{eventId}")
  public ModelAndView handleHBaseRegionHealthResults(@PathVariable String eventId) {
    Event event = null;
    try {
      // fetchEvent returns null when nothing matches; if several events match it logs an error and
      // returns the first.
      event = fetchEvent(eventId);
    } catch (MgmtServiceLocatorException e) {
      // Both lookup failures give the user the same unreachable-server message, and neither
      // exception is logged.
      return errorModelAndView("message.eventServerUnreachable", null);
    } catch (IOException e) {
      return errorModelAndView("message.eventServerUnreachable", null);
    }
    if (event == null) {
      return errorModelAndView("message.noEventsForID", eventId);
    }

    // Determine what kind of report should be rendered.
    EventCode code = EventUtil.getFirstCode(event);
    // Only canary-results events are rendered. An event with no code or any other first code
    // redirects with the invalid-ID error.
    if (code == null ||
        code != EventCode.EV_HBASE_REGION_HEALTH_CANARY_RESULTS) {
      return errorModelAndView("message.invalidHBaseCanaryEventID", eventId);
    }
    return getReportModelAndView(event, eventId);
  }

  /**
   * Render an HBase Region Health Canary Results report.
   */
  protected ModelAndView getReportModelAndView(Event event, String eventId) {
    Duration canaryDuration = new Duration(0);
    // The duration attribute holds milliseconds as a string; for example "3600000" parses to one
    // hour.
    String durationString = EventUtil.getDurationMs(event);
    if (durationString == null) {
      THROTTLED_LOG.error("No duration for event {}", event.toString());
      return errorModelAndView("message.invalidHBaseCanaryEventID", eventId);
    }
    try {
      // A non-numeric string throws NumberFormatException, which is logged through the throttled
      // logger and turned into the invalid-ID redirect.
      canaryDuration = new Duration(Long.parseLong(durationString));
    } catch (NumberFormatException ne) {
      THROTTLED_LOG.error("Unable to parse event duration for event {}", event.toString());
      THROTTLED_LOG.error("Exception parsing event duration", ne);
      return errorModelAndView("message.invalidHBaseCanaryEventID", eventId);
    }
    // The canary run is treated as ending at the event timestamp. With a timestamp of 10:00 and a
    // duration of 3600000 ms, the report window becomes 09:00 to 10:00.
    Instant end = new Instant(event.getTimestamp().getTime());

    // No report if there are no region details
    List<HBaseTableHealthResults> regionDetails =
        HBaseRegionHealthCanaryEventBuilder.extractHBaseTableHealthResults(event);
    // Only a null result is rejected; an empty list still renders a report with no table rows.
    if (regionDetails == null) {
      THROTTLED_LOG.error("No region details for event {}", event.toString());
      return errorModelAndView("message.invalidHBaseCanaryEventID", eventId);
    }

    // Sort the region details by table name, nulls first.
    Collections.sort(regionDetails, new Comparator<HBaseTableHealthResults>() {
      @Override
      public int compare(HBaseTableHealthResults o1, HBaseTableHealthResults o2) {
        if (o1 == null && o2 == null) {
          return 0;
        } else if (o1 == null) {
          return -1;
        } else if (o2 == null) {
          return 1;
        }
        // Table names are compared with String.compareTo, so ordering is case-sensitive: "Table2"
        // sorts before "table1".
        return o1.getTableName().compareTo(o2.getTableName());
      }
    });

    // Links to the hosts with unhealthy regions (if any)
    @SuppressWarnings("unchecked")
    List<String> hosts = event.getAttributes().get(EventAttribute.HOSTS.name());
    // A missing hosts attribute yields an empty sorted map, so the renderer always receives a
    // non-null map of links.
    NavigableMap<String, String> hostLinks = (hosts == null) ? Maps.<String, String>newTreeMap() :
        getHostLinks(hosts);

    // The region, table and host figures passed here are the sizes of those attribute lists on the
    // event. The report start is end minus the parsed duration.
    return JamonModelAndView.of(new EventHBaseRegionHealthCanaryReport()
        .makeRenderer(event, end.minus(canaryDuration), end, canaryDuration, 
            EventUtil.getAttributeListSize(event, EventAttribute.REGION),
                EventUtil.getAttributeListSize(event, EventAttribute.TABLE),
                EventUtil.getAttributeListSize(event, EventAttribute.HOSTS),
                EventUtil.getService(event), hostLinks,
                EventUtil.getHBaseCanaryErrors(event), regionDetails));
  }

  // Render a report from a sample event, for debugging
  @SuppressWarnings("unused")
  @RequestMapping("hbaseRegionHealthResultsDebug")
  public ModelAndView debugHBaseRegionHealthResults() throws InsufficientInformationException {
    // The placeholder ID "1" is only used if the synthetic event fails validation and an error
    // redirect is built.
    return getReportModelAndView(getDebugEvent(), "1");
  }

  @SuppressWarnings("deprecation")
  @VisibleForTesting
  protected SimpleEvent getDebugEvent() throws InsufficientInformationException {
    // Builds a one-hour run ending now with 100 regions, 6 unhealthy. Six region results span
    // three tables and three hosts, and two execution errors are added, so every report section
    // has data.
    HBaseRegionHealthCanaryEventBuilder b = new HBaseRegionHealthCanaryEventBuilder();
    b.setCanaryDuration(Duration.standardHours(1));
    b.setTimestamp(Instant.now().getMillis());
    b.setContent("Sample content");
    b.setSeverity(EventSeverity.IMPORTANT);
    b.setService("SampleHBase1");
    b.setTotalNumRegions(100);
    b.setNumUnhealthyRegions(6);
    b.addRegionResult("table1", "region1", "host1", "Slow region", null);
    b.addRegionResult("table1", "region2", "host1", "Slow region", null);
    b.addRegionResult("table1", "region3", "host2", "Exception!", null);
    b.addRegionResult("table2", "region9", "host1", "Slow region", null);
    b.addRegionResult("table3", "region57", "host1", "Exception!", null);
    b.addRegionResult("table3", "region58", "host3", "Slow region", null);
    b.addCanaryExecutionError(new Exception("dummy exception 1!"));
    b.addCanaryExecutionError(new Exception("dummy exception 2!"));

    SimpleEvent event = b.build();

    return event;
  }

  /**
   * Return a <i>NavigableMap</i> from hostname to hostLink. If the host is not associated with a
   * managed host, the host link points to the hardware page.
   *
   * @param hostnames The fully qualified names of the hosts interested.
   * @return Never null.
   */
  @VisibleForTesting
  protected NavigableMap<String, String> getHostLinks(List<String> hostnames) {
    // A null list fails fast with NullPointerException; an empty list returns below without
    // touching the database.
    Preconditions.checkNotNull(hostnames);
    if (hostnames.isEmpty()) {
      return ImmutableSortedMap.of();
    }

    Map<String, DbHost> hostMap = Maps.newHashMapWithExpectedSize(hostnames.size());
    // The entity manager is opened read-only for rollback and is closed in the finally block, even
    // when the host query throws.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      for (DbHost host : cmfEM.findHostsByHostNames(hostnames)) {
        // Records are keyed by their stored name, so a requested hostname matches only when it is
        // exactly equal.
        hostMap.put(host.getName(), host);
      }
    } finally {
      cmfEM.close();
    }

    // A TreeMap keeps links sorted by hostname, and duplicate hostnames in the input collapse into
    // one entry.
    NavigableMap<String, String> hostLinks = Maps.newTreeMap();
    for (String hostname : hostnames) {
      DbHost host = hostMap.get(hostname);
      String hostLink = null;
      if (host == null) {
        // Hostnames with no matching host record link to the general hardware page instead of a
        // host page.
        hostLink = CmfPath.to(CmfPath.Type.DEFAULT, CmfPath.Resource.HARDWARE);
      } else {
        hostLink = CmfPath.to(CmfPath.Type.DEFAULT, host);
      }
      hostLinks.put(hostname, hostLink);
    }

    return hostLinks;
  }
}
