/*
 * Pairs a filter expression with a label that is translated through I18n.t on each getLabel call.
 * Both parts must be non-null at construction.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;

public class ImpalaSuggestedFilter {
  private final String filter;
  private final HumanizeBase.PreTranslatedResult label;

  public ImpalaSuggestedFilter(String filter, HumanizeBase.PreTranslatedResult label) {
    Preconditions.checkNotNull(filter);
    Preconditions.checkNotNull(label);
    this.filter = filter;
    this.label = label;
  }

  public String getFilter() {
    return filter;
  }

  public String getLabel() {
    return I18n.t(label);
  }
}
