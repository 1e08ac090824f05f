/*
 * Holds a context table query as a selected query name plus its parameters, and defines how it is
 * stored as JSON with Jackson. The parameters are written and read back as one query string
 * through getQueryString and setQueryString, while the parsed object is ignored.
 * createDefaultInstance fills both parts for the ACTIVITY or ATTEMPT contexts and throws
 * MessageException for any other.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmon.CMONSchema;
import com.wellerix.server.web.cmf.MessageException;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonSetter;

public class ContextQueryModel {

  @JsonProperty
  private String selectedQueryName;

  @JsonIgnore
  private ContextTableParameters ctParams;

  public static ContextQueryModel createDefaultInstance(CMONSchema.MetricContextEnum c) {
    ContextQueryModel queryModel = new ContextQueryModel();
    queryModel.setParameters(getDefaultParameters(c));
    queryModel.setSelectedQueryName(getDefaultQueryName(c));
    return queryModel;
  }

  @JsonIgnore
  public Map<String, ContextTableParameters> getActivityCannedQueries() {
    // JsonIgnore keeps these shared static maps of canned queries out of the stored JSON.
    return ContextTableModel.activityCannedQueries;
  }

  @JsonIgnore
  public Map<String, ContextTableParameters> getAttemptCannedQueries() {
    return ContextTableModel.attemptCannedQueries;
  }

  @JsonProperty
  public String getSelectedQueryName() {
    return selectedQueryName;
  }

  @JsonSetter
  public void setSelectedQueryName(String selectedQueryName) {
    // A null name is stored as an empty string, so after this setter runs getSelectedQueryName
    // never returns null.
    this.selectedQueryName = (selectedQueryName != null) ? selectedQueryName : "";
  }

  @JsonIgnore
  public ContextTableParameters getParameters() {
    return ctParams;
  }

  @JsonProperty
  public String getQueryString() {
    // Parameters must already be set, through setParameters or setQueryString, before
    // serialization, because ctParams is dereferenced here.
    return ctParams.toQueryString();
  }

  @JsonSetter
  public void setQueryString(String queryString) {
    // Deserialization rebuilds the parameters only from this string. Any state not carried by
    // toQueryString is lost on a round trip.
    this.ctParams = ContextTableParameters.fromQueryString(queryString);
  }

  @JsonIgnore
  public void setParameters(ContextTableParameters parameters) {
    this.ctParams = parameters;
  }

  /** Returns the default query for this contextEnum. */
  private static ContextTableParameters getDefaultParameters(CMONSchema.MetricContextEnum c) {
    if (CMONSchema.MetricContextEnum.ACTIVITY.equals(c)) {
      return ContextTableModel.DEFAULT_ACTIVITY_QUERY;
    } else if (CMONSchema.MetricContextEnum.ATTEMPT.equals(c)) {
      return ContextTableModel.DEFAULT_ATTEMPT_QUERY;
    } else {
      // Any other value, including null, ends up here. For null, c.toString() throws
      // NullPointerException before the MessageException is built.
      throw new MessageException("Not supported contextEnum " + c.toString());
    }
  }

  /** Returns the default query name for this contextEnum. */
  private static String getDefaultQueryName(CMONSchema.MetricContextEnum c) {
    if (CMONSchema.MetricContextEnum.ACTIVITY.equals(c)) {
      return "label.activities.cannedQuery.all";
    } else if (CMONSchema.MetricContextEnum.ATTEMPT.equals(c)) {
      return "label.attempt.cannedQuery.all";
    } else {
      throw new MessageException("Not supported contextEnum " + c.toString());
    }
  }
}
