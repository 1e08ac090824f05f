/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): a file search under an HDFS service, sorted and limited by the server.
 */
package com.wellerix.headlamp.api;

import java.util.List;

/**
 * Holds a file search request in public fields reached by field id; unlike Thrift-generated code,
 * writing null to sortReverse or limit resets it to false or 0 rather than only clearing its set
 * flag, and an unset limit reads back as null, not as its number.
 */
public class FileSearchRequest extends ThriftStruct<FileSearchRequest> {
  private static final long serialVersionUID = 1L;

  private static final Field HDFS_NAME = new Field(1, "hdfsName", Kind.STRING);
  private static final Field NAMESERVICE = new Field(2, "nameservice", Kind.STRING);
  private static final Field QUERY_TERM_LIST =
      new Field(3, "queryTermList", Kind.list(Kind.struct(QueryTerm.class)));
  private static final Field SORT_BY = new Field(4, "sortBy", Kind.STRING);
  private static final Field SORT_REVERSE = new Field(5, "sortReverse", Kind.BOOL);
  private static final Field LIMIT = new Field(6, "limit", Kind.I32);
  private static final Field[] FIELDS = {
      HDFS_NAME, NAMESERVICE, QUERY_TERM_LIST, SORT_BY, SORT_REVERSE, LIMIT};

  public String hdfsName;
  public String nameservice;
  public List<QueryTerm> queryTermList;
  public String sortBy;
  public boolean sortReverse;
  public int limit;
  private boolean limitIsSet;

  public FileSearchRequest() {
  }

  public FileSearchRequest setHdfsName(String hdfsName) {
    this.hdfsName = hdfsName;
    return this;
  }

  public FileSearchRequest setNameservice(String nameservice) {
    this.nameservice = nameservice;
    return this;
  }

  public FileSearchRequest setQueryTermList(List<QueryTerm> queryTermList) {
    this.queryTermList = queryTermList;
    return this;
  }

  public FileSearchRequest setSortBy(String sortBy) {
    this.sortBy = sortBy;
    return this;
  }

  public FileSearchRequest setSortReverse(boolean sortReverse) {
    this.sortReverse = sortReverse;
    return this;
  }

  public FileSearchRequest setLimit(int limit) {
    this.limit = limit;
    this.limitIsSet = true;
    return this;
  }

  public void unsetLimit() {
    this.limitIsSet = false;
  }

  @Override
  public Field[] fields() {
    return FIELDS;
  }

  @Override
  public Object getFieldValue(Field field) {
    switch (field.id) {
    case 1:
      return hdfsName;
    case 2:
      return nameservice;
    case 3:
      return queryTermList;
    case 4:
      return sortBy;
    case 5:
      return sortReverse;
    case 6:
      return limitIsSet ? (Object) limit : null;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setFieldValue(Field field, Object value) {
    switch (field.id) {
    case 1:
      hdfsName = (String) value;
      break;
    case 2:
      nameservice = (String) value;
      break;
    case 3:
      queryTermList = (List<QueryTerm>) value;
      break;
    case 4:
      sortBy = (String) value;
      break;
    case 5:
      sortReverse = value == null ? false : (Boolean) value;
      break;
    case 6:
      limitIsSet = value != null;
      limit = value == null ? 0 : (Integer) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
