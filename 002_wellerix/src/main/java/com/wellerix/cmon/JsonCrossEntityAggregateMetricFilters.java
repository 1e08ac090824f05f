package com.wellerix.cmon;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * The black and white lists of cross-entity aggregates, read from JSON:
 * {"blacklist": {"types": [...], "streams": [...]}, "whitelist": {...}}. A type pattern is
 * "FROM::TO::AGGREGATE" and a stream pattern "FROM::TO::METRIC::AGGREGATE", where FROM and TO are
 * entity type names or ALL (any type), ROLE (any role type) or SERVICE (any service type), METRIC
 * is the name that users read the metric under and AGGREGATE is TOTAL or STATISTICAL.
 */
public class JsonCrossEntityAggregateMetricFilters {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final String SEPARATOR = "::";
  private static final String ALL = "ALL";

  private final Filter blacklist;
  private final Filter whitelist;

  private JsonCrossEntityAggregateMetricFilters(Filter blacklist, Filter whitelist) {
    this.blacklist = blacklist;
    this.whitelist = whitelist;
  }

  /** Reads the lists; IllegalArgumentException for JSON of another form. */
  public static JsonCrossEntityAggregateMetricFilters fromJson(String json) {
    Preconditions.checkArgument(json != null, "No filters");
    JsonNode root;
    try {
      root = MAPPER.readTree(json);
    } catch (IOException e) {
      throw new IllegalArgumentException("Invalid filters JSON: " + e.getMessage(), e);
    }
    Preconditions.checkArgument(root != null && root.isObject(), "Filters must be a JSON object");
    return new JsonCrossEntityAggregateMetricFilters(readFilter(root.get("blacklist")),
        readFilter(root.get("whitelist")));
  }

  private static Filter readFilter(JsonNode node) {
    if (node == null || node.isNull()) {
      return new Filter(ImmutableSet.<String>of(), ImmutableSet.<String>of());
    }
    Preconditions.checkArgument(node.isObject(), "A filter must be a JSON object");
    return new Filter(readPatterns(node.get("types"), 3), readPatterns(node.get("streams"), 4));
  }

  private static Set<String> readPatterns(JsonNode node, int parts) {
    ImmutableSet.Builder<String> b = ImmutableSet.builder();
    if (node == null || node.isNull()) {
      return b.build();
    }
    Preconditions.checkArgument(node.isArray(), "Patterns must be a JSON array");
    for (JsonNode n : node) {
      String pattern = n.asText();
      List<String> p = Splitter.on(SEPARATOR).splitToList(pattern);
      Preconditions.checkArgument(p.size() == parts, "Invalid pattern %s", pattern);
      CrossEntityAggregateMetricFilter.Type.valueOf(p.get(parts - 1));
      b.add(pattern);
    }
    return b.build();
  }

  public Filter getBlacklist() {
    return blacklist;
  }

  public Filter getWhitelist() {
    return whitelist;
  }

  /** A list of type and stream patterns; it covers an aggregate that a pattern matches. */
  public static class Filter implements CrossEntityAggregateMetricFilter {
    private final Set<String> types;
    private final Set<String> streams;

    public Filter(Set<String> types, Set<String> streams) {
      this.types = ImmutableSet.copyOf(types);
      this.streams = ImmutableSet.copyOf(streams);
    }

    @Override
    public boolean matches(TimeSeriesEntityType from, TimeSeriesEntityType to, MetricInfo metric,
        Type type) {
      for (String pattern : types) {
        List<String> p = Splitter.on(SEPARATOR).splitToList(pattern);
        if (matches(p.get(0), from) && matches(p.get(1), to) && p.get(2).equals(type.name())) {
          return true;
        }
      }
      for (String pattern : streams) {
        List<String> p = Splitter.on(SEPARATOR).splitToList(pattern);
        if (matches(p.get(0), from) && matches(p.get(1), to)
            && p.get(2).equals(metric.getNameForUserFacingReadPath())
            && p.get(3).equals(type.name())) {
          return true;
        }
      }
      return false;
    }

    private static boolean matches(String token, TimeSeriesEntityType entityType) {
      if (ALL.equals(token) || token.equals(entityType.toString())) {
        return true;
      } else if (TimeSeriesEntityType.ROLE_CATEGORY.equals(token)) {
        return entityType.isRoleType();
      } else if (TimeSeriesEntityType.SERVICE_CATEGORY.equals(token)) {
        return entityType.isServiceType();
      }
      return false;
    }
  }
}
