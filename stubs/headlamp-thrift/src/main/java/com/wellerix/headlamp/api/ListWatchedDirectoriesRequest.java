/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): lists the watched directories, optionally under a parent path.
 */
package com.wellerix.headlamp.api;

public class ListWatchedDirectoriesRequest extends ThriftStruct<ListWatchedDirectoriesRequest> {
  private static final long serialVersionUID = 1L;

  private static final Field HDFS_NAME = new Field(1, "hdfsName", Kind.STRING);
  private static final Field NAMESERVICE = new Field(2, "nameservice", Kind.STRING);
  private static final Field PARENT_PATH = new Field(3, "parentPath", Kind.STRING);
  private static final Field[] FIELDS = { HDFS_NAME, NAMESERVICE, PARENT_PATH };

  public String hdfsName;
  public String nameservice;
  public String parentPath;

  public ListWatchedDirectoriesRequest() {
  }

  public ListWatchedDirectoriesRequest setHdfsName(String hdfsName) {
    this.hdfsName = hdfsName;
    return this;
  }

  public ListWatchedDirectoriesRequest setNameservice(String nameservice) {
    this.nameservice = nameservice;
    return this;
  }

  public ListWatchedDirectoriesRequest setParentPath(String parentPath) {
    this.parentPath = parentPath;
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
      return parentPath;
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
      parentPath = (String) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
