package com.wellerix.api.fiql;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * Quoted values and OR groups, which the callers rely on beyond plain ";"-joined constraints.
 */
public class FIQLParserGroupingTest {

  @Test
  public void testQuotedValueKeepsSeparators() throws FIQLParserException {
    // The event search passes quoted values holding commas and parentheses; they are one value.
    SearchTree tree = new FIQLParser().parse("attributes.attr==\"(a+b,c;d\";id!=x");
    List<SearchConstraint> constraints = tree.getConstraints();
    assertEquals(2, constraints.size());
    assertEquals("(a+b,c;d", constraints.get(0).getValue());
    assertEquals(SearchComparator.NOT_EQUALS, constraints.get(1).getComparator());
  }

  @Test(expected = FIQLParserException.class)
  public void testUnterminatedQuote() throws FIQLParserException {
    new FIQLParser().parse("foo==\"bar");
  }

  @Test
  public void testOrBindsLooserThanAnd() throws FIQLParserException {
    SearchTree tree = new FIQLParser().parse("a==1;b==2,c==3");
    assertEquals(SearchTree.LogicalOperator.OR, tree.getOperator());
    List<SearchConstraint> constraints = tree.getConstraints();
    assertEquals(3, constraints.size());
    assertEquals("c", constraints.get(2).getProperty());
  }

  @Test
  public void testNullQueryHasNoConstraints() throws FIQLParserException {
    assertEquals(0, new FIQLParser().parse(null).getConstraints().size());
  }
}
