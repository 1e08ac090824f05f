/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): the usage per owner at one date (seconds); missing when no index was taken then.
 */
package com.wellerix.headlamp.api;

import com.google.common.collect.Maps;

import java.util.Map;

public class HistoricalDiskUsageSnapshot extends ThriftStruct<HistoricalDiskUsageSnapshot> {
  private static final long serialVersionUID = 1L;

  private static final Field DATE = new Field(1, "date", Kind.I64);
  private static final Field MISSING = new Field(2, "missing", Kind.BOOL);
  private static final Field BY_OWNER =
      new Field(3, "byOwner", Kind.map(Kind.STRING, Kind.struct(HistoricalDiskUsageEntry.class)));
  private static final Field[] FIELDS = { DATE, MISSING, BY_OWNER };

  public long date;
  public boolean missing;
  public Map<String, HistoricalDiskUsageEntry> byOwner;

  public HistoricalDiskUsageSnapshot() {
  }

  public long getDate() {
    return date;
  }

  public HistoricalDiskUsageSnapshot setDate(long date) {
    this.date = date;
    return this;
  }

  public boolean isMissing() {
    return missing;
  }

  public Map<String, HistoricalDiskUsageEntry> getByOwner() {
    return byOwner;
  }

  public void putToByOwner(String key, HistoricalDiskUsageEntry val) {
    if (byOwner == null) {
      byOwner = Maps.newHashMap();
    }
    byOwner.put(key, val);
  }

  @Override
  public Field[] fields() {
    return FIELDS;
  }

  @Override
  public Object getFieldValue(Field field) {
    switch (field.id) {
    case 1:
      // The date and missing values are returned boxed whether assigned or not, so isSet reports
      // them set, unlike a Thrift-generated struct, which tracks an isset flag for each.
      return date;
    case 2:
      return missing;
    case 3:
      return byOwner;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setFieldValue(Field field, Object value) {
    switch (field.id) {
    case 1:
      date = value == null ? 0L : (Long) value;
      break;
    case 2:
      missing = value == null ? false : (Boolean) value;
      break;
    case 3:
      byOwner = (Map<String, HistoricalDiskUsageEntry>) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
