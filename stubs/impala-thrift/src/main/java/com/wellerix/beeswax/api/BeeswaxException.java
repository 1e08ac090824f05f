/*
 * Stand-in for part of the Beeswax Thrift definitions that Impala serves: the error a call
 * answers with; its message is the server's.
 */
package com.wellerix.beeswax.api;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;

public class BeeswaxException extends TException {
  private static final long serialVersionUID = 1L;

  public BeeswaxException(String message) {
    super(message);
  }

  /** Reads the exception struct; its first field is the message. */
  public static BeeswaxException read(TProtocol in) throws TException {
    String message = null;
    in.readStructBegin();
    while (true) {
      TField field = in.readFieldBegin();
      if (field.type == TType.STOP) {
        break;
      }
      if (field.id == 1 && field.type == TType.STRING) {
        message = in.readString();
      } else {
        TProtocolUtil.skip(in, field.type);
      }
      in.readFieldEnd();
    }
    in.readStructEnd();
    return new BeeswaxException(message);
  }
}
