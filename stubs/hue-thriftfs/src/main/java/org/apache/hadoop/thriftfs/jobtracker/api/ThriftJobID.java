package org.apache.hadoop.thriftfs.jobtracker.api;

import org.apache.hadoop.thriftfs.api.ThriftStruct;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;

/**
 * Part of the stand-in for the Hue (thriftfs) plugin interface (see {@link ThriftStruct}): the
 * id of a job.
 */
@SuppressWarnings("serial")
public class ThriftJobID extends ThriftStruct<ThriftJobID> {
  private String jobTrackerID;
  private int jobID;
  private String asString;

  public ThriftJobID() {
    super("ThriftJobID");
  }

  public ThriftJobID(String jobTrackerID, int jobID, String asString) {
    this();
    this.jobTrackerID = jobTrackerID;
    this.jobID = jobID;
    this.asString = asString;
  }

  public String getJobTrackerID() {
    return jobTrackerID;
  }

  public int getJobID() {
    return jobID;
  }

  public String getAsString() {
    return asString;
  }

  @Override
  protected boolean readField(TProtocol in, TField field) throws TException {
    if (field.id == 1 && field.type == TType.STRING) {
      jobTrackerID = in.readString();
    } else if (field.id == 2 && field.type == TType.I32) {
      jobID = in.readI32();
    } else if (field.id == 3 && field.type == TType.STRING) {
      asString = in.readString();
    } else {
      return false;
    }
    return true;
  }

  @Override
  protected void writeFields(TProtocol out) throws TException {
    writeString(out, "jobTrackerID", (short) 1, jobTrackerID);
    out.writeFieldBegin(new TField("jobID", TType.I32, (short) 2));
    out.writeI32(jobID);
    out.writeFieldEnd();
    writeString(out, "asString", (short) 3, asString);
  }
}
