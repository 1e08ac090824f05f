package org.apache.hadoop.thriftfs.jobtracker.api;

import org.apache.hadoop.thriftfs.api.ThriftStruct;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;

/**
 * Part of the stand-in for the Hue (thriftfs) plugin interface (see {@link ThriftStruct}): who
 * submitted a job, under which name and to which queue. The client only reads it.
 */
@SuppressWarnings("serial")
public class ThriftJobProfile extends ThriftStruct<ThriftJobProfile> {
  private String user;
  private String name;
  private String queueName;

  public ThriftJobProfile() {
    super("ThriftJobProfile");
  }

  public String getUser() {
    return user;
  }

  public String getName() {
    return name;
  }

  public String getQueueName() {
    return queueName;
  }

  @Override
  protected boolean readField(TProtocol in, TField field) throws TException {
    if (field.type != TType.STRING) {
      return false;
    }
    switch (field.id) {
      case 1:
        user = in.readString();
        return true;
      case 4:
        name = in.readString();
        return true;
      case 5:
        queueName = in.readString();
        return true;
      default:
        return false;
    }
  }

  @Override
  protected void writeFields(TProtocol out) {
    throw new UnsupportedOperationException("The client only reads job profiles.");
  }
}
