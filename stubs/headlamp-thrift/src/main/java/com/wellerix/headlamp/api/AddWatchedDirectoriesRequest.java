/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): adds directories to the watched ones.
 */
package com.wellerix.headlamp.api;

import java.util.List;

public class AddWatchedDirectoriesRequest extends ThriftStruct<AddWatchedDirectoriesRequest> {
  private static final long serialVersionUID = 1L;

  private static final Field HDFS_NAME = new Field(1, "hdfsName", Kind.STRING);
  private static final Field NAMESERVICE = new Field(2, "nameservice", Kind.STRING);
  private static final Field DIRECTORIES_TO_ADD =
      new Field(3, "directoriesToAdd", Kind.list(Kind.STRING));
  private static final Field[] FIELDS = { HDFS_NAME, NAMESERVICE, DIRECTORIES_TO_ADD };

  public String hdfsName;
  public String nameservice;
  public List<String> directoriesToAdd;

  public AddWatchedDirectoriesRequest() {
  }

  public AddWatchedDirectoriesRequest setHdfsName(String hdfsName) {
    this.hdfsName = hdfsName;
    return this;
  }

  public AddWatchedDirectoriesRequest setNameservice(String nameservice) {
    this.nameservice = nameservice;
    return this;
  }

  public AddWatchedDirectoriesRequest setDirectoriesToAdd(List<String> directoriesToAdd) {
    this.directoriesToAdd = directoriesToAdd;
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
      return directoriesToAdd;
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
      directoriesToAdd = (List<String>) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
