package com.wellerix.cmon.snitch;

/** A text of activity duration rules that can't be parsed, with where the fault is. */
public class ActivityDurationSyntaxException extends Exception {

  private static final long serialVersionUID = 1L;

  private final int lineNum;
  private final int colNum;
  private final String line;

  /**
   * @param lineNum the line of the fault, from 1
   * @param colNum the column of the fault, from 1
   * @param line the text of the line
   */
  public ActivityDurationSyntaxException(String message, int lineNum, int colNum, String line) {
    super(message);
    this.lineNum = lineNum;
    this.colNum = colNum;
    this.line = line;
  }

  public int getLineNum() {
    return lineNum;
  }

  public int getColNum() {
    return colNum;
  }

  /** The message followed by the line that holds the fault. */
  public String getFullString() {
    return getMessage() + ": " + line;
  }
}
