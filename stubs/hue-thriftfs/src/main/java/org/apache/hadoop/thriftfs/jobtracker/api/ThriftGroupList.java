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
 * Part of the stand-in for the Hue (thriftfs) plugin interface (see {@link ThriftStruct}): the
 * counter groups of a job. The client only reads it.
 */
@SuppressWarnings("serial")
public class ThriftGroupList extends ThriftStruct<ThriftGroupList> {
  private List<ThriftCounterGroup> groups = new ArrayList<ThriftCounterGroup>();

  public ThriftGroupList() {
    super("ThriftGroupList");
  }

  public List<ThriftCounterGroup> getGroups() {
    return groups;
  }

  public int getGroupsSize() {
    return groups.size();
  }

  @Override
  protected boolean readField(TProtocol in, TField field) throws TException {
    if (field.id != 1 || field.type != TType.LIST) {
      return false;
    }
    TList list = in.readListBegin();
    groups = new ArrayList<ThriftCounterGroup>(list.size);
    for (int i = 0; i < list.size; i++) {
      ThriftCounterGroup group = new ThriftCounterGroup();
      group.read(in);
      groups.add(group);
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
    throw new UnsupportedOperationException("The client only reads counter group lists.");
  }
}
