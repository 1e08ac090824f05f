/*
 * Tests FIQLParser on query strings. A lone "=" must be rejected, each SearchComparator must parse
 * in a single property-operator-value condition, and an empty value must be kept. Conditions
 * joined by ";" must come back as an AND tree with one constraint per condition, in query order.
 * Queries are built from each comparator's toString, so that text must be the operator as written
 * in a query.
 */
package com.wellerix.api.fiql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

public class FIQLParserTest {

  @Test
  public void testErrors() {
    try {
      // A single "=" is not an operator such as "==" or "=lt=", so parsing must throw
      // FIQLParserException. fail sits inside the try so that a successful parse is reported as a
      // failure.
      new FIQLParser().parse("foo=bar");
      fail("Expected failure but it succeeded");
    } catch (FIQLParserException e) {
      // Expected.
    }
  }

  private void checkCondition(SearchConstraint sc, String expLHS,
      SearchComparator expCmp, String expRHS) {
    assertEquals(expLHS, sc.getProperty());
    assertEquals(expCmp, sc.getComparator());
    assertEquals(expRHS, sc.getValue());
  }

  @Test
  public void testSingleCondition() throws FIQLParserException {
    for (SearchComparator cmp : SearchComparator.values()) {
      String property = "foo";
      String value = "bar space";
      // For EQUALS this gives "foo==bar space", and the space in the value must come through
      // unchanged.
      String query = property + cmp.toString() + value;
      SearchTree tree = new FIQLParser().parse(query);
      List<SearchConstraint> constraints = tree.getConstraints();
      assertEquals(1, constraints.size());
      SearchConstraint sc = constraints.get(0);
      checkCondition(sc, property, cmp, value);
    }
  }

  @Test
  public void testEmptyValue() throws FIQLParserException {
    // Nothing follows "==", so the constraint's value must be the empty string, not null.
    SearchTree tree = new FIQLParser().parse("foo==");
    SearchConstraint constraint = tree.getConstraints().get(0);
    checkCondition(constraint, "foo", SearchComparator.EQUALS, "");
  }


  @Test
  public void testMultipleConditions1() throws FIQLParserException {
    // The first value holds a non-ASCII letter plus brackets and parentheses, and all of these
    // must stay in the value. Only the ";" splits the two conditions.
    SearchTree tree = new FIQLParser().parse("foo==b\u00e1r[]();bar=lt=5");
    assertEquals(SearchTree.LogicalOperator.AND, tree.getOperator());
    List<SearchConstraint> constraints = tree.getConstraints();
    assertEquals(2, constraints.size());
    checkCondition(constraints.get(0), "foo", SearchComparator.EQUALS, "b\u00e1r[]()");
    checkCondition(constraints.get(1), "bar", SearchComparator.LESS_THAN, "5");
  }

  @Test
  public void testMultipleConditions2() throws FIQLParserException {
    int numConditions = 3;
    for (SearchComparator cmp : SearchComparator.values()) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < numConditions; i++) {
        if (i > 0) {
          sb.append(";");
        }
        // With EQUALS the query becomes "property0==bar;property1==bar;property2==bar". Only the
        // constraint count is checked for each comparator.
        sb.append("property").append(i);
        sb.append(cmp.toString());
        sb.append("bar");
      }
      String query = sb.toString();
      SearchTree tree = new FIQLParser().parse(query);
      assertEquals(numConditions, tree.getConstraints().size());
    }
  }
}
