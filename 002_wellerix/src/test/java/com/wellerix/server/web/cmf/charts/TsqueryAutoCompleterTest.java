/*
 * Tests for the tsquery autocompleter, which takes a partial query string and a caret position and
 * returns typeahead suggestions, each with a display label, the rewritten query and the caret
 * position after accepting it. One completer is built in beforeClass from a bounded Guava cache
 * map and two DAOs, and every test reuses it. The DAOs sit on query and application managers whose
 * stores are all Mockito mocks. Each test passes a prefix and a cursor and checks the count, order
 * or content of the list returned. The third argument to getCompletions is given the largest
 * number of suggestions that test expects.
 */
package com.wellerix.server.web.cmf.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.LDBWorkDetailsStore;
import com.wellerix.cmon.firehose.TestImpalaQueryManager;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryStore;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryTable.WorkIterator;
import com.wellerix.cmon.tstore.leveldb.LDBYarnUsageManager;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.Translator;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.cmf.TsqueryAutoCompleter;
import com.wellerix.server.web.cmf.TypeaheadCompletion;
import com.wellerix.server.web.cmf.impala.components.ImpalaDaoTest;
import com.wellerix.server.web.cmf.yarn.YarnDaoTest;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;

import java.util.List;

import org.joda.time.Instant;
import org.junit.BeforeClass;
import org.junit.Test;

public class TsqueryAutoCompleterTest extends BaseTest {

  /**
   * Static so the single map built in beforeClass lives as long as the shared completer that reads
   * it.
   */
  private static LocaleToMetricTypeaheadMap localeToMetricTypeaheadMap;
  /**
   * Guava evicts entries once the cache grows past this size, so at most five locales are held at
   * a time.
   */
  private static final int MAX_TIME_SERIES_LOCALE_CACHE_SIZE = 5;
  private static final int TIME_SERIES_LOCALE_CACHE_CONCURRENCY_LEVEL = 1;

  /**
   * Built once per class; tests only call getCompletions on it and never reconfigure it between
   * cases.
   */
  private static TsqueryAutoCompleter completer;
  /**
   * JUnit makes a fresh instance for each test, so this holds only the current test's result list.
   */
  private List<TypeaheadCompletion> completions;

  /**
   * Runs once before every test in the class, so all setup here must finish before any completer
   * call.
   */
  @BeforeClass
  public static void beforeClass() throws Exception {
    // The asserted labels carry English text such as "Host CPU Usage", so messages are loaded for
    // the English locale before anything that could look them up is built.
    Translator.initializeMessages(SupportedLocale.ENGLISH);

    // The builder is configured but not yet built; build().asMap() below turns it into the
    // concurrent map view that the typeahead map wraps.
    CacheBuilder<Object, Object> typeaheadCacheBuilder = CacheBuilder.newBuilder()
        .maximumSize(MAX_TIME_SERIES_LOCALE_CACHE_SIZE)
        .concurrencyLevel(TIME_SERIES_LOCALE_CACHE_CONCURRENCY_LEVEL);

    localeToMetricTypeaheadMap =
        new LocaleToMetricTypeaheadMap(typeaheadCacheBuilder.build().asMap());
    // Every store is a plain mock, so the query manager holds no real data; completions depend on
    // the completer's own tables rather than on stored queries.
    ImpalaQueryManager queryManager = new ImpalaQueryManager(
        mock(TimeSeriesStore.class),
        mock(LDBWorkSummaryStore.class),
        mock(LDBWorkDetailsStore.class),
        TestImpalaQueryManager.getMockScmProxy());
    // Stubbed so any call to getSummaryIterator, whatever the time range or flags, returns a mock
    // iterator instead of the null an unstubbed Mockito method returns for an object type.
    LDBWorkSummaryStore yarnAppStore = mock(LDBWorkSummaryStore.class);
    WorkIterator wi = mock(WorkIterator.class);
    when(yarnAppStore.getSummaryIterator(any(Instant.class),
                                         any(Instant.class),
                                         any(Boolean.class),
                                         any(Boolean.class)))
    .thenReturn(wi);
    // Takes the stubbed summary store, so any lookup the application manager makes through
    // getSummaryIterator gets the mock iterator above.
    YarnApplicationManager appManager = new YarnApplicationManager(
        mock(TimeSeriesStore.class),
        yarnAppStore,
        mock(LDBWorkDetailsStore.class),
        TestImpalaQueryManager.getMockScmProxy(),
        mock(LDBYarnUsageManager.class));
    // The completer combines the locale map with the two DAOs; the table and attribute lists
    // checked in later tests come back through this one instance.
    completer = new TsqueryAutoCompleter(localeToMetricTypeaheadMap,
        ImpalaDaoTest.createImpalaDao(queryManager),
        YarnDaoTest.createYarnDao(appManager));
  }

  /**
   * Asserts the label, resulting tsquery and cursor position of a completion.
   */
  private void assertCompletionEquals(TypeaheadCompletion completion,
                                      String label,
                                      String query,
                                      int cursor) {
    // Most callers pass the expected query's length as the cursor, so they assert the caret lands
    // right after the inserted word.
    assertEquals(label, completion.getLabel());
    assertEquals(query, completion.getValue().getTsquery());
    assertEquals(cursor, completion.getValue().getCursor());
  }

  @Test
  public void testCPUPercent() {
    String query = "SELECT cpu_p";
    // The cursor sits at the end of the 12-character input "SELECT cpu_p", so the fragment being
    // completed is "cpu_p".
    int cursor = query.length();
    completions = completer.getCompletions(query, cursor, 2);
    // The partial word is replaced in place: 12 characters become the 18-character "SELECT
    // cpu_percent", and the caret moves to 18.
    String expectedQuery = "SELECT cpu_percent";
    assertCompletionEquals(completions.get(0),
                           "cpu_percent: Host CPU Usage",
                           expectedQuery,
                           expectedQuery.length());
  }

  @Test
  public void testSelectWorkStreamAttributes() {
    // Both attribute checks reuse the shared completer with a limit of 5, and only the first
    // suggestion is asserted for each prefix.
    String query = "select query_dura";
    completions = completer.getCompletions(query, query.length(), 5);
    String expectedQuery = "select query_duration";
    assertCompletionEquals(completions.get(0),
        "query_duration: Duration",
        expectedQuery,
        expectedQuery.length());
    query = "select application_i";
    completions = completer.getCompletions(query, query.length(), 5);
    expectedQuery = "select application_id";
    assertCompletionEquals(completions.get(0),
        "application_id: Application ID",
        expectedQuery,
        expectedQuery.length());
  }

  @Test
  public void testWhenCursorIsMiddle() {
    String query = "SELECT cpu_percent, vir WHERE category=HOST";
    // "SELECT cpu_percent, " is 20 characters, so "vir" starts at 20 and the cursor is 23, leaving
    // " WHERE category=HOST" after the caret.
    int cursor = query.indexOf("vir") + "vir".length();
    completions = completer.getCompletions(query, cursor, 2);
    // Only the text before the caret drives matching here; exactly two suggestions come back and
    // the first label names virtual memory.
    assertEquals(2, completions.size());
    assertTrue(completions.get(0).getLabel().contains("Virtual Memory"));
  }

  @Test
  public void testPredicate() {
    String query = "SELECT cpu_percent, mem_virtual WHERE cate";
    int cursor = query.indexOf("cate") + "cate".length();
    completions = completer.getCompletions(query, cursor, 2);
    // An attribute completion carries a bare label with no ": description" suffix, unlike the
    // metric labels above.
    String expectedQuery1 = "SELECT cpu_percent, mem_virtual WHERE category";
    assertCompletionEquals(completions.get(0), "category",expectedQuery1,expectedQuery1.length());
  }

  @Test
  public void testEmptyQuery() {
    String query = "";
    int cursor = query.length();
    completions = completer.getCompletions(query, cursor, 2);
    // With nothing typed, the only suggestion is the keyword that starts a statement.
    assertEquals(1, completions.size());
    String expectedQuery = "SELECT";
    assertCompletionEquals(completions.get(0), "SELECT", expectedQuery, expectedQuery.length());
  }

  @Test
  public void testInvalidQuery() {
    // "Blah" is neither a keyword prefix nor valid in statement position, so the list is empty
    // rather than null.
    String query = "Blah";
    int cursor = query.length();
    completions = completer.getCompletions(query, cursor, 2);
    assertEquals(0, completions.size());
  }

  @Test
  public void testSelectPrefix() {
    String query = "SELEC";
    int cursor = query.length();
    // A five-letter keyword prefix gives the single keyword, with the caret at 6 after it.
    completions = completer.getCompletions(query, cursor, 2);
    assertEquals(1, completions.size());
    String expectedQuery = "SELECT";
    assertCompletionEquals(completions.get(0), "SELECT", expectedQuery, expectedQuery.length());
  }

  @Test
  public void testFile() {
    String query = "SELECT File";
    int cursor = query.length();
    // "File" matches lowercase metric names, so the match ignores case; the two results come back
    // in this order.
    completions = completer.getCompletions(query, cursor, 2);

    String expectedQuery1 = "SELECT file_bytes_read";
    String expectedQuery2 = "SELECT file_bytes_written";
    assertCompletionEquals(completions.get(0),
        "file_bytes_read: File Bytes Read",
        expectedQuery1,
        expectedQuery1.length());
    assertCompletionEquals(completions.get(1),
        "file_bytes_written: File Bytes Written",
        expectedQuery2,
        expectedQuery2.length());
  }

  @Test
  public void testOr() {
    // A lone lowercase "o" after a complete predicate gives the connective in upper case, so the
    // rewritten query ends in "OR".
    String query = "select fd_open where hostname rlike \"foo.*\" o";
    int cursor = query.length();
    completions = completer.getCompletions(query, cursor, 2);
    String expectedQuery = "select fd_open where hostname rlike \"foo.*\" OR";
    assertCompletionEquals(completions.get(0), "OR", expectedQuery, expectedQuery.length());
  }

  @Test
  public void testOr2() {
    // An already complete but lowercase "or" is still offered and rewritten to upper case, so the
    // keyword text itself is replaced.
    String query = "select fd_open where hostname rlike \"foo.*\" or";
    int cursor = query.length();
    completions = completer.getCompletions(query, cursor, 2);
    String expectedQuery = "select fd_open where hostname rlike \"foo.*\" OR";
    assertCompletionEquals(completions.get(0), "OR", expectedQuery, expectedQuery.length());
  }

  @Test
  public void testAnd() {
    // Same shape as the OR case: "an" completes to the upper-case "AND" at the end of the query.
    String query = "select fd_open where hostname rlike \"foo.*\" an";
    int cursor = query.length();
    completions = completer.getCompletions(query, cursor, 2);
    String expectedQuery = "select fd_open where hostname rlike \"foo.*\" AND";
    assertCompletionEquals(completions.get(0), "AND", expectedQuery, expectedQuery.length());
  }

  @Test
  public void testGetHostFact() {
    String query = "select getHostF";
    int cursor = query.length();
    completions = completer.getCompletions(query, cursor, 2);
    String expectedQuery = "select getHostFact";
    assertCompletionEquals(completions.get(0),
        "getHostFact",
        expectedQuery,
        expectedQuery.length());
  }

  @Test
  public void testWhere() {
    // After a metric, "wh" completes to the keyword "WHERE" in upper case; metric names, by
    // contrast, stay as written.
    String query = "select cpu_percent wh";
    int cursor = query.length();
    completions = completer.getCompletions(query, cursor, 2);
    String expectedQuery = "select cpu_percent WHERE";
    assertCompletionEquals(completions.get(0),
        "WHERE",
        expectedQuery,
        expectedQuery.length());
  }

  @Test
  public void testEmptyPredicate() {
    // After "WHERE " every attribute is a candidate; the list is exactly the limit of 40, so the
    // limit caps the result size.
    String query = "select cpu_percent WHERE ";
    int cursor = query.length();
    completions = completer.getCompletions(query, cursor, 40);
    assertEquals(40, completions.size());
  }

  @Test
  public void testServiceTypeCompletions() {
    // "select 4" shows a constant is accepted in the select list; the eleven values must include
    // one equal to "impala" ignoring case.
    String query = "select 4 where serviceType = ";
    int cursor = query.length();
    completions = completer.getCompletions(query, cursor, 11);
    assertEquals(11, completions.size());
    boolean hasImpala = false;
    for (TypeaheadCompletion completion : completions) {
      if (completion.getLabel().equalsIgnoreCase("impala")) {
        hasImpala = true;
      }
    }
    assertTrue(hasImpala);

  }

  @Test
  public void testAfterSemicolon() {
    // A semicolon ends the statement, so with or without a trailing space the only suggestion is a
    // new SELECT.
    String query = "select 4; ";
    int cursor = query.length();
    completions = completer.getCompletions(query, cursor, 10);
    assertEquals(1, completions.size());
    assertEquals("SELECT", completions.get(0).getLabel());

    query = "select 4;";
    cursor = query.length();
    completions = completer.getCompletions(query, cursor, 10);
    assertEquals(1, completions.size());
    assertEquals("SELECT", completions.get(0).getLabel());
  }

  @Test
  public void testEndOfWhere() {
    // The cursor is at the end of the keyword itself, and exactly one suggestion comes back; only
    // the count is asserted.
    String query = "select load_15 where";
    int cursor = query.length();
    completions = completer.getCompletions(query, cursor, 10);
    assertEquals(1, completions.size());
  }

  @Test
  public void testFromClause() {
    // Both the prefix "fr" and the whole word "from" give exactly the FROM keyword.
    String query = "select load_15 fr";
    int cursor = query.length();
    completions = completer.getCompletions(query, cursor, 10);
    assertEquals(1, completions.size());
    assertEquals("FROM", completions.get(0).getLabel());

    query = "select load_15 from";
    cursor = query.length();
    completions = completer.getCompletions(query, cursor, 10);
    assertEquals(1, completions.size());
    assertEquals("FROM", completions.get(0).getLabel());

    // After a table name and a space, the next clause can only be WHERE, and the partial "wh"
    // after the table resolves to it too.
    query = "select load_15 from impala_queries ";
    cursor = query.length();
    completions = completer.getCompletions(query, cursor, 10);
    assertEquals(1, completions.size());
    assertEquals("WHERE", completions.get(0).getLabel());

    query = "select load_15 from impala_queries wh";
    cursor = query.length();
    completions = completer.getCompletions(query, cursor, 10);
    assertEquals(1, completions.size());
    assertEquals("WHERE", completions.get(0).getLabel());
  }

  @Test
  public void testTable() {
    // With no table prefix typed, four tables are offered, below the limit of 10.
    String query = "select load_15 from ";
    int cursor = query.length();
    completions = completer.getCompletions(query, cursor, 10);
    assertEquals (4, completions.size());

    // The lowercase "en" matches the single upper-case table name ENTITY_DATA.
    query = "select load_15 from en";
    cursor = query.length();
    completions = completer.getCompletions(query, cursor, 10);
    assertEquals (1, completions.size());
    assertEquals("ENTITY_DATA", completions.get(0).getLabel());
  }

  @Test
  public void testDifferentPredicatesForImpalaQueriesTable() {
    // The chosen table changes the attribute list: after FROM impala_queries the 10-entry list
    // starts with "admission_result".
    String query = "select load_15 from impala_queries where ";
    int cursor = query.length();
    completions = completer.getCompletions(query, cursor, 10);
    assertEquals(10, completions.size());
    assertEquals("admission_result", completions.get(0).getLabel());
  }

  @Test
  public void testTsqueryOperators() {
    // After an attribute name and a space, exactly two operators are offered, "=" before "RLIKE".
    String query = "select load_15 where category ";
    completions = completer.getCompletions(query, query.length(), 10);
    assertEquals(2, completions.size());
    assertEquals("=", completions.get(0).getLabel());
    assertEquals("RLIKE", completions.get(1).getLabel());
  }

  @Test
  public void testDontShowAllTsEntities() {
    // The value list after "category = " fills the whole limit of 10.
    String query = "select load_15 where category = ";
    completions = completer.getCompletions(query, query.length(), 10);
    assertEquals(10, completions.size());

    for (TypeaheadCompletion completion : completions) {
      assertNotSame("ACTIVITY", completion.getLabel());
      assertNotSame("ATTEMPT", completion.getLabel());
    }
  }

  @Test
  /**
   * Test that make sure all the RoleState names will be get back
   * from the TsqueryAutoCompleter.
   */
  public void testRoleState() {
    String query = "select load_42 where roleState = ";
    // The limit equals the number of RoleState constants, and the result matches that count, so
    // every state is offered.
    completions = completer.getCompletions(query, query.length(), RoleState.values().length);
    assertEquals(RoleState.values().length, completions.size());

    for (TypeaheadCompletion completion : completions) {
      // Each label must parse back through RoleState.fromString, so labels use the names that
      // method accepts.
      assertNotNull(RoleState.fromString(completion.getLabel()));
    }
  }

  @Test
  public void testRoleType() {
    // The prefix "fail" narrows role types to the single FAILOVERCONTROLLER; the larger limit only
    // caps the list.
    String query = "select load_42 where roleType = fail";
    completions = completer.getCompletions(query, query.length(), RoleState.values().length);
    assertEquals(1, completions.size());
    assertEquals("FAILOVERCONTROLLER", Iterables.getOnlyElement(completions).getLabel());
  }

  @Test
  public void testCategoryCompletions() {
    // Category doesn't complete
    String query = "select load_42 where category = impalaNotDaemonPool";
    // A category value that matches nothing gives an empty list.
    completions = completer.getCompletions(query, query.length(), 10);
    assertEquals(0, completions.size());

    // A short prefix on category values, "serv", gives three suggestions.
    query = "select load_42 where category = serv";
    completions = completer.getCompletions(query, query.length(), 10);
    assertEquals(3, completions.size());
  }

  @Test
  /**
   * Test that make sure  all the ServiceState names will be get back
   * from the TsqueryAutoCompleter.
   */
  public void testServiceState() {
    // As with roles, the limit is the ServiceState count, every state comes back, and each label
    // must parse through ServiceState.fromString.
    String query = "select load_42 where serviceState = ";
    completions =
        completer.getCompletions(query, query.length(), ServiceState.values().length);
    assertEquals(ServiceState.values().length, completions.size());

    for (TypeaheadCompletion completion : completions) {
      assertNotNull(ServiceState.fromString(completion.getLabel()));
    }
  }

  @Test
  public void testSingleQuote() {
    // An open single quote after the operator yields no completions.
    String query = "select load_42 where serviceState = '";
    // The limit is as large as the full service-state list, so the empty result comes from the
    // quote, not from the cap.
    completions =
        completer.getCompletions(query, query.length(), ServiceState.values().length);
    assertEquals(0, completions.size());
  }

  @Test
  public void testClusterIdHidden() {
    // The match works on substrings without regard to case: "hbaseReplicationPeerClusterKey" is
    // returned although it only contains "Clus".
    String query = "select load_42 where clus";
    completions =
        completer.getCompletions(query, query.length(), ServiceState.values().length);
    assertEquals(3, completions.size());
    // Exactly these three come back in this order, so no other attribute whose name contains
    // "clus" is offered.
    assertEquals("clusterDisplayName", completions.get(0).getLabel());
    assertEquals("clusterName", completions.get(1).getLabel());
    assertEquals("hbaseReplicationPeerClusterKey", completions.get(2).getLabel());
  }
}
