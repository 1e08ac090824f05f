/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): the base of the structs that the tree exchanges with it, hand-written from the
 * callers on the libthrift protocol classes. Each struct lists its fields (id, name, wire kind);
 * reading, writing, comparing and copying go through that list.
 */
package com.wellerix.headlamp.api;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TDeserializer;
import org.apache.thrift.TEnum;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TSet;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

abstract class ThriftStruct<T extends ThriftStruct<T>> implements Struct<T> {
  private static final long serialVersionUID = 1L;

  /** The wire form of a value: a base type, an enum, a struct or a container of them. */
  static final class Kind {
    static final Kind BOOL = new Kind(TType.BOOL, null, null, null);
    static final Kind I32 = new Kind(TType.I32, null, null, null);
    static final Kind I64 = new Kind(TType.I64, null, null, null);
    static final Kind STRING = new Kind(TType.STRING, null, null, null);

    final byte type;
    final Kind key;
    final Kind elem;
    final Class<?> cls;

    private Kind(byte type, Kind key, Kind elem, Class<?> cls) {
      this.type = type;
      this.key = key;
      this.elem = elem;
      this.cls = cls;
    }

    static Kind struct(Class<? extends Struct<?>> cls) {
      return new Kind(TType.STRUCT, null, null, cls);
    }

    /** An enum goes on the wire as its i32 value. */
    static Kind enumOf(Class<? extends TEnum> cls) {
      return new Kind(TType.I32, null, null, cls);
    }

    static Kind list(Kind elem) {
      return new Kind(TType.LIST, null, elem, null);
    }

    static Kind set(Kind elem) {
      return new Kind(TType.SET, null, elem, null);
    }

    static Kind map(Kind key, Kind value) {
      return new Kind(TType.MAP, key, value, null);
    }
  }

  @Override
  public Field fieldForId(int id) {
    for (Field field : fields()) {
      if (field.id == id) {
        return field;
      }
    }
    return null;
  }

  /**
   * A field counts as set only when getFieldValue gives non-null, so a primitive that a struct
   * always returns boxed reads as set even on a new struct; a Thrift-generated struct instead
   * keeps an isset flag per primitive field, false until the field is assigned or read.
   */
  @Override
  public boolean isSet(Field field) {
    return getFieldValue(field) != null;
  }

  @Override
  public void clear() {
    for (Field field : fields()) {
      setFieldValue(field, null);
    }
  }

  @Override
  public void read(TProtocol in) throws TException {
    read(in, this);
  }

  @Override
  public void write(TProtocol out) throws TException {
    write(out, this);
  }

  @Override
  @SuppressWarnings("unchecked")
  public T deepCopy() {
    return copy((T) this, (T) newInstance(getClass()));
  }

  @Override
  public int compareTo(T other) {
    return compare(this, other);
  }

  @Override
  public boolean equals(Object other) {
    return equal(this, other);
  }

  @Override
  public int hashCode() {
    return hash(this);
  }

  @Override
  public String toString() {
    return describe(this);
  }

  // Shared with the exception, which cannot extend this class.

  static void read(TProtocol in, Struct<?> struct) throws TException {
    in.readStructBegin();
    while (true) {
      TField wire = in.readFieldBegin();
      if (wire.type == TType.STOP) {
        break;
      }
      Field field = struct.fieldForId(wire.id);
      if (field != null && field.kind.type == wire.type) {
        struct.setFieldValue(field, readValue(in, field.kind));
      } else {
        TProtocolUtil.skip(in, wire.type);
      }
      in.readFieldEnd();
    }
    in.readStructEnd();
  }

  static void write(TProtocol out, Struct<?> struct) throws TException {
    out.writeStructBegin(new TStruct(struct.getClass().getSimpleName()));
    for (Field field : struct.fields()) {
      Object value = struct.getFieldValue(field);
      if (value != null) {
        out.writeFieldBegin(new TField(field.name, field.kind.type, field.id));
        writeValue(out, field.kind, value);
        out.writeFieldEnd();
      }
    }
    out.writeFieldStop();
    out.writeStructEnd();
  }

  private static Object readValue(TProtocol in, Kind kind) throws TException {
    switch (kind.type) {
    case TType.BOOL:
      return in.readBool();
    case TType.I32:
      int i = in.readI32();
      return kind.cls == null ? (Object) i : enumValue(kind.cls, i);
    case TType.I64:
      return in.readI64();
    case TType.STRING:
      return in.readString();
    case TType.STRUCT:
      Struct<?> struct = (Struct<?>) newInstance(kind.cls);
      struct.read(in);
      return struct;
    case TType.LIST:
      TList list = in.readListBegin();
      List<Object> values = Lists.newArrayListWithCapacity(list.size);
      for (int n = 0; n < list.size; n++) {
        values.add(readValue(in, kind.elem));
      }
      in.readListEnd();
      return values;
    case TType.SET:
      TSet set = in.readSetBegin();
      Set<Object> members = Sets.newHashSetWithExpectedSize(set.size);
      for (int n = 0; n < set.size; n++) {
        members.add(readValue(in, kind.elem));
      }
      in.readSetEnd();
      return members;
    case TType.MAP:
      TMap map = in.readMapBegin();
      Map<Object, Object> entries = Maps.newHashMapWithExpectedSize(map.size);
      for (int n = 0; n < map.size; n++) {
        Object key = readValue(in, kind.key);
        entries.put(key, readValue(in, kind.elem));
      }
      in.readMapEnd();
      return entries;
    default:
      throw new IllegalStateException("Unsupported type " + kind.type);
    }
  }

  private static void writeValue(TProtocol out, Kind kind, Object value) throws TException {
    switch (kind.type) {
    case TType.BOOL:
      out.writeBool((Boolean) value);
      break;
    case TType.I32:
      out.writeI32(value instanceof TEnum ? ((TEnum) value).getValue() : (Integer) value);
      break;
    case TType.I64:
      out.writeI64((Long) value);
      break;
    case TType.STRING:
      out.writeString((String) value);
      break;
    case TType.STRUCT:
      ((TBase<?, ?>) value).write(out);
      break;
    case TType.LIST:
    case TType.SET:
      Collection<?> values = (Collection<?>) value;
      if (kind.type == TType.LIST) {
        out.writeListBegin(new TList(kind.elem.type, values.size()));
      } else {
        out.writeSetBegin(new TSet(kind.elem.type, values.size()));
      }
      for (Object elem : values) {
        writeValue(out, kind.elem, elem);
      }
      if (kind.type == TType.LIST) {
        out.writeListEnd();
      } else {
        out.writeSetEnd();
      }
      break;
    case TType.MAP:
      Map<?, ?> map = (Map<?, ?>) value;
      out.writeMapBegin(new TMap(kind.key.type, kind.elem.type, map.size()));
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        writeValue(out, kind.key, entry.getKey());
        writeValue(out, kind.elem, entry.getValue());
      }
      out.writeMapEnd();
      break;
    default:
      throw new IllegalStateException("Unsupported type " + kind.type);
    }
  }

  /** The enum constant with the wire value; null for a value this side doesn't know. */
  private static Object enumValue(Class<?> cls, int value) {
    for (Object constant : cls.getEnumConstants()) {
      if (((TEnum) constant).getValue() == value) {
        return constant;
      }
    }
    return null;
  }

  private static Object newInstance(Class<?> cls) {
    try {
      return cls.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Copies the fields of from into the empty to, through the binary protocol. */
  static <S extends Struct<?>> S copy(S from, S to) {
    try {
      new TDeserializer().deserialize(to, new TSerializer().serialize(from));
      return to;
    } catch (TException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Field by field in id order: an unset field sorts first. */
  static int compare(Struct<?> a, Struct<?> b) {
    if (!a.getClass().equals(b.getClass())) {
      return a.getClass().getName().compareTo(b.getClass().getName());
    }
    for (Field field : a.fields()) {
      Object x = a.getFieldValue(field);
      Object y = b.getFieldValue(field);
      int cmp = Boolean.compare(x != null, y != null);
      if (cmp == 0 && x != null) {
        cmp = TBaseHelper.compareTo(x, y);
      }
      if (cmp != 0) {
        return cmp;
      }
    }
    return 0;
  }

  static boolean equal(Struct<?> a, Object other) {
    if (other == null || !a.getClass().equals(other.getClass())) {
      return false;
    }
    Struct<?> b = (Struct<?>) other;
    for (Field field : a.fields()) {
      if (!Objects.equals(a.getFieldValue(field), b.getFieldValue(field))) {
        return false;
      }
    }
    return true;
  }

  static int hash(Struct<?> struct) {
    int hash = 1;
    for (Field field : struct.fields()) {
      hash = 31 * hash + Objects.hashCode(struct.getFieldValue(field));
    }
    return hash;
  }

  static String describe(Struct<?> struct) {
    StringBuilder sb = new StringBuilder(struct.getClass().getSimpleName()).append('(');
    String sep = "";
    for (Field field : struct.fields()) {
      sb.append(sep).append(field.name).append(':').append(struct.getFieldValue(field));
      sep = ", ";
    }
    return sb.append(')').toString();
  }
}
