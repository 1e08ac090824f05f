package org.apache.hadoop.thriftfs.jobtracker.api;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.thriftfs.api.ThriftStruct;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TType;

/**
 * Part of the stand-in for the Hue (thriftfs) plugin interface (see {@link ThriftStruct}): a group
 * of counters by name. The client only reads it.
 */
@SuppressWarnings("serial")
public class ThriftCounterGroup extends ThriftStruct<ThriftCounterGroup> {
  private String name;
  private Map<String, ThriftCounter> counters = new LinkedHashMap<String, ThriftCounter>();

  public ThriftCounterGroup() {
    super("ThriftCounterGroup");
  }

  public String getName() {
    return name;
  }

  public Map<String, ThriftCounter> getCounters() {
    return counters;
  }

  public int getCountersSize() {
    return counters.size();
  }

  @Override
  protected boolean readField(TProtocol in, TField field) throws TException {
    if (field.id == 1 && field.type == TType.STRING) {
      name = in.readString();
      return true;
    }
    if (field.id != 3 || field.type != TType.MAP) {
      return false;
    }
    TMap map = in.readMapBegin();
    counters = new LinkedHashMap<String, ThriftCounter>();
    for (int i = 0; i < map.size; i++) {
      String key = in.readString();
      ThriftCounter counter = new ThriftCounter();
      counter.read(in);
      counters.put(key, counter);
    }
    in.readMapEnd();
    return true;
  }

  /**
   * This stub refuses to write a counter group and throws UnsupportedOperationException, unlike a
   * Thrift-generated struct, which writes its set fields.
   */
  @Override
  protected void writeFields(TProtocol out) {
    throw new UnsupportedOperationException("The client only reads counter groups.");
  }
}
