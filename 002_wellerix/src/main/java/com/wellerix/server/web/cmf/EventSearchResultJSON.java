/*
 * Public-field holders for an event search response: a list of event types, each with its display
 * name and its events' timestamps, time range, message and severity.
 */
package com.wellerix.server.web.cmf;

import java.util.List;

public class EventSearchResultJSON {

  public static class ServerResponse {
    public List<JSONEventType> allResults;
  }

  public static class JSONEventType {
    public String type;
    public String displayType;
    public List<JSONEvent> events;
  }

  public static class JSONEvent {
    public long date;
    public long timeRangeLower;
    public long timeRangeUpper;
    public String message;
    public String severity;
  }
}
