package com.wellerix.enterprise.dbutil;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import java.util.Collection;

/**
 * Which table holds the schema version, for each range of versions (a
 * schema may move its version table as it grows).
 */
public class SchemaVersionInfo {
  private final RangeMap<Integer, String> tables;

  private SchemaVersionInfo(RangeMap<Integer, String> tables) {
    this.tables = tables;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** The table that records the version; null if no range holds it. */
  public String getTable(int version) {
    return tables.get(version);
  }

  /** All version tables, oldest range first. */
  public Collection<String> getTables() {
    return tables.asMapOfRanges().values();
  }

  public static class Builder {
    private final ImmutableRangeMap.Builder<Integer, String> tables =
        ImmutableRangeMap.builder();

    /** The table holds the versions of the range. */
    public Builder add(Range<Integer> versions, String table) {
      tables.put(versions, Preconditions.checkNotNull(table));
      return this;
    }

    /** The table holds every version. */
    public Builder add(String table) {
      return add(Range.<Integer>all(), table);
    }

    public SchemaVersionInfo build() {
      return new SchemaVersionInfo(tables.build());
    }
  }
}
