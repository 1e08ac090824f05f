package com.wellerix.server.web.common;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holds a message and a link, serialized as JSON properties.
 */
public class MessageAndLink {
  /**
   * Serialized by Jackson through field annotations, since the class has no getters.
   */
  @JsonProperty
  private final String message;
  @JsonProperty
  private final Link link;

  public MessageAndLink(String message, Link link) {
    this.message = message;
    this.link = link;
  }
}
