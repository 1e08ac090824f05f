/*
 * Stand-in for part of the Impala Thrift definitions: the client of the Impala daemon's Beeswax
 * service, with the two calls this tree makes (Cancel and close), written on the libthrift
 * protocol classes.
 */
package com.wellerix.impala.thrift;

import com.wellerix.beeswax.api.BeeswaxException;
import com.wellerix.beeswax.api.QueryHandle;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

public class ImpalaService {

  public static class Client {
    private final TProtocol protocol;
    private int seqid;

    public Client(TProtocol protocol) {
      this.protocol = protocol;
    }

    /** Asks the daemon to cancel the query. */
    public TStatus Cancel(QueryHandle handle) throws BeeswaxException, TException {
      send("Cancel", handle);
      final TStatus[] status = new TStatus[1];
      receive("Cancel", new ThriftReads.FieldReader() {
        @Override
        public void read(TProtocol in, TField field) throws TException {
          if (field.id == 0 && field.type == TType.STRUCT) {
            status[0] = new TStatus();
            status[0].read(in);
          } else {
            ThriftReads.skip(in, field);
          }
        }
      });
      if (status[0] == null) {
        throw new TApplicationException(TApplicationException.MISSING_RESULT,
            "Cancel failed: unknown result");
      }
      return status[0];
    }

    /** Closes the query, releasing it on the daemon. */
    public void close(QueryHandle handle) throws BeeswaxException, TException {
      send("close", handle);
      receive("close", new ThriftReads.FieldReader() {
        @Override
        public void read(TProtocol in, TField field) throws TException {
          ThriftReads.skip(in, field);
        }
      });
    }

    private void send(String method, QueryHandle handle) throws TException {
      protocol.writeMessageBegin(new TMessage(method, TMessageType.CALL, ++seqid));
      protocol.writeStructBegin(new TStruct(method + "_args"));
      protocol.writeFieldBegin(new TField("handle", TType.STRUCT, (short) 1));
      handle.write(protocol);
      protocol.writeFieldEnd();
      protocol.writeFieldStop();
      protocol.writeStructEnd();
      protocol.writeMessageEnd();
      protocol.getTransport().flush();
    }

    /**
     * Reads the reply of the call: the given reader gets the fields of the result that are not
     * errors; an error field (a struct with id 1 or more) is thrown as a BeeswaxException.
     */
    private void receive(String method, final ThriftReads.FieldReader reader) throws TException {
      TMessage message = protocol.readMessageBegin();
      if (message.type == TMessageType.EXCEPTION) {
        TApplicationException x = TApplicationException.read(protocol);
        protocol.readMessageEnd();
        throw x;
      }
      if (message.seqid != seqid) {
        throw new TApplicationException(TApplicationException.BAD_SEQUENCE_ID,
            method + " failed: out of sequence response");
      }
      final BeeswaxException[] error = new BeeswaxException[1];
      ThriftReads.readStruct(protocol, new ThriftReads.FieldReader() {
        @Override
        public void read(TProtocol in, TField field) throws TException {
          if (field.id >= 1 && field.type == TType.STRUCT) {
            error[0] = BeeswaxException.read(in);
          } else {
            reader.read(in, field);
          }
        }
      });
      protocol.readMessageEnd();
      if (error[0] != null) {
        throw error[0];
      }
    }
  }
}
