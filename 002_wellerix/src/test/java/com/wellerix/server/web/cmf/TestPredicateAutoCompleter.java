/*
 * Tests the filter-predicate completer over eight fixed filter definitions, covering filter names,
 * comparison operators, AND after a closed clause, value suggestions and quoted text. Each test
 * passes the query, the cursor offset into it and a result limit to getCompletions. It then checks
 * the count and, for one chosen label, the whole rewritten query and the new cursor. The expected
 * cursors show that a completion replaces the partial token before the cursor and that the cursor
 * then sits just after the inserted text. The completer is built once before any test and reused
 * by all of them.
 */
package com.wellerix.server.web.cmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Test basic autocompletion functionality.
 */
public class TestPredicateAutoCompleter {
  /**
   * Assigned once in beforeClass and reused by every test in the class.
   */
  private static AutoCompleter autoCompleter;

  /**
   * There are eight filters covering the NUMBER, STRING, BYTES, MILLISECONDS, BOOLEAN and
   * BYTES_PER_SECOND types, three of them STRING. Only queryType lists valid values (four of
   * them), which the value-completion tests count on; every other filter has an empty list.
   */
  private static final ImmutableList<AvroFilterMetadata> filters =
      ImmutableList.of(AvroFilterMetadata.newBuilder()
                           .setName("rowsProduced")
                           .setDescription("")
                           .setDisplayName("")
                           .setFilterType(AvroFilterType.NUMBER)
                           .setValidValues(Lists.<String>newArrayList())
                           .setSupportsHistograms(true)
                           .build(),
                       AvroFilterMetadata.newBuilder()
                           .setName("queryType")
                           .setDescription("")
                           .setDisplayName("")
                           .setFilterType(AvroFilterType.STRING)
                           .setValidValues(ImmutableList.of("QUERY", "DML", "DDL", "UNKNOWN"))
                           .setSupportsHistograms(true)
                           .build(),
                       AvroFilterMetadata.newBuilder()
                           .setName("queryState")
                           .setDescription("")
                           .setDisplayName("")
                           .setFilterType(AvroFilterType.STRING)
                           .setValidValues(Lists.<String>newArrayList())
                           .setSupportsHistograms(true)
                           .build(),
                       AvroFilterMetadata.newBuilder()
                           .setName("user")
                           .setDescription("")
                           .setDisplayName("")
                           .setFilterType(AvroFilterType.STRING)
                           .setValidValues(Lists.<String>newArrayList())
                           .setSupportsHistograms(true)
                           .build(),
                       AvroFilterMetadata.newBuilder()
                           .setName("bytes")
                           .setDescription("")
                           .setDisplayName("")
                           .setFilterType(AvroFilterType.BYTES)
                           .setValidValues(Lists.<String>newArrayList())
                           .setSupportsHistograms(true)
                           .build(),
                       AvroFilterMetadata.newBuilder()
                           .setName("milliseconds")
                           .setDescription("")
                           .setDisplayName("")
                           .setFilterType(AvroFilterType.MILLISECONDS)
                           .setValidValues(Lists.<String>newArrayList())
                           .setSupportsHistograms(true)
                           .build(),
                       AvroFilterMetadata.newBuilder()
                           .setName("executing")
                           .setDescription("")
                           .setDisplayName("")
                           .setFilterType(AvroFilterType.BOOLEAN)
                           .setValidValues(Lists.<String>newArrayList())
                           .setSupportsHistograms(true)
                           .build(),
                       AvroFilterMetadata.newBuilder()
                           .setName("bytesPerSecond")
                           .setDescription("")
                           .setDisplayName("")
                           .setFilterType(AvroFilterType.BYTES_PER_SECOND)
                           .setValidValues(Lists.<String>newArrayList())
                           .setSupportsHistograms(true)
                           .build()
                      );

  @BeforeClass
  public static void beforeClass() {
    autoCompleter = new FilterPredicateAutoCompleter(filters);
  }

  @Test
  public void testFilterPredicateAutoCompleter() {
    // An empty query with cursor 0 asks for filter names; eight filters exist, but the limit of
    // five caps the result.
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions("", 0, 5);
    assertEquals(5, completions.size());
    boolean hasQueryType = false;
    for (TypeaheadCompletion completion : completions) {
      if (completion.getLabel().equals("bytesPerSecond")) {
        hasQueryType = true;
        assertEquals("bytesPerSecond", completion.getValue().getTsquery());
        // Cursor 14 is the length of bytesPerSecond, so it lands right after the inserted name.
        assertEquals(14, completion.getValue().getCursor());
      }
    }
    assertTrue(hasQueryType);
  }

  // Capitalizing part of the word being completed should still complete and match.
  @Test
  public void testCapitalization() {
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions("EXE", 3, 5);
    assertEquals(1, completions.size());
    TypeaheadCompletion completion = completions.get(0);
    assertEquals("executing", completion.getValue().getTsquery());
    // The typed EXE is replaced rather than kept, giving lower-case executing with cursor 9, its
    // length.
    assertEquals(9, completion.getValue().getCursor());
  }

  @Test
  public void testFilterPartialFilter() {
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions("que", 3, 5);
    // Among the eight names only queryType and queryState contain que, so two results come back
    // under a limit of five.
    assertEquals(2, completions.size());
    boolean hasQueryType = false;
    for (TypeaheadCompletion completion : completions) {
      if (completion.getLabel().equals("queryType")) {
        hasQueryType = true;
        assertEquals("queryType", completion.getValue().getTsquery());
        // 9 is the length of queryType, which is the whole query after completion.
        assertEquals(9, completion.getValue().getCursor());
      }
    }
    assertTrue(hasQueryType);
  }

  @Test
  public void testAfterAnd() {
    // The query is 18 characters long, so the cursor sits after the space that follows AND, where
    // a new filter name is expected.
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions("queryType = 5 AND ", 18, 5);
    assertEquals(5, completions.size());
    boolean hasQueryType = false;
    for (TypeaheadCompletion completion : completions) {
      if (completion.getLabel().equals("bytesPerSecond")) {
        hasQueryType = true;
        assertEquals("queryType = 5 AND bytesPerSecond", completion.getValue().getTsquery());
        // The 18 characters kept plus the 14 of bytesPerSecond give cursor 32.
        assertEquals(32, completion.getValue().getCursor());
      }
    }
    assertTrue(hasQueryType);
  }

  @Test
  public void testAfterAndPartial() {
    // Cursor 19 is just after the single q, so the same two q names as in testFilterPartialFilter
    // are offered.
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions("queryType = 5 AND q", 19, 5);
    assertEquals(2, completions.size());
    boolean hasQueryType = false;
    for (TypeaheadCompletion completion : completions) {
      if (completion.getLabel().equals("queryType")) {
        hasQueryType = true;
        assertEquals("queryType = 5 AND queryType", completion.getValue().getTsquery());
        // Only the q is replaced: 18 kept characters plus the 9 of queryType give 27.
        assertEquals(27, completion.getValue().getCursor());
      }
    }
    assertTrue(hasQueryType);
  }

  // Completions are not limited to those starting with the typed text; the prefix
  // match is listed first.
  @Test
  public void testNotMatchFirstCharacter() {
    // Of the eight names only user begins with u, yet five results are expected, with user ranked
    // first.
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions("u", 1, 5);
    assertEquals(5, completions.size());
    assertEquals("user", completions.get(0).getLabel());
  }

  @Test
  public void testAfterOpenParen() {
    // Cursor 19 follows the open parenthesis, and the opened group is completed like the start of
    // a query.
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions("queryType = 5 AND (", 19, 5);
    assertEquals(5, completions.size());
    boolean hasQueryType = false;
    for (TypeaheadCompletion completion : completions) {
      if (completion.getLabel().equals("bytesPerSecond")) {
        hasQueryType = true;
        assertEquals("queryType = 5 AND (bytesPerSecond", completion.getValue().getTsquery());
        // The parenthesis stays in place: 19 characters plus 14 for bytesPerSecond give 33.
        assertEquals(33, completion.getValue().getCursor());
      }
    }
    assertTrue(hasQueryType);
  }

  @Test
  public void testAfterOpenParenWithPrefix() {
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions("queryType = 5 AND (q", 20, 5);
    assertEquals(2, completions.size());
    boolean hasQueryType = false;
    for (TypeaheadCompletion completion : completions) {
      if (completion.getLabel().equals("queryType")) {
        hasQueryType = true;
        assertEquals("queryType = 5 AND (queryType", completion.getValue().getTsquery());
        // The 19 kept characters, including the parenthesis, plus 9 for queryType give 28.
        assertEquals(28, completion.getValue().getCursor());
      }
    }
    assertTrue(hasQueryType);
  }

  @Test
  public void testAfterClosedParen() {
    // After a closed group and a space, two completions are offered, and AND must be one of them.
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions("(queryType = 5) ", 16, 5);
    assertEquals(2, completions.size());
    boolean hasAndQuery = false;
    for (TypeaheadCompletion completion : completions) {
      if (completion.getLabel().equals("AND")) {
        hasAndQuery = true;
        assertEquals("(queryType = 5) AND", completion.getValue().getTsquery());
        // AND is appended with no extra space: 16 characters plus 3 give 19.
        assertEquals(19, completion.getValue().getCursor());
      }
    }
    assertTrue(hasAndQuery);
  }

  @Test
  public void testPartialAnd() {
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions("(queryType = 5) AN", 18, 5);
    // Typing AN leaves only AND, and the two letters are replaced, so the cursor ends at 16 + 3 =
    // 19.
    assertEquals(1, completions.size());

    boolean hasAndQuery = false;
    for (TypeaheadCompletion completion : completions) {
      if (completion.getLabel().equals("AND")) {
        hasAndQuery = true;
        assertEquals("(queryType = 5) AND", completion.getValue().getTsquery());
        assertEquals(19, completion.getValue().getCursor());
      }
    }
    assertTrue(hasAndQuery);
  }

  // No completions are offered while the cursor is still before the trailing space.
  @Test
  public void testNoCompletionsUntilSpace() {
    // This is the same text as in testAfterClosedParen, and only the cursor differs, 15 instead of
    // 16.
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions("(queryType = 5) ", 15, 5);
    assertEquals(0, completions.size());
  }

  @Test
  public void testComparators() {
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions("queryType ", 10, 5);
    // A STRING filter followed by a space gets three operators under a limit of five, and = must
    // be among them.
    assertEquals(3, completions.size());

    boolean hasAndQuery = false;
    for (TypeaheadCompletion completion : completions) {
      if (completion.getLabel().equals("=")) {
        hasAndQuery = true;
        assertEquals("queryType =", completion.getValue().getTsquery());
        assertEquals(11, completion.getValue().getCursor());
      }
    }
    assertTrue(hasAndQuery);

    completions = autoCompleter.getCompletions("rowsProduced ", 13, 10);
    // The NUMBER filter gets six operators under a limit of ten, so six is the whole list, not a
    // cap.
    assertEquals(6, completions.size());

    hasAndQuery = false;
    for (TypeaheadCompletion completion : completions) {
      if (completion.getLabel().equals("=")) {
        hasAndQuery = true;
        assertEquals("rowsProduced =", completion.getValue().getTsquery());
        // rowsProduced has 12 characters; a space and = bring the cursor to 14.
        assertEquals(14, completion.getValue().getCursor());
      }
    }
    assertTrue(hasAndQuery);

    completions = autoCompleter.getCompletions("executing ", 10, 10);
    // The BOOLEAN filter gets only two operators even with room for ten.
    assertEquals(2, completions.size());
  }

  @Test
  public void testCompleteRLike() {
    String query = "queryType rLi";
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions(query, query.length(), 5);
    assertEquals(1, completions.size());
    // The mixed-case partial rLi is replaced by the upper-case operator RLIKE, the only match.
    assertEquals("queryType RLIKE", completions.get(0).getValue().getTsquery());
  }

  @Test
  public void testValueCompletions() {
    List<TypeaheadCompletion> completions  = autoCompleter.getCompletions("queryType = ", 12, 5);
    // All four valid values of queryType are offered, under the limit of five.
    assertEquals(4, completions.size());

    boolean hasDDL = false;
    for (TypeaheadCompletion completion : completions) {
      if (completion.getLabel().equals("DDL")) {
        hasDDL = true;
        assertEquals("queryType = DDL", completion.getValue().getTsquery());
      }
    }
    assertTrue(hasDDL);

    // Cursor 35 is the end of the query. The lower-case and still starts a new clause, whose
    // filter again gets its four values.
    completions = autoCompleter.getCompletions("rowsProduced > 100 and queryType = ", 35, 5);
    assertEquals(4, completions.size());
  }

  @Test
  public void testNoValueCompletion() {
    String query = "queryType = 5";
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions(query, query.length(), 5);
    // Typing 5, which is not among the values of queryType, leaves nothing to offer.
    assertEquals(0, completions.size());

    query = "rowsProduced = ";
    // rowsProduced is a NUMBER filter with an empty list of valid values, so = followed by a space
    // gives no suggestions.
    completions = autoCompleter.getCompletions(query, query.length(), 5);
    assertEquals(0, completions.size());
  }

  // No value completions for regex.
  @Test
  public void testNoValueCompletionsForLike() {
    String query = "queryType RLIKE ";
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions(query, query.length(), 5);
    // By contrast, the same filter after = gets its four values in testValueCompletions.
    assertEquals(0, completions.size());
  }

  @Test
  public void testValueCompletionsForBytes() {
    String query = "bytes > ";
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions(query, query.length(), 10);
    // Byte-typed filters get sample values with unit suffixes even though their valid-value list
    // is empty; with a limit of ten all six appear, 1B first.
    assertEquals(6, completions.size());
    assertEquals("1B", completions.get(0).getLabel());
  }

  @Test
  public void testValueCompletionsForTime() {
    String query = "milliseconds > ";
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions(query, query.length(), 10);
    // The MILLISECONDS filter gets five duration samples, starting with 1d.
    assertEquals(5, completions.size());
    assertEquals("1d", completions.get(0).getLabel());
  }

  @Test
  public void testValueCompletionsForBytesPerSecond() {
    String query = "bytesPerSecond > ";
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions(query, query.length(), 10);
    // The BYTES_PER_SECOND filter gets six rate samples, starting with 1Bps.
    assertEquals(6, completions.size());
    assertEquals("1Bps", completions.get(0).getLabel());
  }

  @Test
  public void testInQuotes() {
    // Cursor 14 is just after the 5, inside an unclosed quote, so nothing is offered.
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions("queryType = \"5", 14, 5);
    assertEquals(0, completions.size());

    // The text is queryType = "5 \" " followed by a space, 20 characters in all. The
    // backslash-escaped quote does not close the string but the next quote does, and cursor 20
    // after the final space gets two completions, the count testAfterClosedParen also gets.
    completions = autoCompleter.getCompletions("queryType = \"5 \\\" \" ", 20, 5);
    assertEquals(2, completions.size());
  }

  @Test
  public void testParsingNoSpaces() {
    String query = "queryType= ";
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions(query, query.length(), 5);
    // An = written directly after the name is still read as the operator, and the four values
    // follow.
    assertEquals(4, completions.size());
  }

  @Test
  public void testCursorNotAtEndInQuotes() {
    String query = "queryType RLIKE \".*\"";
    // Cursor 17 is right after the opening quote of ".*", inside the regex, so nothing is offered
    // even though the query goes on past it.
    List<TypeaheadCompletion> completions = autoCompleter.getCompletions(query, 17, 5);
    assertEquals(0, completions.size());
  }
}
