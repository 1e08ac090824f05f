package com.wellerix.server.web.common.charts.include;

/**
 * One bar of a bar chart: its label, its value and the page it links to (null for no link).
 */
public class BarData {
  private final String label;
  private final long value;
  private final String url;

  public BarData(String label, long value, String url) {
    this.label = label;
    this.value = value;
    this.url = url;
  }

  public String getLabel() {
    return label;
  }

  public long getValue() {
    return value;
  }

  public String getUrl() {
    return url;
  }
}
