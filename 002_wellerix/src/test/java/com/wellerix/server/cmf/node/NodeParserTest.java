/*
 * Checks that NodeParser turns a free-form string of host names into a set of distinct names.
 * Names may be split by commas, semicolons, whitespace or newlines, and each bracketed numeric
 * range expands into one name per number. Malformed input and expansions over a size cap raise
 * NodeParserException, and the int constructor argument sets that cap. Each test uses a fresh
 * parser, calls parse, then reads getResults.
 */
package com.wellerix.server.cmf.node;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test the node parser
 */

public class NodeParserTest {

  /**
   * Every input passed here names host1, host2 and host3, so exactly three results are expected
   * whatever the delimiters; only the count is checked, not the names.
   */
  private void runSeparatorTest(String input)
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    p.parse(input);
    Set<String> results = p.getResults();
    Assert.assertEquals(3, results.size());
  }

  @Test
  public void testCommaSeparation()
    throws NodeParser.NodeParserException {

    runSeparatorTest("host1,host2,host3");
  }

  @Test
  public void testNewlineSeparation()
    throws NodeParser.NodeParserException {

    runSeparatorTest("host1\nhost2\nhost3");
  }

  @Test
  public void testWhitespaceSeparation()
    throws NodeParser.NodeParserException {

    runSeparatorTest("host1 host2 host3");
  }

  @Test
  public void testTokenizing()
    throws NodeParser.NodeParserException {

    // Runs of mixed separators, including leading ones, still yield three names, so empty tokens
    // between separators are dropped.
    runSeparatorTest(" ;  ,  ;; ,, \n,, , host1  ,\t\t,   , host2 \t host3");
  }

  @Test
  public void testDuplicates()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    // The results are a Set, so a repeated name counts once.
    p.parse("host host");
    Set<String> results = p.getResults();
    Assert.assertEquals(1, results.size());
  }

  @Test(expected = NodeParser.NodeParserException.class)
  public void testBadChars()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    p.parse("%host%");
  }

  @Test(expected = NodeParser.NodeParserException.class)
  public void testRangeEndTooLarge()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    // A range whose start (30) is greater than its end (01) is rejected.
    p.parse("trek[30-01].sf.corp.example");
  }

  @Test(expected = NodeParser.NodeParserException.class)
  public void testRangeWrongNumDigits()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    // The start has three digits and the end two; a start wider than its end is rejected, while
    // [01-200] in the zero-padding test is accepted.
    p.parse("trek[001-30].sf.corp.example");
  }

  @Test(expected = NodeParser.NodeParserException.class)
  public void testRangeNoOpenBracket()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    p.parse("trek01-30].sf.corp.example");
  }

  @Test(expected = NodeParser.NodeParserException.class)
  public void testRangeNoCloseBracket()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    p.parse("trek[01-30.sf.corp.example");
  }

  /*
   * This is a good one for NFA -> DFA, since it might get tripped up on
   * finding the range start.
   */
  @Test(expected = NodeParser.NodeParserException.class)
  public void testRangeNestedBrackets()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    // A bracket opened inside an open range must fail rather than start a second range.
    p.parse("trek[01-30[5-9]].sf.corp.example");
  }

  @Test(expected = NodeParser.NodeParserException.class)
  public void testRangeNoHyphen()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    // Without a hyphen the bracket contents are not a range and are rejected.
    p.parse("trek[0130].sf.corp.example");
  }

  @Test(expected = NodeParser.NodeParserException.class)
  public void testRangeLimitExceeded()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    // exceeds the default limit
    p.parse("trek[0001-20000].sf.corp.example");
  }

  @Test(expected = NodeParser.NodeParserException.class)
  public void testRangeCountOverflow()
    throws NodeParser.NodeParserException {

    // Ten times 10^18 is 10^19, above Long.MAX_VALUE of about 9.22 * 10^18, so this total must be
    // rejected rather than wrap to a small or negative count.
    NodeParser p = new NodeParser();
    // Ten names times 10^18 numbers is more than a long holds.
    p.parse("trek[0-9]x[0-999999999999999999]");
  }

  @Test(expected = NodeParser.NodeParserException.class)
  public void testDoubleRangeLimitExceeded()
    throws NodeParser.NodeParserException {

    // Ranges in one name combine as a product, so the cap applies to the total name count, not to
    // each range alone.
    NodeParser p = new NodeParser();
    // 10000*2 exceeds the default limit
    p.parse("trek[0001-10000][1-2].sf.corp.example");
  }

  /**
   * Asserts that every number from first to last, formatted with format (for example %02d turns 7
   * into 07), is present, and that the size equals the count, which rules out extra names.
   */
  private void checkGoodResults(NodeParser p, int first, int last, String format) {

    Set<String> results = p.getResults();
    for (int i = first; i <= last; i++) {
      String entry = String.format(format, i);
      Assert.assertTrue(results.contains(entry));
    }
    Assert.assertEquals(last - first + 1, results.size()); // no extras
  }

  @Test
  public void testGoodChars()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    // Hyphens and dots are accepted name characters.
    p.parse("hyphen-test.domain.tld");
    // No exception == success
  }

  @Test
  public void testGoodRange()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    p.parse("trek[01-30].sf.corp.example");
    checkGoodResults(p, 1, 30, "trek%02d.sf.corp.example");
  }

  @Test
  public void testGoodRangeOne()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    // A range whose start equals its end yields exactly one name, trek00.
    p.parse("trek[00-00].sf.corp.example");
    checkGoodResults(p, 0, 0, "trek%02d.sf.corp.example");
  }

  @Test
  public void testGoodRangeAddr()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    // A start with no leading zero gives unpadded numbers, and a range may sit in any dotted
    // position.
    p.parse("192.168.1.[1-150]");
    checkGoodResults(p, 1, 150, "192.168.1.%d");
    // second instance
    p = new NodeParser();
    p.parse("192.168.[50-100].3");
    checkGoodResults(p, 50, 100, "192.168.%d.3");
  }

  @Test
  public void testGoodRangeCustomLimit()
    throws NodeParser.NodeParserException {

    // 00000 to 10000 is 10001 names, exactly the cap passed in, so reaching the cap is allowed.
    NodeParser p = new NodeParser(10001);
    p.parse("trek[00000-10000].sf.corp.example");
    checkGoodResults(p, 0, 10000, "trek%05d.sf.corp.example");
  }

  @Test
  public void testGoodRangeNoPrefix()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    p.parse("[01-50].sf.corp.example");
    checkGoodResults(p, 1, 50, "%02d.sf.corp.example");
  }

  @Test
  public void testGoodRangeNoSuffix()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    p.parse("trek[01-50]");
    checkGoodResults(p, 1, 50, "trek%02d");
  }

  @Test
  public void testGoodRangeZeroPadding()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    // 5 zero padded
    p.parse("[00100-01000]");
    // Padding follows the start's width: 00100 has five digits, so 1000 becomes 01000.
    checkGoodResults(p, 100, 1000, "%05d");
    // 2 zero padded
    p = new NodeParser();
    // The end has more digits than the start; 200 exceeds the two-digit width and is printed in
    // full.
    p.parse("[01-200]");
    checkGoodResults(p, 1, 200, "%02d");
    // 4 zero padded
    p = new NodeParser(1901);
    // 100 to 2000 is 1901 names, exactly the custom cap.
    p.parse("[0100-2000]");
    checkGoodResults(p, 100, 2000, "%04d");
  }

  @Test
  public void testGoodDoubleRange()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    // Two ranges expand to the cross product: 31 times 6 gives 186 names.
    p.parse("trek[00-30]-[0-5].sf.corp.example");
    Set<String> results = p.getResults();
    for (int i = 0; i <= 30; i++) {
      for (int j = 0; j <= 5; j++) {
        String entry = String.format("trek%02d-%d.sf.corp.example", i, j);
        Assert.assertTrue(results.contains(entry));
      }
    }
    Assert.assertEquals(31 * 6, results.size());
  }

  @Test
  public void testGoodTripleRange()
    throws NodeParser.NodeParserException {

    NodeParser p = new NodeParser();
    // Three ranges give 8 * 6 * 5 = 240 names; the range 6-10 shows an end wider than its start is
    // fine.
    p.parse("a[1-8]-b[0-5]-c[6-10].sf.corp.example");
    Set<String> results = p.getResults();
    for (int i = 1; i <= 8; i++) {
      for (int j = 0; j <= 5; j++) {
        for (int k = 6; k <= 10; k++) {
          String entry = String.format("a%d-b%d-c%d.sf.corp.example", i, j, k);
          Assert.assertTrue(results.contains(entry));
        }
      }
    }
    Assert.assertEquals(8 * 6 * 5, results.size());
  }
}
