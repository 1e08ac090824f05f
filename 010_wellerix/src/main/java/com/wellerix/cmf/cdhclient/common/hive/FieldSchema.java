package com.wellerix.cmf.cdhclient.common.hive;

/**
 * A column of a table or a partition key: name, Hive type and comment.
 */
public class FieldSchema {
  private String name;
  private String type;
  private String comment;

  public FieldSchema() {}

  public FieldSchema(String name, String type, String comment) {
    this.name = name;
    this.type = type;
    this.comment = comment;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }
}
