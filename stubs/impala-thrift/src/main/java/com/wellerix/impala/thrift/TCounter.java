/*
 * Stand-in for part of the Impala Thrift definitions: one counter of a runtime profile node.
 */
package com.wellerix.impala.thrift;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;

public class TCounter {
  private String name;
  private TCounterType type;
  private long value;

  public TCounter() {
  }

  public TCounter(String name, TCounterType type, long value) {
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public TCounterType getType() {
    return type;
  }

  public long getValue() {
    return value;
  }

  public void read(TProtocol in) throws TException {
    ThriftReads.readStruct(in, new ThriftReads.FieldReader() {
      @Override
      public void read(TProtocol in, TField field) throws TException {
        // Fields are matched by id alone, unlike generated Thrift code, which also checks the wire
        // type and skips mismatched fields.
        switch (field.id) {
        case 1: name = in.readString(); break;
        case 2: type = TCounterType.findByValue(in.readI32()); break;
        case 3: value = in.readI64(); break;
        default: ThriftReads.skip(in, field);
        }
      }
    });
  }
}
