/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): asks for disk usage over a time range (seconds), in steps.
 */
package com.wellerix.headlamp.api;

/**
 * Holds a usage history request in public fields reached by field id; writing null to startDate or
 * endDate stores 0 and the dates keep no isset flag, whereas a Thrift-generated class tracks one
 * per number and on null only clears it.
 */
public class HistoricalDiskUsageRequest extends ThriftStruct<HistoricalDiskUsageRequest> {
  private static final long serialVersionUID = 1L;

  private static final Field HDFS_NAME = new Field(1, "hdfsName", Kind.STRING);
  private static final Field NAMESERVICE = new Field(2, "nameservice", Kind.STRING);
  private static final Field START_DATE = new Field(3, "startDate", Kind.I64);
  private static final Field END_DATE = new Field(4, "endDate", Kind.I64);
  private static final Field TIME_UNIT =
      new Field(5, "timeUnit", Kind.enumOf(HistogramTimeUnit.class));
  private static final Field USAGE_TYPE =
      new Field(6, "usageType", Kind.enumOf(DiskUsageType.class));
  private static final Field[] FIELDS = {
      HDFS_NAME, NAMESERVICE, START_DATE, END_DATE, TIME_UNIT, USAGE_TYPE};

  public String hdfsName;
  public String nameservice;
  public long startDate;
  public long endDate;
  public HistogramTimeUnit timeUnit;
  public DiskUsageType usageType;

  public HistoricalDiskUsageRequest() {
  }

  public HistoricalDiskUsageRequest setHdfsName(String hdfsName) {
    this.hdfsName = hdfsName;
    return this;
  }

  public HistoricalDiskUsageRequest setNameservice(String nameservice) {
    this.nameservice = nameservice;
    return this;
  }

  public HistoricalDiskUsageRequest setStartDate(long startDate) {
    this.startDate = startDate;
    return this;
  }

  public HistoricalDiskUsageRequest setEndDate(long endDate) {
    this.endDate = endDate;
    return this;
  }

  public HistoricalDiskUsageRequest setTimeUnit(HistogramTimeUnit timeUnit) {
    this.timeUnit = timeUnit;
    return this;
  }

  public HistoricalDiskUsageRequest setUsageType(DiskUsageType usageType) {
    this.usageType = usageType;
    return this;
  }

  @Override
  public Field[] fields() {
    return FIELDS;
  }

  @Override
  public Object getFieldValue(Field field) {
    switch (field.id) {
    case 1:
      return hdfsName;
    case 2:
      return nameservice;
    case 3:
      return startDate;
    case 4:
      return endDate;
    case 5:
      return timeUnit;
    case 6:
      return usageType;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }

  @Override
  public void setFieldValue(Field field, Object value) {
    switch (field.id) {
    case 1:
      hdfsName = (String) value;
      break;
    case 2:
      nameservice = (String) value;
      break;
    case 3:
      startDate = value == null ? 0L : (Long) value;
      break;
    case 4:
      endDate = value == null ? 0L : (Long) value;
      break;
    case 5:
      timeUnit = (HistogramTimeUnit) value;
      break;
    case 6:
      usageType = (DiskUsageType) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
