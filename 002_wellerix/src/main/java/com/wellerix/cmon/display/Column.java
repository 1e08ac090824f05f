package com.wellerix.cmon.display;

import com.wellerix.cmon.NozzleIPCWrapper;

/**
 * Abstract base class representing columns in a filterable list.
 */
public abstract class Column {

  /**
   * Returned for missing values, so blank cells render empty.
   */
  static final String NO_VALUE = "";

  private final String columnName;

  public enum Alignment {
    LEFT,
    CENTER,
    RIGHT;
  }

  private Alignment textAlignment = Alignment.LEFT;

  public Column(String columnName) {
    this.columnName = columnName;
  }

  public String getColumnName() {
    return columnName;
  }

  /** Display name of this column */
  public abstract String getDisplayName();

  /**
   * String to include in the class attribute of all element in this column.
   */
  public final String getTextAlignment() {
    // Maps the alignment to a CSS class name; LEFT and any unmatched value fall through to
    // "alignLeft".
    switch (textAlignment) {
    case RIGHT:
      return "alignRight";
    case CENTER:
      return "alignCenter";
    default:
      return "alignLeft";
    }
  }


  public final void setTextAlignment(Alignment alignment) {
    textAlignment = alignment;
  }

  /** Get displayable value for this column for the specified display context. */
  public abstract String getDisplayValue(NozzleIPCWrapper.DisplayContext report);
}
