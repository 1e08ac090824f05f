package com.wellerix.server.common;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Generates a CSV Table.
 *
 */
public class CsvInMemoryGenerator {
  /**
   * Always holds at least one row; the last entry is always currentRow.
   */
  private final List<CsvRow> data = Lists.newArrayList();
  private CsvRow currentRow;

  /**
   * Starts with an empty row so callers can add cells without first calling addNewLine.
   */
  public CsvInMemoryGenerator() {
    addNewLine();
  }

  /**
   * Add a new line to the table.
   * **Note does not always need to be called
   * The first line in table is always empty and will contain the first row of data**
   *
   * @return this
   */
  public CsvInMemoryGenerator addNewLine() {
    currentRow = new CsvRow();
    data.add(currentRow);
    return this;
  }

  /**
   * Get the current row inserting data into the table.
   *
   * @return the current row
   */
  public CsvRow currentRow() {
    return currentRow;
  }

  /**
   * Get an list of all the rows in the CSV table.
   *
   * @return a list of rows
   */
  public List<List<Object>> getData() {
    List<List<Object>> rawData = Lists.newArrayList();
    // Returns the rows' own lists, so changes to them alter this table.
    for (CsvRow row : data) {
      rawData.add(row.getRowData());
    }
    return rawData;
  }


  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // avoid an empty last line
    for (CsvRow row : data) {
      // Only the trailing current row is skipped when empty; empty rows earlier produce blank
      // lines.
      if (row == currentRow && currentRow.empty()) {
        continue; // skip empty current row
      }
      sb.append(row.toString());
      sb.append("\n");
    }
    return sb.toString();
  }
}
