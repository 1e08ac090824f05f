package org.apache.hadoop.thriftfs.jobtracker.api;

import org.apache.hadoop.thriftfs.api.ThriftStruct;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;

/**
 * Part of the stand-in for the Hue (thriftfs) plugin interface (see {@link ThriftStruct}): a job
 * the JobTracker knows: profile, status, size and times (milliseconds since the epoch). The
 * client only reads it.
 */
@SuppressWarnings("serial")
public class ThriftJobInProgress extends ThriftStruct<ThriftJobInProgress> {
  public ThriftJobProfile profile;
  public ThriftJobStatus status;
  private ThriftJobID jobID;
  private int desiredMaps;
  private int desiredReduces;
  private long startTime;
  private long launchTime;
  private long finishTime;
  private ThriftJobPriority priority;

  public ThriftJobInProgress() {
    super("ThriftJobInProgress");
  }

  public ThriftJobID getJobID() {
    return jobID;
  }

  public int getDesiredMaps() {
    return desiredMaps;
  }

  public int getDesiredReduces() {
    return desiredReduces;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getLaunchTime() {
    return launchTime;
  }

  public long getFinishTime() {
    return finishTime;
  }

  /**
   * Null when the JobTracker sent none.
   */
  public ThriftJobPriority getPriority() {
    return priority;
  }

  @Override
  protected boolean readField(TProtocol in, TField field) throws TException {
    switch (field.id) {
      case 1:
        if (field.type != TType.STRUCT) {
          return false;
        }
        profile = new ThriftJobProfile();
        profile.read(in);
        return true;
      case 2:
        if (field.type != TType.STRUCT) {
          return false;
        }
        status = new ThriftJobStatus();
        status.read(in);
        return true;
      case 3:
        if (field.type != TType.STRUCT) {
          return false;
        }
        jobID = new ThriftJobID();
        jobID.read(in);
        return true;
      case 4:
        if (field.type != TType.I32) {
          return false;
        }
        desiredMaps = in.readI32();
        return true;
      case 5:
        if (field.type != TType.I32) {
          return false;
        }
        desiredReduces = in.readI32();
        return true;
      case 6:
        if (field.type != TType.I64) {
          return false;
        }
        startTime = in.readI64();
        return true;
      case 7:
        if (field.type != TType.I64) {
          return false;
        }
        launchTime = in.readI64();
        return true;
      case 8:
        if (field.type != TType.I64) {
          return false;
        }
        finishTime = in.readI64();
        return true;
      case 9:
        if (field.type != TType.I32) {
          return false;
        }
        priority = ThriftJobPriority.findByValue(in.readI32());
        return true;
      default:
        return false;
    }
  }

  /**
   * This stub refuses to write a job and throws UnsupportedOperationException, unlike a
   * Thrift-generated struct, which writes its set fields.
   */
  @Override
  protected void writeFields(TProtocol out) {
    throw new UnsupportedOperationException("The client only reads jobs.");
  }
}
