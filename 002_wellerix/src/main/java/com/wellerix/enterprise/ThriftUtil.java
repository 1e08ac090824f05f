package com.wellerix.enterprise;

import java.net.InetSocketAddress;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TSimpleJSONProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Thrift clients and Thrift structures as JSON.
 */
public class ThriftUtil {

  private ThriftUtil() {
  }

  /**
   * A client of the Thrift service at the address, over a socket with the
   * binary protocol; the connection is open.
   */
  public static <T extends TServiceClient> T createClient(TServiceClientFactory<T> factory,
      InetSocketAddress address) throws TTransportException {
    TTransport transport = new TSocket(address.getHostName(), address.getPort());
    transport.open();
    return factory.getClient(new TBinaryProtocol(transport));
  }

  /** The structure as plain JSON: field names as keys. */
  @SuppressWarnings("rawtypes")
  public static String thriftToJson(TBase object) throws TException {
    return new TSerializer(new TSimpleJSONProtocol.Factory()).toString(object, "UTF-8");
  }
}
