package com.wellerix.cmf.security;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Rules for the passwords generated for the accounts created in Active Directory: the length, the
 * minimum count of each kind of character, and the special characters a password may use.
 * <p>
 * The string form, as stored and written to config files, is a comma-separated list of
 * key=value pairs, for example
 * {@code length=12,minLowerCaseLetters=2,minUpperCaseLetters=2,minDigits=2,minSpaces=0,minSpecialChars=0,specialChars=?.!$%^*()-_+=~}.
 * Only the first '=' of a pair separates key and value, so '=' may be a special character.
 */
public class PasswordProperties {

  private static final String LENGTH = "length";
  private static final String MIN_LOWER = "minLowerCaseLetters";
  private static final String MIN_UPPER = "minUpperCaseLetters";
  private static final String MIN_DIGITS = "minDigits";
  private static final String MIN_SPACES = "minSpaces";
  private static final String MIN_SPECIAL = "minSpecialChars";
  private static final String SPECIAL_CHARS = "specialChars";
  private static final List<String> KEYS = ImmutableList.of(LENGTH, MIN_LOWER, MIN_UPPER,
      MIN_DIGITS, MIN_SPACES, MIN_SPECIAL, SPECIAL_CHARS);

  public final int length;
  public final int minLowerCaseLetters;
  public final int minUpperCaseLetters;
  public final int minDigits;
  public final int minSpaces;
  public final int minSpecialChars;
  public final char[] specialChars;

  public PasswordProperties(int length, int minLowerCaseLetters, int minUpperCaseLetters,
      int minDigits, int minSpaces, int minSpecialChars, char[] specialChars) {
    this.length = length;
    this.minLowerCaseLetters = minLowerCaseLetters;
    this.minUpperCaseLetters = minUpperCaseLetters;
    this.minDigits = minDigits;
    this.minSpaces = minSpaces;
    this.minSpecialChars = minSpecialChars;
    this.specialChars = Preconditions.checkNotNull(specialChars);
  }

  public static PasswordProperties getValue(int length, int minLowerCaseLetters,
      int minUpperCaseLetters, int minDigits, int minSpaces, int minSpecialChars,
      char[] specialChars) {
    return new PasswordProperties(length, minLowerCaseLetters, minUpperCaseLetters, minDigits,
        minSpaces, minSpecialChars, specialChars);
  }

  /**
   * Parses the string form written by {@link #toString()}. Every key must be present once; an
   * unknown, repeated or missing key, or a count that is not a number, throws
   * IllegalArgumentException.
   */
  public static PasswordProperties fromStringParam(String value) {
    Preconditions.checkArgument(value != null, "No password properties");
    Map<String, String> pairs = Maps.newHashMap();
    for (String pair : Splitter.on(',').split(value)) {
      int eq = pair.indexOf('=');
      Preconditions.checkArgument(eq > 0, "Not a key=value pair: %s", pair);
      String key = pair.substring(0, eq).trim();
      Preconditions.checkArgument(KEYS.contains(key), "Unknown key: %s", key);
      Preconditions.checkArgument(pairs.put(key, pair.substring(eq + 1)) == null,
          "Repeated key: %s", key);
    }
    Preconditions.checkArgument(pairs.keySet().containsAll(KEYS), "Missing keys in: %s", value);
    return new PasswordProperties(
        intValue(pairs, LENGTH),
        intValue(pairs, MIN_LOWER),
        intValue(pairs, MIN_UPPER),
        intValue(pairs, MIN_DIGITS),
        intValue(pairs, MIN_SPACES),
        intValue(pairs, MIN_SPECIAL),
        pairs.get(SPECIAL_CHARS).toCharArray());
  }

  private static int intValue(Map<String, String> pairs, String key) {
    return Integer.parseInt(pairs.get(key).trim());
  }

  @Override
  public String toString() {
    return Joiner.on(',').join(
        LENGTH + "=" + length,
        MIN_LOWER + "=" + minLowerCaseLetters,
        MIN_UPPER + "=" + minUpperCaseLetters,
        MIN_DIGITS + "=" + minDigits,
        MIN_SPACES + "=" + minSpaces,
        MIN_SPECIAL + "=" + minSpecialChars,
        SPECIAL_CHARS + "=" + new String(specialChars));
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof PasswordProperties)) {
      return false;
    }
    PasswordProperties other = (PasswordProperties) obj;
    return length == other.length
        && minLowerCaseLetters == other.minLowerCaseLetters
        && minUpperCaseLetters == other.minUpperCaseLetters
        && minDigits == other.minDigits
        && minSpaces == other.minSpaces
        && minSpecialChars == other.minSpecialChars
        && Arrays.equals(specialChars, other.specialChars);
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }
}
