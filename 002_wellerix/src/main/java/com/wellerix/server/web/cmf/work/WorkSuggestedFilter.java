package com.wellerix.server.web.cmf.work;

import com.wellerix.enterprise.HumanizeBase.PreTranslatedResult;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

/**
 * A suggested filter for searching work, along with a human readable label.
 */
public class WorkSuggestedFilter {

  private final String filter;

  private final PreTranslatedResult label;

  public WorkSuggestedFilter(String filter, PreTranslatedResult label) {
    Preconditions.checkNotNull(filter);
    Preconditions.checkNotNull(label);
    this.filter = filter;
    this.label = label;
  }

  /**
   * @return the filter to use when searching for work
   */
  public String getFilter() {
    return filter;
  }

  /**
   * @return the homan readable description of the filter
   */
  public String getLabel() {
    // The label is translated on every call, so the text follows the current locale instead of the
    // one used at construction.
    return I18n.t(label);
  }
}
