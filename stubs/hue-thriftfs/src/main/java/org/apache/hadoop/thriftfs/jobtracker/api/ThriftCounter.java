package org.apache.hadoop.thriftfs.jobtracker.api;

import org.apache.hadoop.thriftfs.api.ThriftStruct;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;

/**
 * Part of the stand-in for the Hue (thriftfs) plugin interface (see {@link ThriftStruct}): one
 * counter of a job. The client only reads it.
 */
@SuppressWarnings("serial")
public class ThriftCounter extends ThriftStruct<ThriftCounter> {
  private String name;
  private long value;

  public ThriftCounter() {
    super("ThriftCounter");
  }

  public String getName() {
    return name;
  }

  public long getValue() {
    return value;
  }

  @Override
  protected boolean readField(TProtocol in, TField field) throws TException {
    if (field.id == 1 && field.type == TType.STRING) {
      name = in.readString();
    } else if (field.id == 3 && field.type == TType.I64) {
      value = in.readI64();
    } else {
      return false;
    }
    return true;
  }

  @Override
  protected void writeFields(TProtocol out) {
    throw new UnsupportedOperationException("The client only reads counters.");
  }
}
