package com.wellerix.filter;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * How a filter compares a property with its values. The names shared with the navigator's
 * query compare type convert to it by name.
 */
public enum CompareType {
  LT,
  GT,
  EQ,
  /** Equal to any one of the values. */
  EQ_WITH_OR,
  NE,
  LTE,
  GTE,
  /** Matches a pattern in which "%" stands for any text. */
  LIKE,
  /** Does not match a pattern in which "%" stands for any text. */
  NOTLIKE,
  /** Contains the value as a word. */
  CONTAINS;

  private static final List<CompareType> FOR_STRING = ImmutableList.of(EQ, NE, LIKE);
  private static final List<CompareType> FOR_NUMBER = ImmutableList.of(EQ, NE, LT, LTE, GT, GTE);
  private static final List<CompareType> FOR_BOOLEAN = ImmutableList.of(EQ);

  /** The comparisons that apply to text. */
  public static List<CompareType> forString() {
    return FOR_STRING;
  }

  /** The comparisons that apply to numbers and other ordered values. */
  public static List<CompareType> forNumber() {
    return FOR_NUMBER;
  }

  /** The comparisons that apply to true/false values. */
  public static List<CompareType> forBoolean() {
    return FOR_BOOLEAN;
  }
}
