/*
 * Stand-in for part of the Impala Thrift definitions: the status that the cancel call returns.
 */
package com.wellerix.impala.thrift;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;

public class TStatus {
  private TStatusCode statusCode;
  private String errorMessage;

  public TStatusCode getStatusCode() {
    return statusCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public void read(TProtocol in) throws TException {
    ThriftReads.readStruct(in, new ThriftReads.FieldReader() {
      @Override
      public void read(TProtocol in, TField field) throws TException {
        // Fields are matched by id only, whereas generated Thrift code would also skip a field
        // whose wire type differs.
        switch (field.id) {
        case 1: statusCode = TStatusCode.findByValue(in.readI32()); break;
        case 5: errorMessage = in.readString(); break;
        default: ThriftReads.skip(in, field);
        }
      }
    });
  }
}
