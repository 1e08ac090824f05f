package com.wellerix.api.fiql;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Parses FIQL queries such as {@code "type==NAMENODE;startTime=ge=2012-01-01T00:00:00Z"}.
 * A constraint is a property name, a comparator ({@code ==}, {@code !=}, {@code =lt=},
 * {@code =le=}, {@code =gt=}, {@code =ge=}) and a value. Constraints are joined by {@code ;}
 * (AND), which binds tighter than {@code ,} (OR). A value runs up to the next separator and may
 * be empty; a value in double quotes may hold separators and loses its quotes. A null or blank
 * query has no constraints.
 */
public class FIQLParser {
  private static final Pattern PROPERTY = Pattern.compile("[A-Za-z0-9._~-]+");

  public SearchTree parse(String query) throws FIQLParserException {
    List<SearchConstraint> and = Lists.newArrayList();
    if (Strings.isNullOrEmpty(query) || query.trim().isEmpty()) {
      return new SearchTree(and);
    }

    List<SearchTree> or = Lists.newArrayList();
    int start = 0;
    boolean quoted = false;
    for (int i = 0; i <= query.length(); i++) {
      char c = i < query.length() ? query.charAt(i) : ',';
      if (c == '"') {
        quoted = !quoted;
      } else if (!quoted && (c == ';' || c == ',')) {
        and.add(parseConstraint(query.substring(start, i)));
        if (c == ',') {
          or.add(new SearchTree(and));
          and = Lists.newArrayList();
        }
        start = i + 1;
      }
    }
    if (quoted) {
      throw new FIQLParserException("Unterminated quoted value in '" + query + "'.");
    }
    return or.size() == 1 ? or.get(0) : new SearchTree(SearchTree.LogicalOperator.OR, or);
  }

  private SearchConstraint parseConstraint(String text) throws FIQLParserException {
    int end = 0;
    while (end < text.length() && text.charAt(end) != '=' && text.charAt(end) != '!') {
      end++;
    }
    String property = text.substring(0, end);
    if (!PROPERTY.matcher(property).matches()) {
      throw new FIQLParserException("Invalid property name in '" + text + "'.");
    }

    SearchComparator comparator = null;
    for (SearchComparator cmp : SearchComparator.values()) {
      if (text.startsWith(cmp.toString(), end)) {
        comparator = cmp;
        break;
      }
    }
    if (comparator == null) {
      throw new FIQLParserException("Missing or invalid comparator in '" + text + "'.");
    }

    String value = text.substring(end + comparator.toString().length());
    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
      value = value.substring(1, value.length() - 1);
    } else if (value.contains("\"")) {
      throw new FIQLParserException("Misplaced quote in '" + text + "'.");
    }
    return new SearchConstraint(property, comparator, value);
  }
}
