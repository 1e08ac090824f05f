package org.apache.hadoop.thriftfs.jobtracker.api;

import org.apache.hadoop.thriftfs.api.ThriftStruct;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;

/**
 * Part of the stand-in for the Hue (thriftfs) plugin interface (see
 * {@link org.apache.hadoop.thriftfs.api.ThriftStruct}): the job asked for is not known.
 */
@SuppressWarnings("serial")
public class JobNotFoundException extends TException {

  /**
   * Reads the exception, which has no fields, from the result of a call.
   */
  public void read(TProtocol in) throws TException {
    new Fields().read(in);
  }

  private static class Fields extends ThriftStruct<Fields> {
    Fields() {
      super("JobNotFoundException");
    }

    @Override
    protected boolean readField(TProtocol in, TField field) {
      return false;
    }

    @Override
    protected void writeFields(TProtocol out) {
    }
  }
}
