/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): one file or directory of a file search, with its sizes and quotas (-1 where none).
 */
package com.wellerix.headlamp.api;

/**
 * Holds one search result in public fields reached by field id through getFieldValue and
 * setFieldValue; none of its numeric fields tracks whether it was set, and writing null to one
 * stores 0, whereas a Thrift-generated class keeps an isset flag per number and on null only
 * clears that flag.
 */
public class FileSearchResult extends ThriftStruct<FileSearchResult> {
  private static final long serialVersionUID = 1L;

  private static final Field PATH = new Field(1, "path", Kind.STRING);
  private static final Field OWNER = new Field(2, "owner", Kind.STRING);
  private static final Field GROUP = new Field(3, "group", Kind.STRING);
  private static final Field MODE = new Field(4, "mode", Kind.I32);
  private static final Field ATIME = new Field(5, "atime", Kind.I64);
  private static final Field MTIME = new Field(6, "mtime", Kind.I64);
  private static final Field SIZE = new Field(7, "size", Kind.I64);
  private static final Field RAW_SIZE = new Field(8, "rawSize", Kind.I64);
  private static final Field DISKSPACE_QUOTA = new Field(9, "diskspaceQuota", Kind.I64);
  private static final Field NAMESPACE_QUOTA = new Field(10, "namespaceQuota", Kind.I64);
  private static final Field FILE_COUNT = new Field(11, "fileCount", Kind.I64);
  private static final Field[] FIELDS = {
      PATH, OWNER, GROUP, MODE, ATIME, MTIME, SIZE, RAW_SIZE, DISKSPACE_QUOTA, NAMESPACE_QUOTA,
      FILE_COUNT};

  public String path;
  public String owner;
  public String group;
  public int mode;
  public long atime;
  public long mtime;
  public long size;
  public long rawSize;
  public long diskspaceQuota;
  public long namespaceQuota;
  public long fileCount;

  public FileSearchResult() {
  }

  public String getPath() {
    return path;
  }

  public String getOwner() {
    return owner;
  }

  public String getGroup() {
    return group;
  }

  public int getMode() {
    return mode;
  }

  public long getSize() {
    return size;
  }

  public long getRawSize() {
    return rawSize;
  }

  public long getDiskspaceQuota() {
    return diskspaceQuota;
  }

  public long getNamespaceQuota() {
    return namespaceQuota;
  }

  public long getFileCount() {
    return fileCount;
  }

  @Override
  public Field[] fields() {
    return FIELDS;
  }

  @Override
  public Object getFieldValue(Field field) {
    switch (field.id) {
    case 1:
      return path;
    case 2:
      return owner;
    case 3:
      return group;
    case 4:
      return mode;
    case 5:
      return atime;
    case 6:
      return mtime;
    case 7:
      return size;
    case 8:
      return rawSize;
    case 9:
      return diskspaceQuota;
    case 10:
      return namespaceQuota;
    case 11:
      return fileCount;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }

  @Override
  public void setFieldValue(Field field, Object value) {
    switch (field.id) {
    case 1:
      path = (String) value;
      break;
    case 2:
      owner = (String) value;
      break;
    case 3:
      group = (String) value;
      break;
    case 4:
      mode = value == null ? 0 : (Integer) value;
      break;
    case 5:
      atime = value == null ? 0L : (Long) value;
      break;
    case 6:
      mtime = value == null ? 0L : (Long) value;
      break;
    case 7:
      size = value == null ? 0L : (Long) value;
      break;
    case 8:
      rawSize = value == null ? 0L : (Long) value;
      break;
    case 9:
      diskspaceQuota = value == null ? 0L : (Long) value;
      break;
    case 10:
      namespaceQuota = value == null ? 0L : (Long) value;
      break;
    case 11:
      fileCount = value == null ? 0L : (Long) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
