/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): the calls this tree makes, and their client, which speaks the Thrift protocol
 * (each call's request is argument 1; the answer is field 0 of the result, an error field 1).
 * The field ids of this folder are its own, worked out from the callers, so the client talks to
 * a server built on these classes, not to a real reports server.
 */
package com.wellerix.headlamp.api;

import java.util.List;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TProtocol;

/**
 * Declares the calls in Iface; Client maps each to one private call that builds a Message for the
 * arguments, sends it with sendBase, receives into a second Message and returns its value. Unlike
 * a service generated by the Thrift compiler, this stub has no public send_ and recv_ method per
 * call, no asynchronous client and no processor, and it looks at the error field before the
 * success field, where generated code returns a set success first.
 */
public class HeadlampService {

  public interface Iface {
    FileSearchResponse fileSearch2(FileSearchRequest request)
        throws HeadlampOperationException, TException;

    AccessSearchResponse accessSearch(AccessSearchRequest request)
        throws HeadlampOperationException, TException;

    List<FileSearchResult> getFilesWithQuotas(GetFilesWithQuotasRequest request)
        throws HeadlampOperationException, TException;

    void setNamespaceQuota2(SetQuotaRequest request)
        throws HeadlampOperationException, TException;

    void setDiskspaceQuota2(SetQuotaRequest request)
        throws HeadlampOperationException, TException;

    ListWatchedDirectoriesResult listWatchedDirectories(ListWatchedDirectoriesRequest request)
        throws HeadlampOperationException, TException;

    void addWatchedDirectories(AddWatchedDirectoriesRequest request)
        throws HeadlampOperationException, TException;

    void removeWatchedDirectories(RemoveWatchedDirectoriesRequest request)
        throws HeadlampOperationException, TException;

    SummaryMap getPerUserGroupPairSummary() throws HeadlampOperationException, TException;

    SummaryMap getPerUserGroupPairSummary2(GetSummaryRequest request)
        throws HeadlampOperationException, TException;

    DiskHistograms getHistoricalDiskUsage(DiskUsageHistoryRequest request)
        throws HeadlampOperationException, TException;

    HistoricalDiskUsageResult getHistoricalDiskUsage2(HistoricalDiskUsageRequest request)
        throws HeadlampOperationException, TException;
  }

  public static class Client extends TServiceClient implements Iface {
    private static final Field ERROR =
        new Field(1, "e", ThriftStruct.Kind.struct(HeadlampOperationException.class));

    public static class Factory implements TServiceClientFactory<Client> {
      @Override
      public Client getClient(TProtocol prot) {
        return new Client(prot);
      }

      @Override
      public Client getClient(TProtocol iprot, TProtocol oprot) {
        return new Client(iprot, oprot);
      }
    }

    public Client(TProtocol prot) {
      super(prot, prot);
    }

    public Client(TProtocol iprot, TProtocol oprot) {
      super(iprot, oprot);
    }

    @Override
    public FileSearchResponse fileSearch2(FileSearchRequest request) throws TException {
      return (FileSearchResponse) call("fileSearch2", request, struct(FileSearchResponse.class));
    }

    @Override
    public AccessSearchResponse accessSearch(AccessSearchRequest request) throws TException {
      return (AccessSearchResponse) call("accessSearch", request,
          struct(AccessSearchResponse.class));
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<FileSearchResult> getFilesWithQuotas(GetFilesWithQuotasRequest request)
        throws TException {
      return (List<FileSearchResult>) call("getFilesWithQuotas", request,
          ThriftStruct.Kind.list(struct(FileSearchResult.class)));
    }

    @Override
    public void setNamespaceQuota2(SetQuotaRequest request) throws TException {
      call("setNamespaceQuota2", request, null);
    }

    @Override
    public void setDiskspaceQuota2(SetQuotaRequest request) throws TException {
      call("setDiskspaceQuota2", request, null);
    }

    @Override
    public ListWatchedDirectoriesResult listWatchedDirectories(
        ListWatchedDirectoriesRequest request) throws TException {
      return (ListWatchedDirectoriesResult) call("listWatchedDirectories", request,
          struct(ListWatchedDirectoriesResult.class));
    }

    @Override
    public void addWatchedDirectories(AddWatchedDirectoriesRequest request) throws TException {
      call("addWatchedDirectories", request, null);
    }

    @Override
    public void removeWatchedDirectories(RemoveWatchedDirectoriesRequest request)
        throws TException {
      call("removeWatchedDirectories", request, null);
    }

    @Override
    public SummaryMap getPerUserGroupPairSummary() throws TException {
      return (SummaryMap) call("getPerUserGroupPairSummary", null, struct(SummaryMap.class));
    }

    @Override
    public SummaryMap getPerUserGroupPairSummary2(GetSummaryRequest request) throws TException {
      return (SummaryMap) call("getPerUserGroupPairSummary2", request, struct(SummaryMap.class));
    }

    @Override
    public DiskHistograms getHistoricalDiskUsage(DiskUsageHistoryRequest request)
        throws TException {
      return (DiskHistograms) call("getHistoricalDiskUsage", request,
          struct(DiskHistograms.class));
    }

    @Override
    public HistoricalDiskUsageResult getHistoricalDiskUsage2(HistoricalDiskUsageRequest request)
        throws TException {
      return (HistoricalDiskUsageResult) call("getHistoricalDiskUsage2", request,
          struct(HistoricalDiskUsageResult.class));
    }

    private static ThriftStruct.Kind struct(Class<? extends Struct<?>> cls) {
      return ThriftStruct.Kind.struct(cls);
    }

    /**
     * Sends the call with its request (none if null) and reads the answer: the value of the
     * given kind (none for a void call); an error answer is thrown.
     */
    @SuppressWarnings("unchecked")
    private Object call(String method, Struct<?> request, ThriftStruct.Kind returns)
        throws TException {
      Message args;
      if (request == null) {
        args = new Message();
      } else {
        Field arg = new Field(1, "request",
            struct((Class<? extends Struct<?>>) request.getClass()));
        args = new Message(arg);
        args.setFieldValue(arg, request);
      }
      sendBase(method, args);

      Field success = returns == null ? null : new Field(0, "success", returns);
      Message result = success == null ? new Message(ERROR) : new Message(success, ERROR);
      receiveBase(result, method);
      HeadlampOperationException error = (HeadlampOperationException) result.getFieldValue(ERROR);
      if (error != null) {
        throw error;
      }
      if (success == null) {
        return null;
      }
      Object value = result.getFieldValue(success);
      if (value == null) {
        throw new TApplicationException(TApplicationException.MISSING_RESULT,
            method + " failed: unknown result");
      }
      return value;
    }
  }

  /** The arguments or the result of one call: a struct of the given fields. */
  private static final class Message extends ThriftStruct<Message> {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Object[] values;

    Message(Field... fields) {
      this.fields = fields;
      this.values = new Object[fields.length];
    }

    @Override
    public Field[] fields() {
      return fields;
    }

    private int index(Field field) {
      for (int i = 0; i < fields.length; i++) {
        if (fields[i].id == field.id) {
          return i;
        }
      }
      throw new IllegalArgumentException(field.name);
    }

    @Override
    public Object getFieldValue(Field field) {
      return values[index(field)];
    }

    @Override
    public void setFieldValue(Field field, Object value) {
      values[index(field)] = value;
    }

    @Override
    public Message deepCopy() {
      return copy(this, new Message(fields));
    }
  }
}
