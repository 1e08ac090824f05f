package com.wellerix.cmon.kaiser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.IOException;

/**
 * A pair of thresholds, warning and critical, on a value. With relation CRITICAL_MORE a
 * threshold is crossed by values at or above it, with CRITICAL_LESS by values at or below it.
 * Two values are markers: -1 ("any") is crossed by any value above 0 (CRITICAL_MORE) or below the
 * upper bound (CRITICAL_LESS), and -2 ("never") is never crossed. Stored as JSON, e.g.
 * {"warning":"80.0","critical":"never"}.
 */
public class DualThreshold {

  public enum Relation {
    CRITICAL_MORE,
    CRITICAL_LESS
  }

  public enum Level {
    NORMAL,
    WARNING,
    CRITICAL
  }

  static final double ANY = -1.0;
  static final double NEVER = -2.0;
  private static final String ANY_STRING = "any";
  private static final String NEVER_STRING = "never";
  private static final String WARNING_FIELD = "warning";
  private static final String CRITICAL_FIELD = "critical";
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final double warning;
  private final double critical;
  private final Relation relation;

  public DualThreshold(double warning, double critical, Relation relation) {
    this.warning = warning;
    this.critical = critical;
    this.relation = relation;
  }

  public double getWarning() {
    return warning;
  }

  public double getCritical() {
    return critical;
  }

  public Relation getRelation() {
    return relation;
  }

  /** The largest value that a CRITICAL_LESS "any" threshold is crossed below. */
  protected double getUpperBound() {
    return Double.POSITIVE_INFINITY;
  }

  /** Whether a threshold value is an ordinary value or a marker. */
  public boolean validValue(double value) {
    return value == ANY || value == NEVER || (value >= 0 && value <= getUpperBound());
  }

  /** Whether both values are valid and, if both are ordinary, ordered by the relation. */
  public boolean valid() {
    if (!validValue(warning) || !validValue(critical)) {
      return false;
    }
    if (warning < 0 || critical < 0) {
      return true;
    }
    return relation == Relation.CRITICAL_MORE ? warning <= critical : warning >= critical;
  }

  /** Whether neither threshold can be crossed. */
  public boolean disabled() {
    return warning == NEVER && critical == NEVER;
  }

  /** The level of a value: CRITICAL if it crosses the critical threshold, else WARNING, ... */
  public Level test(double value) {
    Preconditions.checkState(relation != null, "No relation");
    if (crosses(critical, value)) {
      return Level.CRITICAL;
    } else if (crosses(warning, value)) {
      return Level.WARNING;
    }
    return Level.NORMAL;
  }

  private boolean crosses(double threshold, double value) {
    if (threshold == NEVER) {
      return false;
    }
    if (relation == Relation.CRITICAL_MORE) {
      return threshold == ANY ? value > 0 : value >= threshold;
    }
    return threshold == ANY ? value < getUpperBound() : value <= threshold;
  }

  /** Reads the JSON form. */
  public static DualThreshold fromJsonString(String json, Relation relation) {
    double[] values = parse(json);
    return new DualThreshold(values[0], values[1], relation);
  }

  /** Like {@link #fromJsonString} but null for anything that isn't a threshold. */
  public static DualThreshold safeFromJsonString(String json, Relation relation) {
    try {
      return fromJsonString(json, relation);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  static double[] parse(String json) {
    Preconditions.checkArgument(json != null, "No threshold");
    try {
      JsonNode node = MAPPER.readTree(json);
      Preconditions.checkArgument(node != null && node.isObject(), "Invalid threshold %s", json);
      return new double[] {
          parseValue(node.get(WARNING_FIELD)), parseValue(node.get(CRITICAL_FIELD)) };
    } catch (IOException e) {
      throw new IllegalArgumentException("Invalid threshold " + json, e);
    }
  }

  private static double parseValue(JsonNode node) {
    Preconditions.checkArgument(node != null, "Missing threshold value");
    String s = node.asText();
    if (ANY_STRING.equals(s)) {
      return ANY;
    } else if (NEVER_STRING.equals(s)) {
      return NEVER;
    }
    return Double.parseDouble(s);
  }

  private static String valueString(double v) {
    if (v == ANY) {
      return ANY_STRING;
    } else if (v == NEVER) {
      return NEVER_STRING;
    }
    return Double.toString(v);
  }

  @Override
  public boolean equals(Object o) {
    if (o == null || o.getClass() != getClass()) {
      return false;
    }
    DualThreshold other = (DualThreshold) o;
    return warning == other.warning && critical == other.critical && relation == other.relation;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(warning, critical, relation);
  }

  /** The JSON form. */
  @Override
  public String toString() {
    ObjectNode node = MAPPER.createObjectNode();
    node.put(WARNING_FIELD, valueString(warning));
    node.put(CRITICAL_FIELD, valueString(critical));
    return node.toString();
  }
}
