package com.wellerix.server.cmf.node;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Parses the host names a user types in: names separated by commas, semicolons or white space,
 * each of which may hold ranges such as {@code host[01-30].example}. A range expands to every
 * number from its start to its end, zero padded to the digit count of its start; several ranges
 * in one name expand to their cross product. Duplicates are counted once.
 */
public class NodeParser {

  /**
   * The most hosts one parser expands to unless told otherwise.
   */
  public static final int DEFAULT_LIMIT = 1000;

  private final int limit;
  private final Set<String> results = Sets.newLinkedHashSet();

  /**
   * Thrown when the input is no valid list of host names.
   */
  public static class NodeParserException extends Exception {
    public NodeParserException(String message) {
      super(message);
    }
  }

  public NodeParser() {
    this(DEFAULT_LIMIT);
  }

  /**
   * @param limit the most host names this parser may produce
   */
  public NodeParser(int limit) {
    this.limit = limit;
  }

  /**
   * Parses the given input and adds the host names to the results.
   *
   * @throws NodeParserException if a name holds a character not allowed in host names, a range is
   * malformed, or the hosts would exceed the limit
   */
  public void parse(String input) throws NodeParserException {
    for (String token : input.split("[,;\\s]+")) {
      if (!token.isEmpty()) {
        parseToken(token);
      }
    }
  }

  /**
   * @return the host names parsed so far, in input order
   */
  public Set<String> getResults() {
    return Collections.unmodifiableSet(results);
  }

  private void parseToken(String token) throws NodeParserException {
    // Expansions of the token so far; each range multiplies them.
    List<StringBuilder> names = Lists.newArrayList(new StringBuilder());
    int i = 0;
    while (i < token.length()) {
      char c = token.charAt(i);
      if (c == '[') {
        int close = token.indexOf(']', i + 1);
        if (close < 0) {
          throw new NodeParserException("Unclosed range in '" + token + "'");
        }
        names = expandRange(token, token.substring(i + 1, close), names);
        i = close + 1;
      } else if (c == ']') {
        throw new NodeParserException("Range end without range start in '" + token + "'");
      } else if (isHostChar(c)) {
        for (StringBuilder name : names) {
          name.append(c);
        }
        i++;
      } else {
        throw new NodeParserException("Invalid character '" + c + "' in '" + token + "'");
      }
    }
    for (StringBuilder name : names) {
      results.add(name.toString());
    }
    if (results.size() > limit) {
      throw new NodeParserException(
          "The host names expand to more than " + limit + " hosts");
    }
  }

  private List<StringBuilder> expandRange(String token, String range,
      List<StringBuilder> names) throws NodeParserException {
    int hyphen = range.indexOf('-');
    if (hyphen < 0) {
      throw new NodeParserException("Range without '-' in '" + token + "'");
    }
    String startStr = range.substring(0, hyphen);
    String endStr = range.substring(hyphen + 1);
    if (!isDigits(startStr) || !isDigits(endStr)) {
      throw new NodeParserException("Invalid range '[" + range + "]' in '" + token + "'");
    }
    // The start sets the zero padding; an end with fewer digits cannot reach it.
    if (endStr.length() < startStr.length()) {
      throw new NodeParserException("Range end '" + endStr + "' has fewer digits than range start '"
          + startStr + "' in '" + token + "'");
    }
    long start = Long.parseLong(startStr);
    long end = Long.parseLong(endStr);
    if (start > end) {
      throw new NodeParserException("Range start is larger than range end in '" + token + "'");
    }
    long count = Math.min(end - start + 1, (long) limit + 1) * names.size();
    if (results.size() + count > limit) {
      throw new NodeParserException(
          "The host names expand to more than " + limit + " hosts");
    }
    String format = "%0" + startStr.length() + "d";
    List<StringBuilder> expanded = Lists.newArrayListWithCapacity((int) count);
    for (StringBuilder name : names) {
      for (long n = start; n <= end; n++) {
        expanded.add(new StringBuilder(name).append(String.format(format, n)));
      }
    }
    return expanded;
  }

  private static boolean isDigits(String s) {
    if (s.isEmpty() || s.length() > 18) {
      return false;
    }
    for (int i = 0; i < s.length(); i++) {
      if (!Character.isDigit(s.charAt(i)) || s.charAt(i) > '9') {
        return false;
      }
    }
    return true;
  }

  private static boolean isHostChar(char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
        || c == '-' || c == '.';
  }
}
