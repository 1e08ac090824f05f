/*
 * Models one event as a mutable bean bound to the XML element event: an id, two timestamps, an
 * alert flag, a category, a severity, free-text content and a list of named, multi-valued
 * attributes. Callers either fill it through setters or use the full constructor, which turns a
 * map from attribute name to values into ApiEventAttribute entries. equals, hashCode and toString
 * cover all eight fields, so the order of the attribute list takes part in equality.
 */
package com.wellerix.api.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "event")
public class ApiEvent {
  private String id;
  /**
   * Stays null after the no-argument constructor; the full constructor always sets it to a list,
   * which is empty if the map is empty.
   */
  private List<ApiEventAttribute> attributes;
  private Date timeOccurred;
  private Date timeReceived;
  /**
   * Boxed so it can be null when unset, whereas the full constructor takes a primitive and so
   * always sets it.
   */
  private Boolean alert;
  private ApiEventCategory category;
  private ApiEventSeverity severity;
  private String content;

  public ApiEvent() {
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public List<ApiEventAttribute> getAttributes() {
    return attributes;
  }

  public void setAttributes(List<ApiEventAttribute> attributes) {
    this.attributes = attributes;
  }

  public Date getTimeOccurred() {
    return timeOccurred;
  }

  public void setTimeOccurred(Date timeOccurred) {
    this.timeOccurred = timeOccurred;
  }

  public Date getTimeReceived() {
    return timeReceived;
  }

  public void setTimeReceived(Date timeReceived) {
    this.timeReceived = timeReceived;
  }

  /**
   * Returns the boxed flag, which is null when it was never set, so unboxing the result directly
   * can throw NullPointerException.
   */
  public Boolean isAlert() {
    return alert;
  }

  public void setAlert(Boolean alert) {
    this.alert = alert;
  }

  public ApiEventCategory getCategory() {
    return category;
  }

  public void setCategory(ApiEventCategory category) {
    this.category = category;
  }

  public ApiEventSeverity getSeverity() {
    return severity;
  }

  public void setSeverity(ApiEventSeverity severity) {
    this.severity = severity;
  }

  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  /**
   * The attributes map must not be null, because its size is read before anything else; an empty
   * map gives an empty attribute list.
   */
  public ApiEvent(String id, Date timeOccurred, Date timeReceived, ApiEventCategory category,
      ApiEventSeverity severity, String content, boolean alert, Map<String, List<String>> attributes) {
    this.id = id;
    this.timeOccurred = timeOccurred;
    this.timeReceived = timeReceived;
    this.category = category;
    this.severity = severity;
    this.content = content;
    // The primitive argument is autoboxed here, so an event built this way never has a null alert
    // flag.
    this.alert = alert;
    // The capacity matches the map size so the loop never resizes the list; for example, a map
    // with 3 keys yields exactly 3 ApiEventAttribute entries.
    this.attributes = Lists.newArrayListWithCapacity(attributes.size());
    // Entries are added in the map's iteration order. Each value list is passed on as is, and the
    // ApiEventAttribute constructor keeps that same reference.
    for (Map.Entry<String, List<String>> e : attributes.entrySet()) {
      this.attributes.add(new ApiEventAttribute(e.getKey(), e.getValue()));
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApiEvent that = (ApiEvent) o;
    // The attribute lists are compared element by element in order, so two events built from maps
    // holding the same entries in a different iteration order are not equal.
    return Objects.equal(id, that.id) &&
        Objects.equal(attributes, that.attributes) &&
        Objects.equal(timeOccurred, that.timeOccurred) &&
        Objects.equal(timeReceived, that.timeReceived) &&
        Objects.equal(alert, that.alert) &&
        Objects.equal(category, that.category) &&
        Objects.equal(severity, that.severity) &&
        Objects.equal(content, that.content);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(id, attributes, timeOccurred, timeReceived, alert, category, severity, content);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("attributes", attributes)
        .add("timeOccurred", timeOccurred)
        .add("timeReceived", timeReceived)
        .add("alert", alert)
        .add("category", category)
        .add("severity", severity)
        .add("content", content)
        .toString();
  }
}
