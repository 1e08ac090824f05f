/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): sets one quota (namespace or diskspace, by the call) on a path.
 */
package com.wellerix.headlamp.api;

public class SetQuotaRequest extends ThriftStruct<SetQuotaRequest> {
  private static final long serialVersionUID = 1L;

  private static final Field HDFS_NAME = new Field(1, "hdfsName", Kind.STRING);
  private static final Field NAMESERVICE = new Field(2, "nameservice", Kind.STRING);
  private static final Field PATH = new Field(3, "path", Kind.STRING);
  private static final Field VALUE = new Field(4, "value", Kind.I64);
  private static final Field[] FIELDS = { HDFS_NAME, NAMESERVICE, PATH, VALUE };

  public String hdfsName;
  public String nameservice;
  public String path;
  public long value;

  public SetQuotaRequest() {
  }

  public SetQuotaRequest setHdfsName(String hdfsName) {
    this.hdfsName = hdfsName;
    return this;
  }

  public SetQuotaRequest setNameservice(String nameservice) {
    this.nameservice = nameservice;
    return this;
  }

  public SetQuotaRequest setPath(String path) {
    this.path = path;
    return this;
  }

  public SetQuotaRequest setValue(long value) {
    this.value = value;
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
      return path;
    case 4:
      // Returned boxed whether assigned or not, so isSet reports value set, unlike a
      // Thrift-generated struct, whose isset flag stays false until setValue or a read.
      return value;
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
      path = (String) value;
      break;
    case 4:
      value = value == null ? 0L : (Long) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
