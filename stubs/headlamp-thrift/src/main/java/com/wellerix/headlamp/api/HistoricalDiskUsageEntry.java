/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): the usage of one owner in one snapshot.
 */
package com.wellerix.headlamp.api;

/**
 * Holds one snapshot's counts, reached by field id; writing null stores 0, where a
 * Thrift-generated class only clears an isset flag and keeps the value.
 */
public class HistoricalDiskUsageEntry extends ThriftStruct<HistoricalDiskUsageEntry> {
  private static final long serialVersionUID = 1L;

  private static final Field BYTES = new Field(1, "bytes", Kind.I64);
  private static final Field RAW_BYTES = new Field(2, "rawBytes", Kind.I64);
  private static final Field FILES = new Field(3, "files", Kind.I64);
  private static final Field[] FIELDS = { BYTES, RAW_BYTES, FILES };

  public long bytes;
  public long rawBytes;
  public long files;

  public HistoricalDiskUsageEntry() {
  }

  public HistoricalDiskUsageEntry(long bytes, long rawBytes, long files) {
    this.bytes = bytes;
    this.rawBytes = rawBytes;
    this.files = files;
  }

  public long getBytes() {
    return bytes;
  }

  public long getRawBytes() {
    return rawBytes;
  }

  public long getFiles() {
    return files;
  }

  @Override
  public Field[] fields() {
    return FIELDS;
  }

  @Override
  public Object getFieldValue(Field field) {
    switch (field.id) {
    case 1:
      return bytes;
    case 2:
      return rawBytes;
    case 3:
      return files;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }

  @Override
  public void setFieldValue(Field field, Object value) {
    switch (field.id) {
    case 1:
      bytes = value == null ? 0L : (Long) value;
      break;
    case 2:
      rawBytes = value == null ? 0L : (Long) value;
      break;
    case 3:
      files = value == null ? 0L : (Long) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
