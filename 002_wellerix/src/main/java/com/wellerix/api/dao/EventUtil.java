/*
 * Converts event category and severity between the internal event enums and the API model enums,
 * in both directions. The internal-to-API overloads are lenient: null or any constant not listed
 * becomes UNKNOWN. The API-to-internal overloads are strict: a constant not listed, UNKNOWN
 * included, throws IllegalArgumentException, and a null argument makes the enum switch throw
 * NullPointerException.
 */
package com.wellerix.api.dao;

import com.wellerix.api.model.ApiEventCategory;
import com.wellerix.api.model.ApiEventSeverity;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventSeverity;

public class EventUtil {

  /**
   * The names differ between the two enums, so the mapping is spelled out case by case; for
   * example HEALTH_CHECK becomes HEALTH_EVENT and LOG_MESSAGE becomes LOG_EVENT.
   */
  public static ApiEventCategory mapEventCategory(EventCategory category) {
    if (category == null) {
      return ApiEventCategory.UNKNOWN;
    }

    switch (category) {
    case HEALTH_CHECK:
      return ApiEventCategory.HEALTH_EVENT;
    case ACTIVITY_EVENT:
      return ApiEventCategory.ACTIVITY_EVENT;
    case AUDIT_EVENT:
      return ApiEventCategory.AUDIT_EVENT;
    case LOG_MESSAGE:
      return ApiEventCategory.LOG_EVENT;
    case HBASE:
      return ApiEventCategory.HBASE;
    case SYSTEM:
      return ApiEventCategory.SYSTEM;
    default:
      return ApiEventCategory.UNKNOWN;
    }
  }

  /**
   * Inverse of the lenient overload for its six named categories, so internal to API and back
   * returns the same constant for those six; ApiEventCategory.UNKNOWN falls to the default and
   * throws.
   */
  public static EventCategory mapEventCategory(ApiEventCategory category) {
    switch (category) {
    case HEALTH_EVENT:
      return EventCategory.HEALTH_CHECK;
    case ACTIVITY_EVENT:
      return EventCategory.ACTIVITY_EVENT;
    case AUDIT_EVENT:
      return EventCategory.AUDIT_EVENT;
    case LOG_EVENT:
      return EventCategory.LOG_MESSAGE;
    case HBASE:
      return EventCategory.HBASE;
    case SYSTEM:
      return EventCategory.SYSTEM;
    default:
      // Be fail-fast and throw an exception
      throw new IllegalArgumentException("Invalid event category: " + category);
    }
  }

  public static ApiEventSeverity mapEventSeverity(EventSeverity severity) {
    if (severity == null) {
      return ApiEventSeverity.UNKNOWN;
    }

    switch (severity) {
    case INFORMATIONAL:
      return ApiEventSeverity.INFORMATIONAL;
    case IMPORTANT:
      return ApiEventSeverity.IMPORTANT;
    case CRITICAL:
      return ApiEventSeverity.CRITICAL;
    default:
      return ApiEventSeverity.UNKNOWN;
    }
  }

  /**
   * The three named severities round-trip with the lenient overload; UNKNOWN or any other API
   * constant throws IllegalArgumentException here.
   */
  public static EventSeverity mapEventSeverity(ApiEventSeverity severity) {
    switch (severity) {
    case CRITICAL:
      return EventSeverity.CRITICAL;
    case IMPORTANT:
      return EventSeverity.IMPORTANT;
    case INFORMATIONAL:
      return EventSeverity.INFORMATIONAL;
    default:
      throw new IllegalArgumentException("Invalid event severity: " + severity);
    }
  }

}
