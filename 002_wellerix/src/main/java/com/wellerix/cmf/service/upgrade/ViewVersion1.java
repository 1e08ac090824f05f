package com.wellerix.cmf.service.upgrade;

import com.google.common.collect.Maps;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A stored view in the version 1 format, as the view auto upgrade handlers read and write it. Only
 * the name is used by them; every other property of the stored JSON is kept as it is, so that a
 * renamed view keeps its plots and settings.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ViewVersion1 {

  private String name;

  private final Map<String, Object> otherProperties = Maps.newLinkedHashMap();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @JsonAnyGetter
  public Map<String, Object> getOtherProperties() {
    return otherProperties;
  }

  @JsonAnySetter
  public void setOtherProperty(String key, Object value) {
    otherProperties.put(key, value);
  }
}
