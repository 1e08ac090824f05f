/*
 * Holds a label, a description and a Link in final fields that are set once in the constructor and
 * read through getters, with no null checks.
 */
package com.wellerix.server.web.common;

public class LabelDescriptionAndLink {
  private final String label;
  private final String description;
  private final Link link;

  public LabelDescriptionAndLink(String label, String description, Link link) {
    this.label = label;
    this.description = description;
    this.link = link;
  }

  public String getLabel() {
    return label;
  }

  public String getDescription() {
    return description;
  }

  public Link getLink() {
    return link;
  }
}
