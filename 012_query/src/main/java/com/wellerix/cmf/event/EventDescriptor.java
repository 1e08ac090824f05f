/*
 * Holds two immutable lists of attributes, the required and the optional ones, fixed at
 * construction and returned unchanged by the getters.
 */
package com.wellerix.cmf.event;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The attributes that events of one code must carry and those they may carry.
 */
public class EventDescriptor {

  private final List<EventAttribute> requiredAttributes;
  private final List<EventAttribute> optionalAttributes;

  public EventDescriptor(List<EventAttribute> requiredAttributes,
      List<EventAttribute> optionalAttributes) {
    // ImmutableList.copyOf takes a snapshot, so later changes to the caller's list are not seen; a
    // null list or a null element throws here.
    this.requiredAttributes = ImmutableList.copyOf(requiredAttributes);
    this.optionalAttributes = ImmutableList.copyOf(optionalAttributes);
  }

  public List<EventAttribute> getRequiredAttributes() {
    return requiredAttributes;
  }

  public List<EventAttribute> getOptionalAttributes() {
    return optionalAttributes;
  }
}
