/*
 * Parses sample queries, metric expressions and alarms through TsqueryUtils. It checks the
 * resulting trees, their toString forms and the exceptions raised for bad input. The tsquery
 * message bundle is loaded once before all tests so that QueryException messages can be rendered.
 */
package com.wellerix.cmf.tsquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the generated lexer and the parser through TsqueryUtils on each form of the language.
 */
public class TimeSeriesQueryParserTest {

  @BeforeClass
  public static void loadMessages() {
    // Runs once for the class; the malformed-input test reads the rendered error messages.
    Translator.initializeMessages(SupportedLocale.ENGLISH, ImmutableList.of("tsquery"));
  }

  @Test
  public void testSelectWithFilters() {
    // Two queries split by a semicolon. The first combines an alias, an escaped quote inside a
    // regex, a nested OR and an IS NOT NULL.
    List<TimeSeriesQuery> queries = TsqueryUtils.getParsedQuery(
        "SELECT cpu_percent, last(fd_open) * 100 AS \"open fds\" FROM entity_data"
        + " WHERE roleType=DATANODE and (hostname rlike \"host\\\".*\" OR last(cpu_percent) > 50)"
        + " AND rackId IS NOT NULL; select * where category = HOST");
    assertEquals(2, queries.size());

    QuerySpec spec = queries.get(0).getSpec();
    assertEquals(QuerySpec.TsqueryTable.ENTITY_DATA, spec.getTable());
    assertEquals(2, spec.getRootMetrics().size());
    assertEquals("open fds", spec.getRootMetrics().get(1).getAlias());
    // Whitespace is kept in the hidden channel, so expressions keep their text.
    assertEquals("last(fd_open) * 100", spec.getRootMetrics().get(1).getMetric().getExpression());
    assertEquals(Metric.MetricType.COMPOSITE, spec.getRootMetrics().get(1).getMetric().getType());

    Filter root = spec.getRootFilter();
    assertEquals(Filter.FilterType.AND, root.getType());
    // The two ANDs become one AND node with three children, not nested pairs.
    assertEquals(3, root.getFilters().size());
    FilterEntityAttribute roleType = (FilterEntityAttribute) root.getFilters().get(0);
    assertEquals("roleType", roleType.getPredicate());
    assertEquals("DATANODE", roleType.getValue());
    Filter or = root.getFilters().get(1);
    assertEquals(Filter.FilterType.OR, or.getType());
    FilterEntityAttribute rlike = (FilterEntityAttribute) or.getFilters().get(0);
    assertEquals(Comparator.RLIKE, rlike.getOp());
    // The escaped quote from the source is stored unescaped.
    assertEquals("host\".*", rlike.getValue());
    NonEntityFilter last = (NonEntityFilter) or.getFilters().get(1);
    assertEquals(Comparator.GREATER, last.getOp());
    assertEquals(50.0, last.getValue(), 0);
    // IS NOT NULL yields shouldBeNull false.
    assertFalse(((IsNullFilter) root.getFilters().get(2)).getShouldBeNull());

    assertTrue(queries.get(1).getSpec().getRootMetrics().isEmpty());
    // The bare HOST value is printed back quoted.
    assertEquals("select * where category = \"HOST\"", queries.get(1).toString());
  }

  @Test
  public void testFilterValueWithUnit() {
    // Units match regardless of case, so 2D counts the same as 2d. Both 2 days and 48 hours come
    // to 172,800,000 ms.
    for (String value : new String[] {"2d", "2D", "48h"}) {
      NonEntityFilter filter = (NonEntityFilter) TsqueryUtils.getParsedQuery(
          "select m1 where last(m1) > " + value).get(0).getSpec().getRootFilter();
      assertEquals(value, 2 * 24 * 60 * 60 * 1000.0, filter.getValue(), 0);
    }
  }

  @Test
  public void testTimePredicates() {
    TimeSeriesQuery query = TsqueryUtils.getParsedQuery(
        "select load_15 STARTING_AT request_end_time - \"PT1H\" ending_at request_end_time"
        + " day_of_week in (5, 1, 5) hour_of_day in [22:3]").get(0);
    // Keywords print in lower case. The day list is sorted with repeats dropped, so (5, 1, 5)
    // becomes (1, 5). The span [22:3] is kept as written.
    assertEquals("select load_15 starting_at request_end_time - \"PT1H\""
        + " ending_at request_end_time day_of_week in (1, 5) hour_of_day in [22:3]",
        query.toString());

    // A bare duration gains ending_at request_end_time.
    assertEquals("select a ending_at request_end_time duration \"PT30M\"",
        TsqueryUtils.getParsedQuery("select a duration \"PT30M\"").get(0).toString());
    // starting_at without a duration gains request_duration.
    assertEquals("select a starting_at 1356998400 duration request_duration",
        TsqueryUtils.getParsedQuery("select a starting_at 1356998400").get(0).toString());

    try {
      TsqueryUtils.getParsedQuery("select a day_of_week in (0)");
      fail();
    } catch (InvalidDayPredicateValue e) {
      // The exception message is the rejected value as text.
      assertEquals("0", e.getMessage());
    }
    try {
      // 24 is the first hour past the 0..23 range.
      TsqueryUtils.getParsedQuery("select a hour_of_day in [9:24]");
      fail();
    } catch (InvalidHourPredicateValue e) {
      assertEquals("24", e.getMessage());
    }
  }

  @Test
  public void testFunctions() {
    Metric metric = TsqueryUtils.getParsedMetricExpression(
        "dt(bytes_read) + stats(cpu, avg) / getHostFact(numCores, 1)");
    assertEquals(Metric.MetricType.COMPOSITE, metric.getType());
    List<Metric> children = metric.getChildMetrics();
    assertEquals(FunctionMetric.MetricFunction.DT,
        ((FunctionMetric) children.get(0)).getMetricFunction());
    // Division binds tighter than addition.
    Metric division = children.get(1);
    // The addition's second child is the division, whose first operation is DIV.
    assertEquals(CompositeMetric.ArithmeticOperation.DIV, division.getOperations().get(0));
    assertEquals(FunctionMetric.MetricFunction.GETHOSTFACT,
        ((FunctionMetric) division.getChildMetrics().get(1)).getMetricFunction());
    // getHostFact's second argument, 1, becomes a ScalarMetric of value 1.0.
    assertEquals(1.0, ((ScalarMetric) division.getChildMetrics().get(1).getChildMetrics().get(1))
        .getValue(), 0);

    assertEquals("last(fd_open)", QueryBuilder.wrapResponseInLast("fd_open"));
    try {
      // An unknown function name fails during parsing with its own QueryException subtype.
      TsqueryUtils.getParsedMetricExpression("nosuchfunc(a)");
      fail();
    } catch (UnknownTsqueryMetricFunction e) {
      // expected
    }
  }

  @Test
  public void testAlarm() {
    Alarm alarm = TsqueryUtils.getParsedAlarm("IF ((SELECT m1 WHERE last(m1) > 1) OR"
        + " (select m2 where roleType = DATANODE)) DO health:bad, email");
    // Actions are compared as sets, so their order is not checked.
    assertEquals(ImmutableSet.of("health:bad", "email"), ImmutableSet.copyOf(alarm.getActions()));
    // Each condition keeps the text of its query exactly as written, including keyword case.
    assertEquals(ImmutableSet.of("SELECT m1 WHERE last(m1) > 1",
        "select m2 where roleType = DATANODE"), alarm.getTsqueryAlarmConditions());
    assertTrue(((AlarmConditionExpr) alarm.getAlarmCondition()).or());
  }

  @Test
  public void testMalformed() {
    // Parser errors and leftover input.
    for (String bad : new String[] {"select m1 m1 > 40", "select a where b", "select a )"}) {
      try {
        TsqueryUtils.getParsedQuery(bad);
        fail(bad);
      } catch (QueryException e) {
        assertTrue(e.getMessage(bad), e.getMessage(bad).contains(bad));
      }
    }
    try {
      // The trailing semicolon is left over after the alarm rule, so checkAtEnd raises the
      // expecting EOF error.
      TsqueryUtils.getParsedAlarm("IF (select m1) DO a;");
      fail();
    } catch (QueryException e) {
      assertTrue(e.getMessage("q"), e.getMessage("q").contains("expecting EOF"));
    }
    // Lexer errors: a character no token takes, an unterminated quote.
    for (String bad : new String[] {"select a where b = $X", "select a where b = \"x"}) {
      try {
        TsqueryUtils.getParsedQuery(bad);
        fail(bad);
      } catch (QueryException e) {
        assertTrue(e.getMessage(bad), e.getMessage(bad).contains("line 1:"));
      }
    }
  }
}
