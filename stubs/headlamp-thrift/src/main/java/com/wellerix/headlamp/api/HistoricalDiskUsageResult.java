/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): disk usage snapshots, oldest first, as of the last index.
 */
package com.wellerix.headlamp.api;

import com.google.common.collect.Lists;

import java.util.List;

public class HistoricalDiskUsageResult extends ThriftStruct<HistoricalDiskUsageResult> {
  private static final long serialVersionUID = 1L;

  private static final Field ENTRIES =
      new Field(1, "entries", Kind.list(Kind.struct(HistoricalDiskUsageSnapshot.class)));
  private static final Field INDEX_TIMESTAMP = new Field(2, "indexTimestamp", Kind.I64);
  private static final Field[] FIELDS = { ENTRIES, INDEX_TIMESTAMP };

  public List<HistoricalDiskUsageSnapshot> entries;
  public long indexTimestamp;

  public HistoricalDiskUsageResult() {
  }

  public List<HistoricalDiskUsageSnapshot> getEntries() {
    return entries;
  }

  public HistoricalDiskUsageResult setEntries(List<HistoricalDiskUsageSnapshot> entries) {
    this.entries = entries;
    return this;
  }

  public int getEntriesSize() {
    return entries == null ? 0 : entries.size();
  }

  public void addToEntries(HistoricalDiskUsageSnapshot elem) {
    if (entries == null) {
      entries = Lists.newArrayList();
    }
    entries.add(elem);
  }

  public long getIndexTimestamp() {
    return indexTimestamp;
  }

  @Override
  public Field[] fields() {
    return FIELDS;
  }

  @Override
  public Object getFieldValue(Field field) {
    switch (field.id) {
    case 1:
      return entries;
    case 2:
      // Returned boxed whether assigned or not, so isSet reports indexTimestamp set, unlike a
      // Thrift-generated struct, whose isset flag stays false until it is assigned.
      return indexTimestamp;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setFieldValue(Field field, Object value) {
    switch (field.id) {
    case 1:
      entries = (List<HistoricalDiskUsageSnapshot>) value;
      break;
    case 2:
      indexTimestamp = value == null ? 0L : (Long) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
