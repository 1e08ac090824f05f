/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): asks for the current usage per user and group.
 */
package com.wellerix.headlamp.api;

public class GetSummaryRequest extends ThriftStruct<GetSummaryRequest> {
  private static final long serialVersionUID = 1L;

  private static final Field HDFS_NAME = new Field(1, "hdfsName", Kind.STRING);
  private static final Field NAMESERVICE = new Field(2, "nameservice", Kind.STRING);
  private static final Field[] FIELDS = { HDFS_NAME, NAMESERVICE };

  public String hdfsName;
  public String nameservice;

  public GetSummaryRequest() {
  }

  public GetSummaryRequest setHdfsName(String hdfsName) {
    this.hdfsName = hdfsName;
    return this;
  }

  public GetSummaryRequest setNameservice(String nameservice) {
    this.nameservice = nameservice;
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
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
