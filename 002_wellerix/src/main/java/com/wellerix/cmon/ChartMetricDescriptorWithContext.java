package com.wellerix.cmon;

import com.wellerix.cmon.chart.ChartMetricDescriptor;

/**
 * A metric to chart with the context (its name and context type) to chart it in.
 */
public class ChartMetricDescriptorWithContext extends ChartMetricDescriptor {
  private String contextName;
  private String contextType;

  public String getContextName() {
    return contextName;
  }

  public void setContextName(String contextName) {
    this.contextName = contextName;
  }

  /** The name of the context type, e.g. HOST. */
  public String getContextType() {
    return contextType;
  }

  public void setContextType(String contextType) {
    this.contextType = contextType;
  }
}
