/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): a user and a group, the key of a usage summary.
 */
package com.wellerix.headlamp.api;

public class UserGroupPair extends ThriftStruct<UserGroupPair> {
  private static final long serialVersionUID = 1L;

  private static final Field USER = new Field(1, "user", Kind.STRING);
  private static final Field GROUP = new Field(2, "group", Kind.STRING);
  private static final Field[] FIELDS = { USER, GROUP };

  public String user;
  public String group;

  public UserGroupPair() {
  }

  public String getUser() {
    return user;
  }

  public String getGroup() {
    return group;
  }

  @Override
  public Field[] fields() {
    return FIELDS;
  }

  @Override
  public Object getFieldValue(Field field) {
    switch (field.id) {
    case 1:
      return user;
    case 2:
      return group;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }

  @Override
  public void setFieldValue(Field field, Object value) {
    switch (field.id) {
    case 1:
      user = (String) value;
      break;
    case 2:
      group = (String) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
