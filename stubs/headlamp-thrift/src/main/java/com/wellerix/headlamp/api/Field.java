/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): one field of a struct: its id, name and wire kind.
 */
package com.wellerix.headlamp.api;

import org.apache.thrift.TFieldIdEnum;

final class Field implements TFieldIdEnum {
  final short id;
  final String name;
  final ThriftStruct.Kind kind;

  Field(int id, String name, ThriftStruct.Kind kind) {
    this.id = (short) id;
    this.name = name;
    this.kind = kind;
  }

  @Override
  public short getThriftFieldId() {
    return id;
  }

  @Override
  public String getFieldName() {
    return name;
  }
}
