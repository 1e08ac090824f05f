/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): a search for what a user can access under a directory.
 */
package com.wellerix.headlamp.api;

public class AccessSearchRequest extends ThriftStruct<AccessSearchRequest> {
  private static final long serialVersionUID = 1L;

  private static final Field HDFS_NAME = new Field(1, "hdfsName", Kind.STRING);
  private static final Field NAMESERVICE = new Field(2, "nameservice", Kind.STRING);
  private static final Field USER_NAME = new Field(3, "userName", Kind.STRING);
  private static final Field DIRECTORY_NAME = new Field(4, "directoryName", Kind.STRING);
  private static final Field[] FIELDS = { HDFS_NAME, NAMESERVICE, USER_NAME, DIRECTORY_NAME };

  public String hdfsName;
  public String nameservice;
  public String userName;
  public String directoryName;

  public AccessSearchRequest() {
  }

  public AccessSearchRequest setHdfsName(String hdfsName) {
    this.hdfsName = hdfsName;
    return this;
  }

  public AccessSearchRequest setNameservice(String nameservice) {
    this.nameservice = nameservice;
    return this;
  }

  public AccessSearchRequest setUserName(String userName) {
    this.userName = userName;
    return this;
  }

  public AccessSearchRequest setDirectoryName(String directoryName) {
    this.directoryName = directoryName;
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
      return userName;
    case 4:
      return directoryName;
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
      userName = (String) value;
      break;
    case 4:
      directoryName = (String) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
