/*
 * Tests how CsvRow quotes cells: commas, embedded quotes, leading or trailing spaces and newlines
 * force a cell into double quotes, while plain text and inner spaces do not. empty() and
 * getRowData() are checked before and after cells are added.
 */
package com.wellerix.server.web.common;

import com.wellerix.server.common.CsvRow;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test the CsvRow class.
 */
public class CsvRowTest {

  @Test
  public void testEmpty() {
    CsvRow row = new CsvRow();
    Assert.assertTrue(row.empty());

    row.addCell(123);
    Assert.assertFalse(row.empty());
  }

  @Test
  public void testGetRowData() {
    CsvRow row = new CsvRow();

    row.addCell(123).addCell("foo");
    Assert.assertArrayEquals(new Object[]{123, "foo"}, row.getRowData().toArray());
  }

  @Test
  public void testSimpleRow() {
    CsvRow row = new CsvRow();

    row.addCell(123).addCell("foo");
    Assert.assertEquals("123,foo", row.toString());

    row = new CsvRow();
    row.addCell(456).addCell("bar");
    Assert.assertEquals("456,bar", row.toString());
  }

  @Test
  public void testComplexRow() {
    // "12," is quoted because of its comma, while "f o", which has only an inner space, is left
    // bare.
    CsvRow row = new CsvRow().addCell("12,").addCell("f o");
    Assert.assertEquals("\"12,\",f o", row.toString());

    row = new CsvRow().addCell("\"ABC\"").addCell("");
    // Inner quotes are doubled and the cell is wrapped; an empty cell renders as nothing after the
    // comma.
    Assert.assertEquals("\"\"\"ABC\"\"\",", row.toString());
  }

  @Test
  public void testLeadingTrailingSpaces() {
    CsvRow row = new CsvRow().addCell("12 ").addCell(" foo");
    // A leading or trailing space alone is enough to force quotes.
    Assert.assertEquals("\"12 \",\" foo\"", row.toString());
  }

  @Test
  public void testCSVWithNewline() {
    CsvRow row = new CsvRow().addCell("12\n34").addCell("5678\n");
    Assert.assertEquals("\"12\n34\",\"5678\n\"", row.toString());
  }
}
