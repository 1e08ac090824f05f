package com.wellerix.cmf.event;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An event: a text, the time it happened and named attributes, each with a list of values.
 * Attribute names are mostly {@link EventAttribute} names; the event store adds
 * {@link SystemTag}s.
 */
public interface Event {

  String getContent();

  Date getTimestamp();

  Map<String, List<String>> getAttributes();
}
