package org.apache.hadoop.thriftfs.jobtracker.api;

import org.apache.hadoop.thriftfs.api.ThriftStruct;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;

/**
 * Part of the stand-in for the Hue (thriftfs) plugin interface (see {@link ThriftStruct}): the
 * progress of a job's phases (0 to 1) and its run state. The client only reads it.
 */
@SuppressWarnings("serial")
public class ThriftJobStatus extends ThriftStruct<ThriftJobStatus> {
  private double mapProgress;
  private double reduceProgress;
  private double cleanupProgress;
  private double setupProgress;
  private ThriftJobState runState;

  public ThriftJobStatus() {
    super("ThriftJobStatus");
  }

  public double getMapProgress() {
    return mapProgress;
  }

  public double getReduceProgress() {
    return reduceProgress;
  }

  public double getCleanupProgress() {
    return cleanupProgress;
  }

  public double getSetupProgress() {
    return setupProgress;
  }

  public ThriftJobState getRunState() {
    return runState;
  }

  @Override
  protected boolean readField(TProtocol in, TField field) throws TException {
    if (field.id == 6 && field.type == TType.I32) {
      runState = ThriftJobState.findByValue(in.readI32());
      return true;
    }
    if (field.type != TType.DOUBLE) {
      return false;
    }
    switch (field.id) {
      case 2:
        mapProgress = in.readDouble();
        return true;
      case 3:
        reduceProgress = in.readDouble();
        return true;
      case 4:
        cleanupProgress = in.readDouble();
        return true;
      case 5:
        setupProgress = in.readDouble();
        return true;
      default:
        return false;
    }
  }

  /**
   * This stub refuses to write a status and throws UnsupportedOperationException, unlike a
   * Thrift-generated struct, which writes its set fields.
   */
  @Override
  protected void writeFields(TProtocol out) {
    throw new UnsupportedOperationException("The client only reads job statuses.");
  }
}
