/*
 * Immutable value for one entry in the actionables dialog: its message, details, link,
 * MessageLevel and FacetableAttributes metadata, all set once in the constructor. Equality
 * compares all five fields null-safely, so two actionables match only if their metadata also
 * compares equal.
 */
package com.wellerix.server.web.cmf.actionables;

import com.google.common.base.Objects;

/**
 * Represents a single actionable.
 */
public class Actionable {
  private final String message;
  private final String details;
  private final String link;
  private final MessageLevel level;
  private final FacetableAttributes metadata;

  public Actionable(String message, String details, String link, MessageLevel level, 
      FacetableAttributes metadata) {
    this.message = message;
    this.details = details;
    this.link = link;
    this.level = level;
    this.metadata = metadata;
  }

  public String getMessage() {
    return message;
  }

  public String getDetails() {
    return details;
  }

  public String getLink() {
    return link;
  }

  public FacetableAttributes getMetadata() {
    return metadata;
  }

  public MessageLevel getLevel() {
    return level;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Actionable)) {
      return false;
    }
    Actionable other = (Actionable) obj;
    return Objects.equal(message, other.getMessage()) &&
        Objects.equal(details, other.getDetails()) &&
        Objects.equal(link, other.getLink()) &&
        Objects.equal(level, other.getLevel()) &&
        Objects.equal(metadata, other.getMetadata());
  }

  @Override
  public int hashCode() {
    // Hashes every field except details. This stays consistent with equals, because equal objects
    // share the four hashed values; actionables that differ only in details simply collide.
    return Objects.hashCode(message, link, level, metadata);
  }
}
