package com.wellerix.server.web.common;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * An HTML anchor: its text, target url and the attributes that LinkRenderer writes.
 */
public class Link {
  public static final String DATA_EVENT_CATEGORY = "data-event-category";
  private static final String TARGET = "target";

  private String text;
  private final String url;
  private String id;
  private String title;
  private String clazz;
  private String iconClass;
  private boolean disabled;
  /** Extra attributes, written in insertion order. */
  private final Map<String, String> attributes = Maps.newLinkedHashMap();

  public Link(String text, String url) {
    this.text = text;
    this.url = url;
  }

  public String getText() {
    return text;
  }

  public Link setText(String text) {
    this.text = text;
    return this;
  }

  public String getUrl() {
    return url;
  }

  public String getId() {
    return id;
  }

  public Link setId(String id) {
    this.id = id;
    return this;
  }

  public String getTitle() {
    return title;
  }

  public Link setTitle(String title) {
    this.title = title;
    return this;
  }

  public String getClazz() {
    return clazz;
  }

  public Link setClazz(String clazz) {
    this.clazz = clazz;
    return this;
  }

  /** Adds a CSS class to the ones the link already has. */
  public Link addClazz(String more) {
    this.clazz = Strings.isNullOrEmpty(clazz) ? more : clazz + " " + more;
    return this;
  }

  public String getIconClass() {
    return iconClass;
  }

  public Link setIconClass(String iconClass) {
    this.iconClass = iconClass;
    return this;
  }

  public boolean isDisabled() {
    return disabled;
  }

  public Link setDisabled(boolean disabled) {
    this.disabled = disabled;
    return this;
  }

  public Link setAttr(String name, String value) {
    attributes.put(name, value);
    return this;
  }

  /** The category the analytics script files a click on this link under. */
  public Link setDataEventCategory(String category) {
    return setAttr(DATA_EVENT_CATEGORY, category);
  }

  public Map<String, String> getAttributesMap() {
    return attributes;
  }

  /** Whether the link opens in another window (it has a target). */
  public boolean isExternal() {
    return attributes.get(TARGET) != null;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this).add("text", text).add("url", url).toString();
  }
}
