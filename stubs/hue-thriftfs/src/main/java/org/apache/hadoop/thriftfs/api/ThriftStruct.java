package org.apache.hadoop.thriftfs.api;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * Part of the stand-in for the JobTracker's Hue (thriftfs) plugin interface, which is not served
 * (see the README's list of stubs). Base of its structures: each one reads and writes its fields
 * in the Thrift encoding; the reflective parts of TBase are not used by the client and refuse.
 */
@SuppressWarnings({"serial", "rawtypes"})
public abstract class ThriftStruct<T extends ThriftStruct<T>> implements TBase<T, TFieldIdEnum> {

  private final String structName;

  protected ThriftStruct(String structName) {
    this.structName = structName;
  }

  /**
   * Reads the value of one field; returns false for a field this structure does not know, which
   * is then skipped.
   */
  protected abstract boolean readField(TProtocol in, TField field) throws TException;

  /**
   * Writes the fields that are set.
   */
  protected abstract void writeFields(TProtocol out) throws TException;

  @Override
  public void read(TProtocol in) throws TException {
    readStruct(this, in);
  }

  @Override
  public void write(TProtocol out) throws TException {
    out.writeStructBegin(new TStruct(structName));
    writeFields(out);
    out.writeFieldStop();
    out.writeStructEnd();
  }

  static void readStruct(ThriftStruct<?> struct, TProtocol in) throws TException {
    in.readStructBegin();
    while (true) {
      TField field = in.readFieldBegin();
      if (field.type == TType.STOP) {
        break;
      }
      if (!struct.readField(in, field)) {
        TProtocolUtil.skip(in, field.type);
      }
      in.readFieldEnd();
    }
    in.readStructEnd();
  }

  protected static void writeString(TProtocol out, String name, short id, String value)
      throws TException {
    if (value != null) {
      out.writeFieldBegin(new TField(name, TType.STRING, id));
      out.writeString(value);
      out.writeFieldEnd();
    }
  }

  protected static void writeStruct(TProtocol out, String name, short id, TBase<?, ?> value)
      throws TException {
    if (value != null) {
      out.writeFieldBegin(new TField(name, TType.STRUCT, id));
      value.write(out);
      out.writeFieldEnd();
    }
  }

  @Override
  public TFieldIdEnum fieldForId(int fieldId) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isSet(TFieldIdEnum field) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Object getFieldValue(TFieldIdEnum field) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setFieldValue(TFieldIdEnum field, Object value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public TBase<T, TFieldIdEnum> deepCopy() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int compareTo(T other) {
    throw new UnsupportedOperationException();
  }
}
