/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): one term of a file search: a text or a range (bounds optional) on one field.
 */
package com.wellerix.headlamp.api;

public class QueryTerm extends ThriftStruct<QueryTerm> {
  private static final long serialVersionUID = 1L;

  private static final Field FILE_SEARCH_TYPE =
      new Field(1, "fileSearchType", Kind.enumOf(FileSearchType.class));
  private static final Field QUERY_TEXT = new Field(2, "queryText", Kind.STRING);
  private static final Field START_OF_RANGE = new Field(3, "startOfRange", Kind.I64);
  private static final Field START_INCLUSIVE = new Field(4, "startInclusive", Kind.BOOL);
  private static final Field END_OF_RANGE = new Field(5, "endOfRange", Kind.I64);
  private static final Field END_INCLUSIVE = new Field(6, "endInclusive", Kind.BOOL);
  private static final Field IS_PREFIX = new Field(7, "isPrefix", Kind.BOOL);
  private static final Field[] FIELDS = {
      FILE_SEARCH_TYPE, QUERY_TEXT, START_OF_RANGE, START_INCLUSIVE, END_OF_RANGE, END_INCLUSIVE,
      IS_PREFIX};

  public FileSearchType fileSearchType;
  public String queryText;
  public long startOfRange;
  private boolean startOfRangeIsSet;
  public boolean startInclusive;
  private boolean startInclusiveIsSet;
  public long endOfRange;
  private boolean endOfRangeIsSet;
  public boolean endInclusive;
  private boolean endInclusiveIsSet;
  public boolean isPrefix;
  private boolean isPrefixIsSet;

  public QueryTerm() {
  }

  public QueryTerm(FileSearchType fileSearchType) {
    this.fileSearchType = fileSearchType;
  }

  public FileSearchType getFileSearchType() {
    return fileSearchType;
  }

  public QueryTerm setFileSearchType(FileSearchType fileSearchType) {
    this.fileSearchType = fileSearchType;
    return this;
  }

  public String getQueryText() {
    return queryText;
  }

  public QueryTerm setQueryText(String queryText) {
    this.queryText = queryText;
    return this;
  }

  public long getStartOfRange() {
    return startOfRange;
  }

  public QueryTerm setStartOfRange(long startOfRange) {
    this.startOfRange = startOfRange;
    this.startOfRangeIsSet = true;
    return this;
  }

  public QueryTerm setStartInclusive(boolean startInclusive) {
    this.startInclusive = startInclusive;
    this.startInclusiveIsSet = true;
    return this;
  }

  public long getEndOfRange() {
    return endOfRange;
  }

  public QueryTerm setEndOfRange(long endOfRange) {
    this.endOfRange = endOfRange;
    this.endOfRangeIsSet = true;
    return this;
  }

  public QueryTerm setEndInclusive(boolean endInclusive) {
    this.endInclusive = endInclusive;
    this.endInclusiveIsSet = true;
    return this;
  }

  public boolean isIsPrefix() {
    return isPrefix;
  }

  public QueryTerm setIsPrefix(boolean isPrefix) {
    this.isPrefix = isPrefix;
    this.isPrefixIsSet = true;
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
      return fileSearchType;
    case 2:
      return queryText;
    case 3:
      // An unset range or flag field gives null here, whereas a Thrift-generated struct's
      // getFieldValue returns the primitive's value (0 or false) and only isSet reports it unset.
      return startOfRangeIsSet ? (Object) startOfRange : null;
    case 4:
      return startInclusiveIsSet ? (Object) startInclusive : null;
    case 5:
      return endOfRangeIsSet ? (Object) endOfRange : null;
    case 6:
      return endInclusiveIsSet ? (Object) endInclusive : null;
    case 7:
      return isPrefixIsSet ? (Object) isPrefix : null;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }

  @Override
  public void setFieldValue(Field field, Object value) {
    switch (field.id) {
    case 1:
      fileSearchType = (FileSearchType) value;
      break;
    case 2:
      queryText = (String) value;
      break;
    case 3:
      startOfRangeIsSet = value != null;
      startOfRange = value == null ? 0L : (Long) value;
      break;
    case 4:
      startInclusiveIsSet = value != null;
      startInclusive = value == null ? false : (Boolean) value;
      break;
    case 5:
      endOfRangeIsSet = value != null;
      endOfRange = value == null ? 0L : (Long) value;
      break;
    case 6:
      endInclusiveIsSet = value != null;
      endInclusive = value == null ? false : (Boolean) value;
      break;
    case 7:
      isPrefixIsSet = value != null;
      isPrefix = value == null ? false : (Boolean) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
