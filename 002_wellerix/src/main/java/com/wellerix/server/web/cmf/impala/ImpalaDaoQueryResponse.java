/*
 * Carries the result of one query lookup: the matching wrapped queries, error and warning
 * messages, a hasNext flag and a skipped count.
 */
package com.wellerix.server.web.cmf.impala;

import com.google.common.collect.Lists;

import java.util.List;

public class ImpalaDaoQueryResponse {
  private List<AvroImpalaQueryWrapper> queries;
  private List<String> errors;
  private List<String> warnings;
  private boolean hasNext;
  private int skipped;

  /**
   * Starts with empty mutable lists, hasNext false and skipped zero, so callers can add to the
   * lists returned by the getters without a null check.
   */
  public ImpalaDaoQueryResponse() {
    this.queries = Lists.newArrayList();
    this.errors = Lists.newArrayList();
    this.warnings = Lists.newArrayList();
    this.hasNext = false;
    this.skipped = 0;
  }

  /**
   * The list setters replace the list outright, and passing null undoes the non-null default.
   */
  public void setQueries(List<AvroImpalaQueryWrapper> queries) {
    this.queries = queries;
  }

  public List<AvroImpalaQueryWrapper> getQueries() {
    return queries;
  }

  public List<String> getErrors() {
    return errors;
  }

  public void setErrors(List<String> errors) {
    this.errors = errors;
  }

  public List<String> getWarnings() {
    return warnings;
  }

  public void setWarnings(List<String> warnings) {
    this.warnings = warnings;
  }

  public boolean getHasNext() {
    return hasNext;
  }

  public void setHasNext(boolean haveNext) {
    this.hasNext = haveNext;
  }

  public int getSkipped() {
    return skipped;
  }

  public void setSkipped(int skipped) {
    this.skipped = skipped;
  }
}
