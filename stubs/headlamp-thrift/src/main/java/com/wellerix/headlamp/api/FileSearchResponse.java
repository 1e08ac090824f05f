/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): the answer to a file search.
 */
package com.wellerix.headlamp.api;

import java.util.List;

public class FileSearchResponse extends ThriftStruct<FileSearchResponse> {
  private static final long serialVersionUID = 1L;

  private static final Field SEARCH_RESULTS =
      new Field(1, "searchResults", Kind.list(Kind.struct(FileSearchResult.class)));
  private static final Field[] FIELDS = { SEARCH_RESULTS };

  public List<FileSearchResult> searchResults;

  public FileSearchResponse() {
  }

  public List<FileSearchResult> getSearchResults() {
    return searchResults;
  }

  @Override
  public Field[] fields() {
    return FIELDS;
  }

  @Override
  public Object getFieldValue(Field field) {
    switch (field.id) {
    case 1:
      return searchResults;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setFieldValue(Field field, Object value) {
    switch (field.id) {
    case 1:
      searchResults = (List<FileSearchResult>) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
