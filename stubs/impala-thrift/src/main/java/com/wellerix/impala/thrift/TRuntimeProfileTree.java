/*
 * Stand-in for part of the Impala Thrift definitions: a query's runtime profile, its nodes in
 * pre-order (each node followed by its getNumChildren() subtrees).
 */
package com.wellerix.impala.thrift;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;

public class TRuntimeProfileTree {
  private List<TRuntimeProfileNode> nodes = Lists.newArrayList();

  public List<TRuntimeProfileNode> getNodes() {
    return nodes;
  }

  public void read(TProtocol in) throws TException {
    ThriftReads.readStruct(in, new ThriftReads.FieldReader() {
      @Override
      public void read(TProtocol in, TField field) throws TException {
        if (field.id == 1) {
          TList list = in.readListBegin();
          nodes = Lists.newArrayListWithCapacity(list.size);
          for (int i = 0; i < list.size; i++) {
            TRuntimeProfileNode node = new TRuntimeProfileNode();
            node.read(in);
            nodes.add(node);
          }
          in.readListEnd();
        } else {
          ThriftReads.skip(in, field);
        }
      }
    });
  }
}
