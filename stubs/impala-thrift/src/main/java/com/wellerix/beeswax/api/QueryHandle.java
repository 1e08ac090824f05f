/*
 * Stand-in for part of the Beeswax Thrift definitions that Impala serves: the handle of a query.
 */
package com.wellerix.beeswax.api;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class QueryHandle {
  private String id;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void write(TProtocol out) throws TException {
    out.writeStructBegin(new TStruct("QueryHandle"));
    if (id != null) {
      out.writeFieldBegin(new TField("id", TType.STRING, (short) 1));
      out.writeString(id);
      out.writeFieldEnd();
    }
    out.writeFieldStop();
    out.writeStructEnd();
  }
}
