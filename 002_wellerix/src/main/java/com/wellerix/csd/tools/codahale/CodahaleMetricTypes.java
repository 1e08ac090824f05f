package com.wellerix.csd.tools.codahale;

/**
 * The metrics a metrics library reports for each of its metric kinds: one metric for each suffix,
 * named after the base name of the library's metric.
 */
public class CodahaleMetricTypes {

  /** The values a histogram reports. */
  public enum HistogramMetricType {
    MIN("_min"),
    MAX("_max"),
    MEAN("_mean"),
    STDDEV("_stddev"),
    MEDIAN("_median"),
    PERCENTILE_75("_75th_percentile"),
    PERCENTILE_95("_95th_percentile"),
    PERCENTILE_98("_98th_percentile"),
    PERCENTILE_99("_99th_percentile"),
    PERCENTILE_999("_999th_percentile"),
    COUNT("_count");

    private final String suffix;

    HistogramMetricType(String suffix) {
      this.suffix = suffix;
    }

    public String suffix() {
      return suffix;
    }
  }

  private CodahaleMetricTypes() {
  }
}
