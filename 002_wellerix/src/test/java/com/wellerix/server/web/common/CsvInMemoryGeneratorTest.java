/*
 * Tests CsvInMemoryGenerator, where cells are added through currentRow(). addNewLine() commits the
 * row and leaves an empty current row. getData() returns the committed rows, with their original
 * cell objects, in the order they were added. toString() renders every row as CSV with a "\n"
 * after each one.
 */
package com.wellerix.server.web.common;

import com.wellerix.server.common.CsvInMemoryGenerator;

import java.util.Iterator;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test the CsvInMemoryGenerator class.
 */
public class CsvInMemoryGeneratorTest {

  @Test
  public void testCurrentRow() {
    CsvInMemoryGenerator csv = new CsvInMemoryGenerator();

    // currentRow() is expected to return the same row across calls, so cells added here are read
    // back through a second call.
    csv.currentRow().addCell("12").addCell("foo");
    Assert.assertEquals("12", csv.currentRow().getRowData().get(0));
    Assert.assertEquals("foo", csv.currentRow().getRowData().get(1));
  }

  @Test
  public void testAddNewLine() {
    CsvInMemoryGenerator csv = new CsvInMemoryGenerator();

    csv
    .currentRow()
    .addCell(123)
    .addCell("foo");
    csv.addNewLine();
    Assert.assertTrue(csv.currentRow().empty());

  }

  @Test
  public void testGetData() {
    CsvInMemoryGenerator csv = new CsvInMemoryGenerator();

    csv
    .currentRow()
    .addCell(123)
    .addCell("foo");
    csv.addNewLine();

    csv
    .currentRow()
    .addCell(456)
    .addCell("bar");
    csv.addNewLine();

    // Cells keep their types, so 123 stays an Integer rather than becoming "123".
    Iterator<List<Object>> dataIterator = csv.getData().iterator();
    Assert.assertArrayEquals(new Object[]{123, "foo"}, dataIterator.next().toArray());
    Assert.assertArrayEquals(new Object[]{456, "bar"}, dataIterator.next().toArray());
  }

  @Test
  public void testCSVString() {
    CsvInMemoryGenerator csv = new CsvInMemoryGenerator();

    csv
    .currentRow()
    .addCell("12\n34")
    .addCell("5678\n");
    csv.addNewLine();

    // Each cell with an embedded newline is wrapped in quotes, and the row still ends with "\n".
    Assert.assertEquals("\"12\n34\",\"5678\n\"\n", csv.toString());
  }
}
