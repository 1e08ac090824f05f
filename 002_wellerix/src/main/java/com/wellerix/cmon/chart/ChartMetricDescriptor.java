/*
 * Describes how one metric should be charted: the metric id, whether to chart it raw or as a
 * per-second rate, a scale factor, and an optional units override. Instances are mutable and are
 * set up through constructors, setters, or the Builder. The Builder mutates one instance and
 * returns that same object from every build call. Later builder calls therefore change descriptors
 * already handed out.
 */
package com.wellerix.cmon.chart;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;

/**
 * Information needed by a charting client so that it knows what graph to construct. This contains
 * any specific derivative scaling required to turn a metric in to something suitable for charting
 * and any unit overrides required above and beyond those given by the metric schema.
 */
public class ChartMetricDescriptor {
  public enum DerivativeType {
    NONE, // A static quantity
    PER_SECOND // Convert from count to count/sec
  }

  public static class Builder {
    /**
     * A single instance is created with the builder and is returned by build without copying.
     */
    private ChartMetricDescriptor cmDesc;

    public Builder() {
      this.cmDesc = new ChartMetricDescriptor();
    }

    public Builder setMetricId(int metricId) {
      cmDesc.setMetricId(metricId);
      return this;
    }

    public Builder setMetricId(MetricEnum metricEnum) {
      cmDesc.setMetricId(metricEnum.getUniqueMetricId());
      return this;
    }

    public Builder setDerivativeType(DerivativeType derivativeType) {
      cmDesc.setDerivativeType(derivativeType);
      return this;
    }

    public Builder setDerivativeScale(double scale) {
      cmDesc.setDerivativeScale(scale);
      return this;
    }

    public Builder setUnits(String units) {
      cmDesc.setUnits(units);
      return this;
    }

    public ChartMetricDescriptor build() {
      return cmDesc;
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  private int metricId;
  private DerivativeType derivativeType;
  private double derivativeScale;
  private String units;

  public ChartMetricDescriptor() {
    // Defaults to metric id 0, no derivative and scale 1.0.
    this(0, DerivativeType.NONE);
  }

  public ChartMetricDescriptor(MetricEnum metric, DerivativeType derivative) {
    this(metric.getUniqueMetricId(), derivative);
  }

  public ChartMetricDescriptor(int metricId, DerivativeType derivative) {
    this.metricId = metricId;
    // Every constructor starts with scale 1.0, so charted values are unscaled unless a scale is
    // set.
    this.derivativeScale = 1.0;
    this.derivativeType = derivative;
  }

  public int getMetricId() {
    return metricId;
  }
  
  public void setMetricId(int metricId) {
    this.metricId = metricId;
  }

  public DerivativeType getDerivativeType() {
    return derivativeType;
  }

  public void setDerivativeType(DerivativeType derivativeType) {
    this.derivativeType = derivativeType;
  }

  public double getDerivativeScale() {
    return derivativeScale;
  }

  public void setDerivativeScale(double scale) {
    derivativeScale = scale;
  }

  public String getUnits() {
    // The current schema is queried on every call while there is no override. The result is null
    // when the override is unset and the schema has no entry for the id.
    if (units == null) {
      // no unit override
      MetricInfo info = MetricSchema.getCurrentSchema().getMetricInfo(metricId);
      if (info != null) {
        return info.getUnitsString();
      }
    }
    return units;
  }

  public void setUnits(String units) {
    this.units = units;
  }

  @Override
  public int hashCode() {
    // Both hashCode and equals use the raw units field, not getUnits, so a null override never
    // equals an explicit unit even when the schema gives the same string.
    int result = metricId;
    result = 31 * result + Double.toString(derivativeScale).hashCode();
    result = 31 * result + (null != units ? units.hashCode() : 0);
    result = 31 * result + derivativeType.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    ChartMetricDescriptor other = (ChartMetricDescriptor) obj;
    // Null-safe units check: two null overrides match, while null and non-null do not.
    if (null != units ? !units.equals(other.units) : null != other.units) {
      return false;
    }
    return derivativeType == other.derivativeType &&
        metricId == other.metricId &&
        derivativeScale == other.derivativeScale;
  }
}
