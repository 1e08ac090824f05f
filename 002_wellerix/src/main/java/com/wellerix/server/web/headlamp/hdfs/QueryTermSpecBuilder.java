/*
 * Builds one CannedQueryTermSpec through chained calls: the constructor wraps a new QueryTerm for
 * the given search type, the range methods set its start and end bounds and whether each is
 * inclusive, and the flag methods mark the spec mandatory or readonly.
 */
package com.wellerix.server.web.headlamp.hdfs;

import com.wellerix.headlamp.api.FileSearchType;
import com.wellerix.headlamp.api.QueryTerm;

public class QueryTermSpecBuilder {
  private final CannedQueryTermSpec spec = new CannedQueryTermSpec();

  public QueryTermSpecBuilder(FileSearchType fileSearchType) {
    spec.setTerm(new QueryTerm(fileSearchType));
  }

  /**
   * Sets both bounds inclusive, so equalTo(0) gives the closed range [0, 0].
   */
  public QueryTermSpecBuilder equalTo(long num) {
    spec.getTerm().setStartOfRange(num);
    spec.getTerm().setStartInclusive(true);
    spec.getTerm().setEndOfRange(num);
    spec.getTerm().setEndInclusive(true);
    return this;
  }

  /**
   * Sets only the start bound, so chaining lessThan on the same builder gives a range open at both
   * ends, as in ATIME between 0 and a cutoff.
   */
  public QueryTermSpecBuilder greaterThan(long num) {
    spec.getTerm().setStartOfRange(num);
    spec.getTerm().setStartInclusive(false);
    return this;
  }

  public QueryTermSpecBuilder greaterOrEqualTo(long num) {
    spec.getTerm().setStartOfRange(num);
    spec.getTerm().setStartInclusive(true);
    return this;
  }

  public QueryTermSpecBuilder lessThan(long num) {
    spec.getTerm().setEndOfRange(num);
    spec.getTerm().setEndInclusive(false);
    return this;
  }

  public QueryTermSpecBuilder lessOrEqualTo(long num) {
    spec.getTerm().setEndOfRange(num);
    spec.getTerm().setEndInclusive(true);
    return this;
  }

  public QueryTermSpecBuilder queryText(String text) {
    spec.getTerm().setQueryText(text);
    return this;
  }

  public QueryTermSpecBuilder makeMandatory() {
    spec.setMandatory(true);
    return this;
  }

  public QueryTermSpecBuilder makeReadonly() {
    spec.setReadonly(true);
    return this;
  }

  /**
   * Returns the builder's own spec instance, so later calls on this builder still change it.
   */
  public CannedQueryTermSpec build() {
    return spec;
  }

  /**
   * Treats an entry as a file when its replication is above zero; onlyDirs below matches
   * replication exactly zero.
   */
  public static CannedQueryTermSpec onlyFiles() {
    return new QueryTermSpecBuilder(FileSearchType.REPLICATION)
        .greaterThan(0)
        .makeMandatory()
        .makeReadonly()
        .build();
  }

  public static CannedQueryTermSpec onlyDirs() {
    return new QueryTermSpecBuilder(FileSearchType.REPLICATION)
        .equalTo(0)
        .makeMandatory()
        .makeReadonly()
        .build();
  }
}
