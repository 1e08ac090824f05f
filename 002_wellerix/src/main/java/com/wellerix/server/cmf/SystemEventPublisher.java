package com.wellerix.server.cmf;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.enterprise.MessageCode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Publishes system events.
 *
 */
public class SystemEventPublisher extends AbstractEventPublisher {
  public SystemEventPublisher(EventStorePublishAPI publishAPI) {
    super(publishAPI);
  }

  /**
   * Mapping of event codes internal to SCM into external event model.
   */
  @VisibleForTesting
  static final ImmutableMap<EventCode, MessageCode> EVENT_CODES_TO_MESSAGE_CODES =
      new ImmutableMap.Builder<EventCode, MessageCode>()
      .put(EventCode.EV_PARCEL_DISCOVERED_LOCALLY, MessageCode.PARCEL_DISCOVERED_LOCALLY)
      .put(EventCode.EV_PARCEL_DISCOVERED_REMOTELY, MessageCode.PARCEL_DISCOVERED_REMOTELY)
      .build();

  /**
   * Keep this set in step with the keys of EVENT_CODES_TO_MESSAGE_CODES; both list the same two
   * parcel codes.
   */
  @VisibleForTesting
  static final ImmutableSet<EventCode> PARCEL_CODES = ImmutableSet.of(
      EventCode.EV_PARCEL_DISCOVERED_LOCALLY, EventCode.EV_PARCEL_DISCOVERED_REMOTELY);

  /**
   * Publishes a event for a parcel that was discovered by SCM.
   *
   * @param product The product the parcel is a part of
   * @param version The version of the parcel.
   * @param eventCode The event code - see above for a list of codes
   */
  public void publishParcelEvent(String product, String version, EventCode eventCode) {
    // The 2 is passed along with the product and version that follow it; eventToEventMessage maps
    // eventCode through EVENT_CODES_TO_MESSAGE_CODES and falls back to PARCEL_SYSTEM_DEFAULT for
    // codes outside PARCEL_CODES.
    EventMessage message = eventToEventMessage(
        EVENT_CODES_TO_MESSAGE_CODES, eventCode, PARCEL_CODES,
        MessageCode.PARCEL_SYSTEM_DEFAULT, 2,
        product, version);

    // Category, severity and service are fixed for every parcel event; only product, version and
    // the code vary per call.
    Map<String, List<String>> attrs = new EventAttributeMapBuilder()
        .put(EventAttribute.PARCEL_PRODUCT, product)
        .put(EventAttribute.PARCEL_VERSION, version)
        .put(EventAttribute.EVENTCODE, eventCode.toString())
        .put(EventAttribute.CATEGORY, EventCategory.SYSTEM.toString())
        .put(EventAttribute.SEVERITY, EventSeverity.INFORMATIONAL.toString())
        .put(EventAttribute.SERVICE, "ClouderaManager")
        .put(EventAttribute.MESSAGE_CODES, message.codes)
        .build();

    // The event is stamped with the time of publishing, not the time the parcel was discovered.
    Event e = new SimpleEvent(message.message, new Date(), attrs);

    // Publishing goes through tryPublish, so a failure to reach the event store is left to the
    // base class.
    tryPublish(e);
  }
}
