package com.wellerix.cmf.event;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;

/**
 * The declared attributes of events by code. Every event that has a category must name its
 * category, code and severity; it may carry any other attribute. UNUSED, which has no category,
 * is not in the schema.
 */
public class EventSchema {

  /** Attributes every event must carry. */
  private static final List<EventAttribute> REQUIRED = ImmutableList.of(
      EventAttribute.CATEGORY, EventAttribute.EVENTCODE, EventAttribute.SEVERITY);

  /** Audit events about users and their roles. */
  public static final ImmutableSet<EventCode> AUDIT_USER_EVENT_CODES = Sets.immutableEnumSet(
      EventCode.EV_ADMIN_USER_CREATED,
      EventCode.EV_USER_CREATED,
      EventCode.EV_USER_DELETED,
      EventCode.EV_USER_ROLE_ADDED,
      EventCode.EV_USER_ROLE_REMOVED,
      EventCode.EV_USER_ROLE_REGULAR_ADDED,
      EventCode.EV_USER_ROLE_REGULAR_REMOVED,
      EventCode.EV_USER_ROLE_LIMITED_ADMIN_ADDED,
      EventCode.EV_USER_ROLE_LIMITED_ADMIN_REMOVED,
      EventCode.EV_USER_ROLE_ASSIGNED,
      EventCode.EV_USER_ROLE_UNASSIGNED);

  public static final Map<EventCode, EventDescriptor> SCHEMA;

  static {
    ImmutableList.Builder<EventAttribute> optional = ImmutableList.builder();
    for (EventAttribute attr : EventAttribute.values()) {
      if (!REQUIRED.contains(attr)) {
        optional.add(attr);
      }
    }
    EventDescriptor descriptor = new EventDescriptor(REQUIRED, optional.build());
    ImmutableMap.Builder<EventCode, EventDescriptor> b = ImmutableMap.builder();
    for (EventCode code : EventCode.values()) {
      if (code.getCategory() != null) {
        b.put(code, descriptor);
      }
    }
    SCHEMA = b.build();
  }

  private EventSchema() {
  }
}
