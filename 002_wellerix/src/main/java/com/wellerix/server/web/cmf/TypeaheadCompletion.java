package com.wellerix.server.web.cmf;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Ordering is by the index given at construction, then by label, which is why label must not be
 * null.
 */
public class TypeaheadCompletion implements Comparable<TypeaheadCompletion> {
  @JsonProperty
  private final String label;
  @JsonProperty
  private final Value value;
  // how early this completion was in the list. used to sort the values once
  // they are constructed
  private final int index;

  /**
   * Exposed for testing only.
   */
  @VisibleForTesting
  public static class Value {
    @JsonProperty
    private String tsquery;
    @JsonProperty
    private final String qualifier;
    @JsonProperty
    private int cursor;
    @JsonProperty
    private String match;

    public Value(String tsquery, int cursor, String qualifier, String match) {
      this.tsquery = tsquery;
      this.cursor = cursor;
      this.qualifier = qualifier;
      this.match = match;
    }

    public String getTsquery() {
      return tsquery;
    }

    /**
     * @param strToPrepend cannot be null.
     */
    public void prependString(String strToPrepend) {
      Preconditions.checkNotNull(strToPrepend);
      this.tsquery = strToPrepend + tsquery;
      // The cursor moves right by the prefix length so it still points at the same character, e.g.
      // cursor 3 with a 5-char prefix becomes 8.
      this.cursor = strToPrepend.length() + cursor;
    }

    /**
     * @param strToAppend cannot be null.
     */
    public void appendString(String strToAppend) {
      Preconditions.checkNotNull(strToAppend);
      // Appending leaves the cursor unchanged.
      this.tsquery = tsquery + strToAppend;
    }

    public String getQualifier() {
      return qualifier;
    }

    public int getCursor() {
      return cursor;
    }

    public String getMatch() {
      return match;
    }
  }

  /**
   * @param label cannot be null
   * @param tsquery cannot be null (but it is fine to be empty)
   * @param index sort position; completions with equal index are ordered by label
   */
  public TypeaheadCompletion(String label, String tsquery, int cursor,
                             String qualifier, String match, int index) {
    Preconditions.checkNotNull(label);
    Preconditions.checkNotNull(tsquery);

    this.label = label;
    this.value = new Value(tsquery, cursor, qualifier, match);
    this.index = index;
  }

  public String getLabel() {
    return label;
  }

  public Value getValue() {
    return value;
  }

  @Override
  public int compareTo(TypeaheadCompletion other) {
    // Subtraction can overflow when the indexes have opposite signs and large magnitudes; ordinary
    // list positions stay well within range.
    int result = this.index - other.index;
    if (result == 0) {
      return this.label.compareTo(other.label);
    } else {
      return result;
    }
  }
}
