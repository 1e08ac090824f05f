/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): the current usage per user and group, as of the last index.
 */
package com.wellerix.headlamp.api;

import java.util.Map;

public class SummaryMap extends ThriftStruct<SummaryMap> {
  private static final long serialVersionUID = 1L;

  private static final Field SUMMARY =
      new Field(1, "summary", Kind.map(Kind.struct(UserGroupPair.class),
          Kind.struct(Summary.class)));
  private static final Field INDEX_TIMESTAMP = new Field(2, "indexTimestamp", Kind.I64);
  private static final Field[] FIELDS = { SUMMARY, INDEX_TIMESTAMP };

  public Map<UserGroupPair, Summary> summary;
  public long indexTimestamp;

  public SummaryMap() {
  }

  public Map<UserGroupPair, Summary> getSummary() {
    return summary;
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
      return summary;
    case 2:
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
      summary = (Map<UserGroupPair, Summary>) value;
      break;
    case 2:
      indexTimestamp = value == null ? 0L : (Long) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
