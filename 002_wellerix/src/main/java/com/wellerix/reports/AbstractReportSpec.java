package com.wellerix.reports;

import com.google.common.base.Preconditions;

/**
 * Base class containing some of the common parts of ReportSpec.
 */
public abstract class AbstractReportSpec implements ReportSpec {

  private ReportCategory category;
  private boolean exportable;

  /** A report that cannot be exported. */
  public AbstractReportSpec(ReportCategory category) {
    this(category, false);
  }

  /**
   * Category is required because getCategory returns it unchecked; exportable carries no
   * constraint.
   */
  public AbstractReportSpec(ReportCategory category, boolean exportable) {
    // Fails fast here so a null category never reaches getCategory callers.
    Preconditions.checkNotNull(category);

    this.category = category;
    this.exportable = exportable;
  }

  @Override
  public final ReportCategory getCategory() {
    return category;
  }

  @Override
  public final boolean isExportable() {
    return exportable;
  }
}
