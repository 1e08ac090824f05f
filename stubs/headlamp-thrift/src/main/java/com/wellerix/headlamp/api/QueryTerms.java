/*
 * Stand-in for part of the Thrift API of the reports server (a separate program that is not in
 * this tree): the terms of a file search, all of which must match.
 */
package com.wellerix.headlamp.api;

import com.google.common.collect.Lists;

import java.util.List;

public class QueryTerms extends ThriftStruct<QueryTerms> {
  private static final long serialVersionUID = 1L;

  private static final Field TERMS = new Field(1, "terms", Kind.list(Kind.struct(QueryTerm.class)));
  private static final Field[] FIELDS = { TERMS };

  public List<QueryTerm> terms;

  public QueryTerms() {
  }

  public List<QueryTerm> getTerms() {
    return terms;
  }

  public QueryTerms setTerms(List<QueryTerm> terms) {
    this.terms = terms;
    return this;
  }

  public void addToTerms(QueryTerm elem) {
    if (terms == null) {
      terms = Lists.newArrayList();
    }
    terms.add(elem);
  }

  @Override
  public Field[] fields() {
    return FIELDS;
  }

  @Override
  public Object getFieldValue(Field field) {
    switch (field.id) {
    case 1:
      return terms;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setFieldValue(Field field, Object value) {
    switch (field.id) {
    case 1:
      terms = (List<QueryTerm>) value;
      break;
    default:
      throw new IllegalArgumentException(field.name);
    }
  }
}
