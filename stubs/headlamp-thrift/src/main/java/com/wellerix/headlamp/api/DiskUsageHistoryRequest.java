/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): asks for disk usage histograms of one owner over a time range.
 */
package com.wellerix.headlamp.api;

import java.util.Set;

public class DiskUsageHistoryRequest extends ThriftStruct<DiskUsageHistoryRequest> {
  private static final long serialVersionUID = 1L;

  private static final Field USAGE_TYPE =
      new Field(1, "usageType", Kind.enumOf(DiskUsageType.class));
  private static final Field GRAPH_VALUES =
      new Field(2, "graphValues", Kind.set(Kind.enumOf(DiskGraphValue.class)));
  private static final Field OWNER = new Field(3, "owner", Kind.STRING);
  private static final Field START_DATE = new Field(4, "startDate", Kind.I64);
  private static final Field END_DATE = new Field(5, "endDate", Kind.I64);
  private static final Field TIME_UNIT =
      new Field(6, "timeUnit", Kind.enumOf(HistogramTimeUnit.class));
  private static final Field[] FIELDS = {
      USAGE_TYPE, GRAPH_VALUES, OWNER, START_DATE, END_DATE, TIME_UNIT};

  public DiskUsageType usageType;
  public Set<DiskGraphValue> graphValues;
  public String owner;
  public long startDate;
  public long endDate;
  public HistogramTimeUnit timeUnit;

  public DiskUsageHistoryRequest() {
  }

  public DiskUsageHistoryRequest(
      DiskUsageType usageType, Set<DiskGraphValue> graphValues, String owner, long startDate,
      long endDate, HistogramTimeUnit timeUnit) {
    this.usageType = usageType;
    this.graphValues = graphValues;
    this.owner = owner;
    this.startDate = startDate;
    this.endDate = endDate;
    this.timeUnit = timeUnit;
  }

  @Override
  public Field[] fields() {
    return FIELDS;
  }

  @Override
  public Object getFieldValue(Field field) {
    switch (field.id) {
    case 1:
      return usageType;
    case 2:
      return graphValues;
    case 3:
      return owner;
    case 4:
      return startDate;
    case 5:
      return endDate;
    case 6:
      return timeUnit;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setFieldValue(Field field, Object value) {
    switch (field.id) {
    case 1:
      usageType = (DiskUsageType) value;
      break;
    case 2:
      graphValues = (Set<DiskGraphValue>) value;
      break;
    case 3:
      owner = (String) value;
      break;
    case 4:
      // A null start date sets 0 here, and the end date below does the same. Thrift-generated Java
      // structs instead treat a null value as unsetting the field: they clear its isset bit and
      // keep the old number.
      startDate = value == null ? 0L : (Long) value;
      break;
    case 5:
      endDate = value == null ? 0L : (Long) value;
      break;
    case 6:
      timeUnit = (HistogramTimeUnit) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
