/*
 * Encodes the options as field 1, a string map left out when null; deepCopy, compareTo and field
 * lookups throw, unlike in a generated Thrift struct.
 */
package org.apache.hadoop.thriftfs.api;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;

/**
 * Part of the stand-in for the Hue (thriftfs) plugin interface (see {@link ThriftStruct}). Sent
 * with every call; its options carry e.g. the effective user.
 */
@SuppressWarnings("serial")
public class RequestContext extends ThriftStruct<RequestContext> {

  private Map<String, String> confOptions;

  public RequestContext() {
    super("RequestContext");
  }

  public Map<String, String> getConfOptions() {
    return confOptions;
  }

  public void setConfOptions(Map<String, String> confOptions) {
    this.confOptions = confOptions;
  }

  @Override
  protected boolean readField(TProtocol in, TField field) throws TException {
    if (field.id != 1 || field.type != TType.MAP) {
      return false;
    }
    TMap map = in.readMapBegin();
    confOptions = new HashMap<String, String>();
    for (int i = 0; i < map.size; i++) {
      confOptions.put(in.readString(), in.readString());
    }
    in.readMapEnd();
    return true;
  }

  @Override
  protected void writeFields(TProtocol out) throws TException {
    if (confOptions != null) {
      out.writeFieldBegin(new TField("confOptions", TType.MAP, (short) 1));
      out.writeMapBegin(new TMap(TType.STRING, TType.STRING, confOptions.size()));
      for (Map.Entry<String, String> e : confOptions.entrySet()) {
        out.writeString(e.getKey());
        out.writeString(e.getValue());
      }
      out.writeMapEnd();
      out.writeFieldEnd();
    }
  }
}
