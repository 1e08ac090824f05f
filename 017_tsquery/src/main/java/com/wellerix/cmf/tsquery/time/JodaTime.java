package com.wellerix.cmf.tsquery.time;

import com.google.common.base.Preconditions;

import org.joda.time.DateTime;

/**
 * A time written as a quoted ISO-8601 date and time, e.g.
 * "starting_at "2013-01-01T00:00:00Z"".
 */
public class JodaTime extends TsqueryTimestamp {

  private final String text;

  /**
   * @param text the text between the quotes; text that Joda cannot parse throws
   *     IllegalArgumentException.
   */
  public JodaTime(String text) {
    Preconditions.checkNotNull(text);
    // Parsed only to reject a malformed time while the query is parsed.
    new DateTime(text);
    this.text = text;
  }

  @Override
  public StringBuilder getStringBuilder() {
    return new StringBuilder().append('"').append(text).append('"');
  }
}
