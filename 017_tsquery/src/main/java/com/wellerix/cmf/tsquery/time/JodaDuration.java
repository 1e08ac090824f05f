package com.wellerix.cmf.tsquery.time;

import com.google.common.base.Preconditions;

import org.joda.time.Period;

/**
 * A duration written as a quoted ISO-8601 period, e.g. "duration "PT1H"".
 */
public class JodaDuration extends TsqueryDuration {

  private final String text;

  /**
   * @param text the text between the quotes; text that is no ISO-8601 period throws
   *     IllegalArgumentException.
   */
  public JodaDuration(String text) {
    Preconditions.checkNotNull(text);
    // Parsed only to reject a malformed period while the query is parsed.
    Period.parse(text);
    this.text = text;
  }

  @Override
  public StringBuilder getStringBuilder() {
    return new StringBuilder().append('"').append(text).append('"');
  }
}
