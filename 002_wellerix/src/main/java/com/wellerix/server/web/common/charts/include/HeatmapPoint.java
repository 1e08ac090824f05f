package com.wellerix.server.web.common.charts.include;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * One cell of a heatmap, serialized by Jackson for the heatmap chart: the entity's name and id, its
 * value, its attributes, the group (rack) it is drawn in and whether it is the selected entity.
 */
public abstract class HeatmapPoint {
  private String name;
  private Long id;
  private double data;
  private Map<String, String> attributes;
  private boolean selected;

  /** Whether this point wraps the given (selected) object. */
  @JsonIgnore
  public abstract boolean isObjectSelect(Object obj);

  public abstract String getGroup();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public double getData() {
    return data;
  }

  public void setData(double data) {
    this.data = data;
  }

  public Map<String, String> getAttributes() {
    return attributes;
  }

  public void setAttributes(Map<String, String> attributes) {
    this.attributes = attributes;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }
}
