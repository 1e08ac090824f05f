/*
 * Validates processed events against the schema registered for their first event code, and keeps
 * counters and a small sample of failures for a status page. checkEventSchema counts events with
 * no code, or with a code missing from EventSchema.SCHEMA. For the rest it reports missing
 * required attributes and known attributes that are neither required nor optional. Each report
 * bumps a counter, logs through a throttled logger and stores the event in a bounded queue.
 * reportState renders the three counters and the queued events as HTML; the start and stop hooks
 * do nothing.
 */
package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventDescriptor;
import com.wellerix.cmf.event.EventSchema;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.EnterpriseServiceException;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class checks whether processed events conform to their schemas declared
 * in {@link EventSchema}. This allows us to surface events that should conform to the
 * schema, but don't. In addition it will count how many events without event codes or
 * with unknown event codes have flowed through.
 */
public class EventSchemaChecker extends EnterpriseService {

  public EventSchemaChecker() {
    super("Event Schema Checker");
  }

  /**
   * AtomicLong lets concurrent checkEventSchema callers increment without locking, and lets
   * reportState read without locking.
   */
  private AtomicLong numEventsNotMatchingSchema = new AtomicLong();
  private AtomicLong numEventsWithoutEventCodes = new AtomicLong();
  private AtomicLong numEventsWithUnknownEventCodes = new AtomicLong();
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LoggerFactory.getLogger(EventSchemaChecker.class),
          Duration.standardMinutes(15));
  private static final int QUEUE_CAPACITY = 20;
  /**
   * Holds at most the 20 most recent non-conforming events for the report, oldest first.
   */
  private final Queue<Event> queue = Queues.newLinkedBlockingQueue(QUEUE_CAPACITY);

  public void checkEventSchema(Event event) {
    EventCode code = EventUtil.getFirstCode(event);
    // Without a code no schema can be chosen, so the event is only counted, never checked.
    if (code == null) {
      numEventsWithoutEventCodes.incrementAndGet();
      return;
    }

    EventDescriptor descriptor = EventSchema.SCHEMA.get(code);
    if (descriptor == null) {
      numEventsWithUnknownEventCodes.incrementAndGet();
      return;
    }
    List<EventAttribute> requiredAttrs = descriptor.getRequiredAttributes();
    Map<String, List<String>> attrs = event.getAttributes();
    List<EventAttribute> missingAttrs = Lists.newArrayList();
    for (EventAttribute attribute : requiredAttrs) {
      // Attributes are matched by enum name, the same string keys the event's attribute map uses.
      if (!attrs.containsKey(attribute.name())) {
        missingAttrs.add(attribute);
      }
    }
    // One event can be reported twice, once here and once for unexpected attributes, and so adds 2
    // to the mismatch counter.
    if (missingAttrs.size() > 0) {
      handleEventNotMatchingSchema("Event missing attributes: " + missingAttrs, event);
    }

    List<EventAttribute> unexpectedAttrs = Lists.newArrayList();
    List<EventAttribute> optionalAttrs = descriptor.getOptionalAttributes();
    for (String key : event.getAttributes().keySet()) {
      // Keys that map to no EventAttribute are skipped, so only known-but-undeclared attributes
      // count as unexpected.
      EventAttribute attribute = EventAttribute.safeAttribute(key);
      if ((attribute != null) &&
          (!requiredAttrs.contains(attribute) && !optionalAttrs.contains(attribute))) {
        unexpectedAttrs.add(attribute);
      }
    }
    if (unexpectedAttrs.size() > 0) {
      handleEventNotMatchingSchema("Event has unexpected attributes: " + unexpectedAttrs, event);
    }
  }

  private void handleEventNotMatchingSchema(String message, Event event) {
    numEventsNotMatchingSchema.incrementAndGet();
    EventSchemaChecker.THROTTLED_LOG.info(message + ": {}", event);
    // When full, the oldest event is dropped first so the offer has room; the 21st failure evicts
    // the 1st.
    if (queue.size() == QUEUE_CAPACITY) {
      queue.poll();
    }
    queue.offer(event);
  }

  public long getNumEventsNotMatchingSchema() { return numEventsNotMatchingSchema.get(); }

  public long getNumEventsWithUnknownEventCodes() {
    return numEventsWithUnknownEventCodes.get();
  }

  public long getNumEventsWithoutEventCodes() {
    return numEventsWithoutEventCodes.get();
  }

  @Override
  public void startService() throws EnterpriseServiceException {
    // Nothing
  }

  @Override
  public void stopService() throws EnterpriseServiceException {
    // Nothing
  }

  @Override
  public void reportState(PrintWriter writer) {
    // Each line ends in a br tag because the writer's output is rendered as HTML.
    writer.write("Num events without event codes: " + getNumEventsWithoutEventCodes() + "<br>");
    writer.write("Num events with unknown event codes: " + getNumEventsWithUnknownEventCodes() + "<br>");
    writer.write("Num events not matching schema: " + getNumEventsNotMatchingSchema() + "<br>");
    writer.write("<br> Events not matching schema: <br><ul>");
    // Iterating over an array copy means queue changes during the report don't affect the loop;
    // null slots are skipped.
    for (Event ev : queue.toArray(new Event[queue.size()])) {
      if (ev != null) {
        writer.write("<li><pre>");
        writer.write(escapeHtml(ev.toString()));
        writer.write("</pre></li>");
      }
    }
    writer.write("</ul>");
  }

  // Event text may contain markup characters; escape them for the HTML report.
  private static String escapeHtml(String text) {
    // The ampersand is replaced first; otherwise the ampersands in the entities added afterwards
    // would be escaped again.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }

}
