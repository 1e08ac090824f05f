/*
 * Stand-in for part of the Impala Thrift definitions (outside code that no served package holds
 * under this name). Hand-written from the callers in this tree: reads the structs they use with
 * the libthrift protocol classes.
 */
package com.wellerix.impala.thrift;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TSet;
import org.apache.thrift.protocol.TType;

/** Reading helpers shared by the structs of this folder. */
final class ThriftReads {
  private ThriftReads() {
  }

  /** One field of a struct being read; returns false at the end of the struct. */
  interface FieldReader {
    void read(TProtocol in, TField field) throws TException;
  }

  static void readStruct(TProtocol in, FieldReader reader) throws TException {
    in.readStructBegin();
    while (true) {
      TField field = in.readFieldBegin();
      if (field.type == TType.STOP) {
        break;
      }
      reader.read(in, field);
      in.readFieldEnd();
    }
    in.readStructEnd();
  }

  static void skip(TProtocol in, TField field) throws TException {
    TProtocolUtil.skip(in, field.type);
  }

  static List<String> readStringList(TProtocol in) throws TException {
    TList list = in.readListBegin();
    List<String> ret = Lists.newArrayListWithCapacity(list.size);
    for (int i = 0; i < list.size; i++) {
      ret.add(in.readString());
    }
    in.readListEnd();
    return ret;
  }

  static List<Long> readLongList(TProtocol in) throws TException {
    TList list = in.readListBegin();
    List<Long> ret = Lists.newArrayListWithCapacity(list.size);
    for (int i = 0; i < list.size; i++) {
      ret.add(in.readI64());
    }
    in.readListEnd();
    return ret;
  }

  static Map<String, String> readStringMap(TProtocol in) throws TException {
    TMap map = in.readMapBegin();
    Map<String, String> ret = Maps.newLinkedHashMap();
    for (int i = 0; i < map.size; i++) {
      String key = in.readString();
      ret.put(key, in.readString());
    }
    in.readMapEnd();
    return ret;
  }

  static Map<String, List<String>> readStringSetMap(TProtocol in) throws TException {
    TMap map = in.readMapBegin();
    Map<String, List<String>> ret = Maps.newLinkedHashMap();
    for (int i = 0; i < map.size; i++) {
      String key = in.readString();
      TSet set = in.readSetBegin();
      List<String> values = Lists.newArrayListWithCapacity(set.size);
      for (int j = 0; j < set.size; j++) {
        values.add(in.readString());
      }
      in.readSetEnd();
      ret.put(key, values);
    }
    in.readMapEnd();
    return ret;
  }
}
