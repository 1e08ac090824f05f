/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): a list of search results as the pages receive it.
 */
package com.wellerix.headlamp.api;

import java.util.List;

public class FileSearchResults extends ThriftStruct<FileSearchResults> {
  private static final long serialVersionUID = 1L;

  private static final Field RESULTS =
      new Field(1, "results", Kind.list(Kind.struct(FileSearchResult.class)));
  private static final Field[] FIELDS = { RESULTS };

  public List<FileSearchResult> results;

  public FileSearchResults() {
  }

  public FileSearchResults setResults(List<FileSearchResult> results) {
    this.results = results;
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
      return results;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setFieldValue(Field field, Object value) {
    switch (field.id) {
    case 1:
      results = (List<FileSearchResult>) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
