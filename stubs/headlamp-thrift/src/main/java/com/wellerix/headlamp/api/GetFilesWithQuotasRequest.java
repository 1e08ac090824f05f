/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): a search for the paths that have quotas.
 */
package com.wellerix.headlamp.api;

public class GetFilesWithQuotasRequest extends ThriftStruct<GetFilesWithQuotasRequest> {
  private static final long serialVersionUID = 1L;

  private static final Field HDFS_NAME = new Field(1, "hdfsName", Kind.STRING);
  private static final Field NAMESERVICE = new Field(2, "nameservice", Kind.STRING);
  private static final Field SEARCH_TYPE =
      new Field(3, "searchType", Kind.enumOf(QuotaSearchType.class));
  private static final Field PARENT_PATH = new Field(4, "parentPath", Kind.STRING);
  private static final Field[] FIELDS = { HDFS_NAME, NAMESERVICE, SEARCH_TYPE, PARENT_PATH };

  public String hdfsName;
  public String nameservice;
  public QuotaSearchType searchType;
  public String parentPath;

  public GetFilesWithQuotasRequest() {
  }

  public GetFilesWithQuotasRequest setHdfsName(String hdfsName) {
    this.hdfsName = hdfsName;
    return this;
  }

  public GetFilesWithQuotasRequest setNameservice(String nameservice) {
    this.nameservice = nameservice;
    return this;
  }

  public GetFilesWithQuotasRequest setSearchType(QuotaSearchType searchType) {
    this.searchType = searchType;
    return this;
  }

  public GetFilesWithQuotasRequest setParentPath(String parentPath) {
    this.parentPath = parentPath;
    return this;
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
      return searchType;
    case 4:
      return parentPath;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }

  @Override
  public void setFieldValue(Field field, Object value) {
    switch (field.id) {
    case 1:
      hdfsName = (String) value;
      break;
    case 2:
      nameservice = (String) value;
      break;
    case 3:
      searchType = (QuotaSearchType) value;
      break;
    case 4:
      parentPath = (String) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
