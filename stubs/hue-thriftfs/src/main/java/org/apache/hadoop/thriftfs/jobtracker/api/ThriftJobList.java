package org.apache.hadoop.thriftfs.jobtracker.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.thriftfs.api.ThriftStruct;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;

/**
 * Part of the stand-in for the Hue (thriftfs) plugin interface (see {@link ThriftStruct}): a list
 * of jobs. The client only reads it.
 */
@SuppressWarnings("serial")
public class ThriftJobList extends ThriftStruct<ThriftJobList> {
  private List<ThriftJobInProgress> jobs = new ArrayList<ThriftJobInProgress>();

  public ThriftJobList() {
    super("ThriftJobList");
  }

  public List<ThriftJobInProgress> getJobs() {
    return jobs;
  }

  public int getJobsSize() {
    return jobs.size();
  }

  @Override
  protected boolean readField(TProtocol in, TField field) throws TException {
    if (field.id != 1 || field.type != TType.LIST) {
      return false;
    }
    TList list = in.readListBegin();
    jobs = new ArrayList<ThriftJobInProgress>(list.size);
    for (int i = 0; i < list.size; i++) {
      ThriftJobInProgress job = new ThriftJobInProgress();
      job.read(in);
      jobs.add(job);
    }
    in.readListEnd();
    return true;
  }

  /**
   * This stub refuses to write the list and throws UnsupportedOperationException, unlike a
   * Thrift-generated struct, which writes its set fields.
   */
  @Override
  protected void writeFields(TProtocol out) {
    throw new UnsupportedOperationException("The client only reads job lists.");
  }
}
