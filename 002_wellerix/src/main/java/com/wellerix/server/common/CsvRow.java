package com.wellerix.server.common;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A row (which correspond to a line) in the CSV output
 *
 */
public class CsvRow {
  private static final String FIELD_SEP = ",";
  private static final String LINE_SEP = "\n";

  private List<Object> rowData = Lists.newArrayList();

  /**
   * @param value adds the value as a cell to the current row
   */
  public CsvRow addCell(String value) {
    // Throws NullPointerException on a null value. Example: a"b becomes "a""b" and " x" becomes "
    // x" in quotes; plain text is stored unchanged.
    if (value.indexOf(FIELD_SEP) != -1 || value.indexOf("\"") != -1 ||
        value.indexOf(LINE_SEP) != -1 || value.startsWith(" ") || value.endsWith(" ")
        ) {
      // The field has a field separator, line separator, a quote or leading/trailing
      // spaces; quote it and double the embedded quotes, as in RFC 4180
      value = "\"" + value.replaceAll("\"", "\"\"") + "\"";
    }
    rowData.add(value);
    return this;
  }

  /**
   * @param value adds the value as a cell to the current row
   */
  public CsvRow addCell(boolean value) {
    // Non-string cells are never quoted; they are rendered with their own toString when the row is
    // joined.
    rowData.add(value);
    return this;
  }

  /**
   * @param value adds the value as a cell to the current row
   */
  public CsvRow addCell(int value) {
    rowData.add(value);
    return this;
  }

  /**
   * @param value adds the value as a cell to the current row
   */
  public CsvRow addCell(float value) {
    rowData.add(value);
    return this;
  }

  /**
   * @param value adds the value as a cell to the current row
   */
  public CsvRow addCell(double value) {
    rowData.add(value);
    return this;
  }

  /**
   * @param value adds the value as a cell to the current row
   */
  public CsvRow addCell(long value) {
    rowData.add(value);
    return this;
  }

  /**
   * @return the raw rows data
   */
  public List<Object> getRowData() {
    // Returns the live list, not a copy.
    return rowData;
  }

  /**
   * @return True if no cells have been added to this row.
   */
  public boolean empty() {
    return rowData.size() == 0;
  }


  @Override
  public String toString() {
    // Cells are joined with commas and no trailing newline; the generators add line breaks.
    return StringUtils.join(getRowData(), FIELD_SEP);
  }
}
