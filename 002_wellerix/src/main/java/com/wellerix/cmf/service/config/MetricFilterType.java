/*
 * Filter kinds for a metric filter config, read from JSON case-insensitively.
 */
package com.wellerix.cmf.service.config;

import com.fasterxml.jackson.annotation.JsonCreator;

enum MetricFilterType {
  WHITELIST,
  BLACKLIST;

  @JsonCreator
  public static MetricFilterType fromString(String filterType) {
    for (MetricFilterType item : values()) {
      if (item.toString().equalsIgnoreCase(filterType)){
        return item;
      }
    }
    // Unknown or null input yields null instead of an exception.
    return null;
  }
}
