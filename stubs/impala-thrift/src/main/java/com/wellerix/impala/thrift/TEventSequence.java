/*
 * Stand-in for part of the Impala Thrift definitions: a named list of labelled timestamps
 * (nanoseconds since the start of the query) of a runtime profile node.
 */
package com.wellerix.impala.thrift;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;

public class TEventSequence {
  private String name;
  private List<Long> timestamps = Lists.newArrayList();
  private List<String> labels = Lists.newArrayList();

  public TEventSequence() {
  }

  public TEventSequence(String name, List<Long> timestamps, List<String> labels) {
    this.name = name;
    this.timestamps = timestamps;
    this.labels = labels;
  }

  public String getName() {
    return name;
  }

  public List<Long> getTimestamps() {
    return timestamps;
  }

  public List<String> getLabels() {
    return labels;
  }

  public void read(TProtocol in) throws TException {
    ThriftReads.readStruct(in, new ThriftReads.FieldReader() {
      @Override
      public void read(TProtocol in, TField field) throws TException {
        switch (field.id) {
        case 1: name = in.readString(); break;
        case 2: timestamps = ThriftReads.readLongList(in); break;
        case 3: labels = ThriftReads.readStringList(in); break;
        default: ThriftReads.skip(in, field);
        }
      }
    });
  }
}
