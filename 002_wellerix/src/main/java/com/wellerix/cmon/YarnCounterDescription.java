package com.wellerix.cmon;

import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.io.Resources;

import java.io.IOException;
import java.util.List;

/**
 * A MapReduce counter that the monitoring keeps for each YARN application, by the group and name
 * that MapReduce reports it under. The list is the value of the service monitor setting
 * "yarn_application_mapreduce_counters", a JSON array of these; its default is the resource
 * {@value #DEFAULT_RESOURCE}.
 */
public class YarnCounterDescription {
  public static final String DEFAULT_RESOURCE = "/yarn-counters.json";

  private String groupName;
  private String counterName;

  // For JSON.
  private YarnCounterDescription() {
  }

  /** The default counters, read from {@value #DEFAULT_RESOURCE}. */
  public static List<YarnCounterDescription> getDefaultCounterDescriptions() {
    String json;
    try {
      json = Resources.toString(
          YarnCounterDescription.class.getResource(DEFAULT_RESOURCE), Charsets.UTF_8);
    } catch (IOException e) {
      throw new RuntimeException("Error loading resource: " + DEFAULT_RESOURCE, e);
    }
    return JsonUtil2.valueFromString(new TypeReference<List<YarnCounterDescription>>() {}, json);
  }

  public String getGroupName() {
    return groupName;
  }

  public String getCounterName() {
    return counterName;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("groupName", groupName)
        .add("counterName", counterName)
        .toString();
  }
}
