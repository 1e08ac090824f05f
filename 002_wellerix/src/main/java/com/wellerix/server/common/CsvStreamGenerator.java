package com.wellerix.server.common;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Generates a CSV Table. Allows for writing the contents of each line into the stream
 * without storing the whole table in memory.
 *
 */
public class CsvStreamGenerator {
  private CsvRow currentRow = new CsvRow();

  /**
   * Writes the current row even when empty, producing a blank line, then starts a fresh row.
   */
  public CsvStreamGenerator writeLine(BufferedWriter wr) throws IOException {
    wr.write(currentRow().toString());
    wr.newLine();
    currentRow = new CsvRow();
    return this;
  }

  public CsvRow currentRow() {
    return currentRow;
  }
}
