package org.apache.hadoop.thriftfs.api;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;

/**
 * Part of the stand-in for the Hue (thriftfs) plugin interface (see {@link ThriftStruct}): an
 * I/O failure that the server reports.
 */
@SuppressWarnings("serial")
public class IOException extends TException {

  private final Fields fields = new Fields();

  @Override
  public String getMessage() {
    return fields.msg;
  }

  /**
   * Reads the exception from the result of a call.
   */
  public void read(TProtocol in) throws TException {
    fields.read(in);
  }

  private static class Fields extends ThriftStruct<Fields> {
    String msg;

    Fields() {
      super("IOException");
    }

    @Override
    protected boolean readField(TProtocol in, TField field) throws TException {
      if (field.id == 1 && field.type == TType.STRING) {
        msg = in.readString();
        return true;
      }
      return false;
    }

    @Override
    protected void writeFields(TProtocol out) throws TException {
      writeString(out, "msg", (short) 1, msg);
    }
  }
}
