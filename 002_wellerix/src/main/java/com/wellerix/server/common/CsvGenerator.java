package com.wellerix.server.common;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Class to aid in simple CSV file generation.
 * Only string cells containing commas, quotes, newlines or leading/trailing
 * spaces are quoted.
 */
public class CsvGenerator {
  private final List<List<Object>> data = Lists.newArrayList();
  private List<Object> currentRow;
  
  public CsvGenerator() {
    // There is always a current row, so addCell can be called right after construction.
    addNewLine();
  }
  
  /**
   * Adds a new line to the CSV data. All future addCell calls will
   * write to that line until it is no longer the current line
   * 
   */
  public CsvGenerator addNewLine() {
    this.currentRow = Lists.newArrayList();
    data.add(this.currentRow);
    return this;
  }
  
  /**
   * Adds a cell to the current line
   * 
   * If the value does include commas, quotes, newlines or leading/trailing spaces,
   * it is properly escaped and quoted.
   * @param value The value to add
   */
  public CsvGenerator addCell(String value) {
    // A null value throws here; only strings are escaped, other cell types are added as is.
    if (value.indexOf(",") != -1 || value.indexOf("\"") != -1 || value.indexOf("\n") != -1
        || value.startsWith(" ") || value.endsWith(" ")) {
      // Embedded quotes are doubled, e.g. a"b becomes "a""b".
      value = '"' + value.replaceAll("\"", "\"\"") + '"';
    }
    currentRow.add(value);
    return this;
  }
  
  public CsvGenerator addCell(boolean value) {
    currentRow.add(value);
    return this;
  }

  public CsvGenerator addCell(int value) {
    currentRow.add(value);
    return this;
  }
  
  public CsvGenerator addCell(float value) {
    currentRow.add(value);
    return this;
  }
  public CsvGenerator addCell(double value) {
    currentRow.add(value);
    return this;
  }
  public CsvGenerator addCell(long value) {
    currentRow.add(value);
    return this;
  }
  
  /**
   * Gets the current CSV data as a list of rows of objects.
   * String cells with leading/trailing spaces or containing commas/quotes/newlines
   * are already escaped, and all other cells are kept as the added Objects.
   * @return the rows of cells
   */
  public List<List<Object>> getData() {
    // Returns the live internal list, so changes made by the caller show up in later toString
    // output.
    return data;
  }
  
  /**
   * Gets the generated CSV file.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (List<Object> item : data) {
      String separator = "";
      // Only the current row is skipped when empty; earlier empty rows still print as blank lines.
      if (item == currentRow && currentRow.size() == 0) {
        // Skip the current row while it is still empty
        continue;
      }
      for (Object field : item) {
        sb.append(separator);
        // Non-string cells print through their toString, e.g. a float 1.5 as 1.5.
        sb.append(field);
        separator = ",";
      }
      sb.append("\n");
    }
    return sb.toString();
  }
}
