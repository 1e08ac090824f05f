/*
 * Tests CsvStreamGenerator, which builds the current row in memory and emits it through writeLine
 * to a caller-supplied writer.
 */
package com.wellerix.server.web.common;

import com.wellerix.server.common.CsvStreamGenerator;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test the CsvStreamGenerator class.
 */
public class CsvStreamGeneratorTest {

  @Test
  public void testCurrentRow() {
    CsvStreamGenerator csv = new CsvStreamGenerator();

    csv.currentRow().addCell("12").addCell("foo");
    Assert.assertEquals("12", csv.currentRow().getRowData().get(0));
    Assert.assertEquals("foo", csv.currentRow().getRowData().get(1));
  }

  @Test
  public void testWriteLine() throws IOException {
    CsvStreamGenerator csv = new CsvStreamGenerator();
    csv.currentRow()
    .addCell(123).addCell("foo");
    StringWriter sw = new StringWriter();
    BufferedWriter bw = new BufferedWriter(sw);
    // The row text plus "\n" goes into the BufferedWriter, which needs the flush below before the
    // StringWriter sees it.
    csv.writeLine(bw);
    bw.flush();
    Assert.assertEquals("123,foo\n", sw.toString());
  }
}
