/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): removes directories from the watched ones.
 */
package com.wellerix.headlamp.api;

import java.util.List;

public class RemoveWatchedDirectoriesRequest extends ThriftStruct<RemoveWatchedDirectoriesRequest> {
  private static final long serialVersionUID = 1L;

  private static final Field HDFS_NAME = new Field(1, "hdfsName", Kind.STRING);
  private static final Field NAMESERVICE = new Field(2, "nameservice", Kind.STRING);
  private static final Field DIRECTORIES_TO_REMOVE =
      new Field(3, "directoriesToRemove", Kind.list(Kind.STRING));
  private static final Field[] FIELDS = { HDFS_NAME, NAMESERVICE, DIRECTORIES_TO_REMOVE };

  public String hdfsName;
  public String nameservice;
  public List<String> directoriesToRemove;

  public RemoveWatchedDirectoriesRequest() {
  }

  public RemoveWatchedDirectoriesRequest setHdfsName(String hdfsName) {
    this.hdfsName = hdfsName;
    return this;
  }

  public RemoveWatchedDirectoriesRequest setNameservice(String nameservice) {
    this.nameservice = nameservice;
    return this;
  }

  public RemoveWatchedDirectoriesRequest setDirectoriesToRemove(List<String> directoriesToRemove) {
    this.directoriesToRemove = directoriesToRemove;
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
      return directoriesToRemove;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setFieldValue(Field field, Object value) {
    switch (field.id) {
    case 1:
      hdfsName = (String) value;
      break;
    case 2:
      nameservice = (String) value;
      break;
    case 3:
      directoriesToRemove = (List<String>) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
