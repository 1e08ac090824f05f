/*
 * Sends each call's arguments in an Args struct, then lets receiveBase fill an anonymous Result
 * that stores the reply in the caller's value or error object; a declared exception is thrown
 * before the success check, which raises a missing-result TApplicationException when field 0 never
 * came.
 */
package org.apache.hadoop.thriftfs.jobtracker.api;

import org.apache.hadoop.thriftfs.api.RequestContext;
import org.apache.hadoop.thriftfs.api.ThriftStruct;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;

/**
 * Part of the stand-in for the JobTracker's Hue (thriftfs) plugin interface, which is not served
 * (see {@link ThriftStruct}): the calls that the server's job client makes.
 */
public class Jobtracker {

  private Jobtracker() {
  }

  /**
   * Calls the JobTracker plugin over a Thrift protocol.
   */
  public static class Client extends TServiceClient {

    public Client(TProtocol prot) {
      super(prot);
    }

    public ThriftJobList getAllJobs(RequestContext ctx) throws TException {
      return callForJobList("getAllJobs", ctx);
    }

    public ThriftJobList getCompletedJobs(RequestContext ctx) throws TException {
      return callForJobList("getCompletedJobs", ctx);
    }

    public ThriftGroupList getJobCounters(RequestContext ctx, ThriftJobID jobID)
        throws JobNotFoundException, TException {
      sendBase("getJobCounters", new Args(ctx, jobID));
      final ThriftGroupList groups = new ThriftGroupList();
      final JobNotFoundException notFound = new JobNotFoundException();
      Result result = new Result() {
        @Override
        protected boolean readField(TProtocol in, TField field) throws TException {
          if (field.id == 0 && field.type == TType.STRUCT) {
            groups.read(in);
            success = true;
          } else if (field.id == 1 && field.type == TType.STRUCT) {
            notFound.read(in);
            failed = true;
          } else {
            return false;
          }
          return true;
        }
      };
      receiveBase(result, "getJobCounters");
      if (result.failed) {
        throw notFound;
      }
      result.checkSuccess("getJobCounters");
      return groups;
    }

    public String getJobConfXML(RequestContext ctx, ThriftJobID jobID)
        throws org.apache.hadoop.thriftfs.api.IOException, TException {
      sendBase("getJobConfXML", new Args(ctx, jobID));
      final StringBuilder xml = new StringBuilder();
      final org.apache.hadoop.thriftfs.api.IOException error =
          new org.apache.hadoop.thriftfs.api.IOException();
      Result result = new Result() {
        @Override
        protected boolean readField(TProtocol in, TField field) throws TException {
          if (field.id == 0 && field.type == TType.STRING) {
            xml.append(in.readString());
            success = true;
          } else if (field.id == 1 && field.type == TType.STRUCT) {
            error.read(in);
            failed = true;
          } else {
            return false;
          }
          return true;
        }
      };
      receiveBase(result, "getJobConfXML");
      if (result.failed) {
        throw error;
      }
      result.checkSuccess("getJobConfXML");
      return xml.toString();
    }

    private ThriftJobList callForJobList(String method, RequestContext ctx) throws TException {
      sendBase(method, new Args(ctx, null));
      final ThriftJobList jobs = new ThriftJobList();
      Result result = new Result() {
        @Override
        protected boolean readField(TProtocol in, TField field) throws TException {
          if (field.id == 0 && field.type == TType.STRUCT) {
            jobs.read(in);
            success = true;
            return true;
          }
          return false;
        }
      };
      receiveBase(result, method);
      result.checkSuccess(method);
      return jobs;
    }
  }

  /**
   * The arguments of a call: the request context and, for calls about one job, its id.
   */
  @SuppressWarnings("serial")
  private static class Args extends ThriftStruct<Args> {
    private final RequestContext ctx;
    private final ThriftJobID jobID;

    Args(RequestContext ctx, ThriftJobID jobID) {
      super("args");
      this.ctx = ctx;
      this.jobID = jobID;
    }

    @Override
    protected boolean readField(TProtocol in, TField field) {
      return false;
    }

    @Override
    protected void writeFields(TProtocol out) throws TException {
      writeStruct(out, "ctx", (short) 1, ctx);
      writeStruct(out, "jobID", (short) 2, jobID);
    }
  }

  /**
   * The result of a call: its value (field 0) or the declared exception (field 1).
   */
  @SuppressWarnings("serial")
  private abstract static class Result extends ThriftStruct<Result> {
    boolean success;
    boolean failed;

    Result() {
      super("result");
    }

    void checkSuccess(String method) throws TApplicationException {
      if (!success) {
        throw new TApplicationException(TApplicationException.MISSING_RESULT,
            method + " failed: unknown result");
      }
    }

    /**
     * Throws on write, unlike a generated Thrift result struct, which can also be written; this
     * one is only read through receiveBase.
     */
    @Override
    protected void writeFields(TProtocol out) {
      throw new UnsupportedOperationException("The client only reads results.");
    }
  }
}
