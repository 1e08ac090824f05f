package com.wellerix.cmf.event;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Builds the attribute map of an event. Values put under a name that already has values are
 * added after them; null values are left out, and a name whose values are all null gets no entry.
 */
public class EventAttributeMapBuilder {

  private final Map<String, List<String>> attributes = Maps.newLinkedHashMap();

  public EventAttributeMapBuilder put(EventAttribute attribute, String... values) {
    return put(attribute.name(), Arrays.asList(values));
  }

  public EventAttributeMapBuilder put(EventAttribute attribute, Collection<String> values) {
    return put(attribute.name(), values);
  }

  public EventAttributeMapBuilder put(String name, String... values) {
    return put(name, Arrays.asList(values));
  }

  public EventAttributeMapBuilder put(String name, Collection<String> values) {
    if (values == null) {
      return this;
    }
    for (String value : values) {
      if (value == null) {
        continue;
      }
      List<String> list = attributes.get(name);
      if (list == null) {
        list = Lists.newArrayList();
        attributes.put(name, list);
      }
      list.add(value);
    }
    return this;
  }

  public boolean isEmpty() {
    return attributes.isEmpty();
  }

  /**
   * Returns a new map on every call; changing it does not change the builder.
   */
  public Map<String, List<String>> build() {
    Map<String, List<String>> ret = Maps.newHashMap();
    for (Map.Entry<String, List<String>> e : attributes.entrySet()) {
      ret.put(e.getKey(), Lists.newArrayList(e.getValue()));
    }
    return ret;
  }
}
