package com.wellerix.cmf.event;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A plain {@link Event}. Its attribute map belongs to the event and may be changed through
 * {@link #getAttributes()}. The constructors that take an event copy that event's attributes and
 * set the given ones over them, leaving the original event as it was.
 */
public class SimpleEvent implements Event {

  private final String content;
  private final Date timestamp;
  private final Map<String, List<String>> attributes;

  public SimpleEvent(String content, Date timestamp) {
    this(content, timestamp, null);
  }

  public SimpleEvent(String content, Date timestamp,
      Map<String, List<String>> attributes) {
    this.content = content;
    this.timestamp = timestamp;
    this.attributes = copy(attributes);
  }

  /**
   * Copies {@code base}, with the given attributes replacing those of the same name.
   */
  public SimpleEvent(Event base, Map<String, List<String>> attributesToSet) {
    this(base.getContent(), base.getTimestamp(), base.getAttributes());
    this.attributes.putAll(copy(attributesToSet));
  }

  public SimpleEvent(Event base, EventAttribute attribute, String value) {
    this(base, attribute.name(), Lists.newArrayList(value));
  }

  public SimpleEvent(Event base, EventAttribute attribute, List<String> values) {
    this(base, attribute.name(), values);
  }

  public SimpleEvent(Event base, String attribute, List<String> values) {
    this(base.getContent(), base.getTimestamp(), base.getAttributes());
    this.attributes.put(attribute, Lists.newArrayList(values));
  }

  private static Map<String, List<String>> copy(Map<String, List<String>> attrs) {
    Map<String, List<String>> ret = Maps.newHashMap();
    if (attrs != null) {
      for (Map.Entry<String, List<String>> e : attrs.entrySet()) {
        ret.put(e.getKey(), e.getValue() == null ? null : Lists.newArrayList(e.getValue()));
      }
    }
    return ret;
  }

  @Override
  public String getContent() {
    return content;
  }

  @Override
  public Date getTimestamp() {
    return timestamp;
  }

  @Override
  public Map<String, List<String>> getAttributes() {
    return attributes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SimpleEvent)) {
      return false;
    }
    SimpleEvent other = (SimpleEvent) o;
    return Objects.equal(content, other.content)
        && Objects.equal(timestamp, other.timestamp)
        && Objects.equal(attributes, other.attributes);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(content, timestamp, attributes);
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("content", content)
        .add("timestamp", timestamp)
        .add("attributes", attributes)
        .toString();
  }
}
