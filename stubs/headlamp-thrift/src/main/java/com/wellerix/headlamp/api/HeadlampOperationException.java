/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): the error a call answers with; its message is the server's.
 */
package com.wellerix.headlamp.api;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class HeadlampOperationException extends TException
    implements Struct<HeadlampOperationException> {
  private static final long serialVersionUID = 1L;

  private static final Field MSG = new Field(1, "msg", ThriftStruct.Kind.STRING);
  private static final Field[] FIELDS = { MSG };

  public String msg;

  public HeadlampOperationException() {
  }

  public HeadlampOperationException(String msg) {
    this.msg = msg;
  }

  public String getMsg() {
    return msg;
  }

  /**
   * Returns msg, unlike a generated Thrift exception with a field of this name, whose getMessage
   * is left to Throwable and so gives null.
   */
  @Override
  public String getMessage() {
    return msg;
  }

  @Override
  public Field[] fields() {
    return FIELDS;
  }

  @Override
  public Field fieldForId(int id) {
    return id == 1 ? MSG : null;
  }

  @Override
  public boolean isSet(Field field) {
    return getFieldValue(field) != null;
  }

  @Override
  public Object getFieldValue(Field field) {
    if (field.id != 1) {
      throw new IllegalArgumentException(field.name);
    }
    return msg;
  }

  @Override
  public void setFieldValue(Field field, Object value) {
    if (field.id != 1) {
      throw new IllegalArgumentException(field.name);
    }
    msg = (String) value;
  }

  @Override
  public void clear() {
    msg = null;
  }

  @Override
  public HeadlampOperationException deepCopy() {
    return new HeadlampOperationException(msg);
  }

  @Override
  public void read(TProtocol in) throws TException {
    ThriftStruct.read(in, this);
  }

  @Override
  public void write(TProtocol out) throws TException {
    ThriftStruct.write(out, this);
  }

  @Override
  public int compareTo(HeadlampOperationException other) {
    return ThriftStruct.compare(this, other);
  }

  @Override
  public boolean equals(Object other) {
    return ThriftStruct.equal(this, other);
  }

  @Override
  public int hashCode() {
    return ThriftStruct.hash(this);
  }
}
