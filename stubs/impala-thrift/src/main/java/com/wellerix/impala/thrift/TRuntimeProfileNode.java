/*
 * Stand-in for part of the Impala Thrift definitions: one node of a runtime profile, as it stands
 * in the pre-order node list of a TRuntimeProfileTree.
 */
package com.wellerix.impala.thrift;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;

public class TRuntimeProfileNode {
  private String name;
  private int numChildren;
  private List<TCounter> counters = Lists.newArrayList();
  private long metadata;
  private boolean indent;
  private Map<String, String> infoStrings = Maps.newLinkedHashMap();
  private List<String> infoStringsDisplayOrder = Lists.newArrayList();
  private Map<String, List<String>> childCountersMap = Maps.newLinkedHashMap();
  private List<TEventSequence> eventSequences = Lists.newArrayList();

  public String getName() {
    return name;
  }

  public int getNumChildren() {
    return numChildren;
  }

  public List<TCounter> getCounters() {
    return counters;
  }

  public long getMetadata() {
    return metadata;
  }

  public boolean isIndent() {
    return indent;
  }

  public Map<String, String> getInfoStrings() {
    return infoStrings;
  }

  public List<String> getInfoStringsDisplayOrder() {
    return infoStringsDisplayOrder;
  }

  /** Names of the counters under each parent counter name; "" is the root. */
  public Map<String, List<String>> getChildCountersMap() {
    return childCountersMap;
  }

  public List<TEventSequence> getEventSequences() {
    return eventSequences;
  }

  public void read(TProtocol in) throws TException {
    ThriftReads.readStruct(in, new ThriftReads.FieldReader() {
      @Override
      public void read(TProtocol in, TField field) throws TException {
        // Fields are matched by id only, whereas generated Thrift code also checks the wire type
        // and skips mismatches.
        switch (field.id) {
        case 1: name = in.readString(); break;
        case 2: numChildren = in.readI32(); break;
        case 3: {
          TList list = in.readListBegin();
          counters = Lists.newArrayListWithCapacity(list.size);
          for (int i = 0; i < list.size; i++) {
            TCounter counter = new TCounter();
            counter.read(in);
            counters.add(counter);
          }
          in.readListEnd();
          break;
        }
        case 4: metadata = in.readI64(); break;
        case 5: indent = in.readBool(); break;
        case 6: infoStrings = ThriftReads.readStringMap(in); break;
        case 7: infoStringsDisplayOrder = ThriftReads.readStringList(in); break;
        // Field 8 holds Thrift sets, which generated Java code keeps as Set values; this stub
        // keeps each as a List, so duplicates and wire order remain.
        case 8: childCountersMap = ThriftReads.readStringSetMap(in); break;
        case 9: {
          TList list = in.readListBegin();
          eventSequences = Lists.newArrayListWithCapacity(list.size);
          for (int i = 0; i < list.size; i++) {
            TEventSequence sequence = new TEventSequence();
            sequence.read(in);
            eventSequences.add(sequence);
          }
          in.readListEnd();
          break;
        }
        default: ThriftReads.skip(in, field);
        }
      }
    });
  }
}
