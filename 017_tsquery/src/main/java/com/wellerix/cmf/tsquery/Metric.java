package com.wellerix.cmf.tsquery;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Metric class and its derived classes represent Tsquery metrics. These
 * classes contain logic such as querying the schema, counting the number of
 * expected data points and unit handling for arithmetic operations.
 */
public abstract class Metric {

  private static Logger LOG = LoggerFactory.getLogger(Metric.class);

  /**
   * Repeated unit mismatches in arithmetic expressions are logged at most once per 15 minutes
   * through this wrapper, so a bad query evaluated often does not flood the log.
   */
  private static Logger THROTTLING_LOGGER = new ThrottlingLogger(LOG,
      Duration.standardMinutes(15));

  /**
   * The DataPointsNeeded is an enum of how many data points are needed for the
   * query. It is important to distinguish needing the last value vs all values
   * to speed up execution.
   */
  public static enum DataPointsNeeded {
    ALL, // all points are needed
    CONTEXTUAL, // some, but not all points are needed
    LAST, // just the last value in the window is needed
    NONE; // no points are needed (e.g. literal values)
  }

  /**
   * DataType of the metric.
   */
  public static enum DataType {

    SCALAR("tsquery.data_type.scalar"), STREAM("tsquery.data_type.stream"), STRING(
        "tsquery.data_type.string");

    public final String key;

    DataType(String key) {
      this.key = key;
    }
  }

  /**
   * This MetricType corresponds to the physical structure of the query AST.
   */
  public static enum MetricType {

    /**
     * An atom represents a metric name like cpu_utilization. Variables are
     * unqualified metric atoms. {} should have been removed when the tree was
     * constructed.
     */
    ATOM,

    /**
     * A composite metric is a group of metrics that are joined by mathematical
     * operations. An example of a composite metric is foo/bar*123. The / and *
     * are its two ArithmeticOperations, and foo, bar and 123 are the child
     * metrics of the CompositeMetric.
     */
    COMPOSITE,

    /**
     * A schema function metric is a function that uses metadata, such as fs
     * role name, to filter which metrics.
     */
    SCHEMA_FUNCTION,

    /**
     * A scalar value is a literal value (currently only supporting double) like
     * 1, 2, pi.
     */
    SCALAR,

    /**
     * A function is the mapping between a group of metrics and one stream.
     * Example of a function metric is sum(),
     */
    FACT_FUNCTION;
  }

  /**
   * Units is an internal representation of an expression's units, kept as
   * lists of numerators and denominators.
   */
  public static class Units {

    private final static ImmutableList<String> EMPTY_UNITS = ImmutableList.of();
    /**
     * Compared by identity in fromChildUnits, so only this exact instance marks unknown units; a
     * freshly built empty Units is treated as known and unitless.
     */
    public final static Units UNKNOWN_UNITS = new Units();
    /**
     * Both lists start as the shared immutable empty list; any code that wants to append must
     * first replace them with a mutable copy, as the derivative and integral helpers do.
     */
    @VisibleForTesting
    List<String> numerators = EMPTY_UNITS;
    List<String> denominators = EMPTY_UNITS;

    /**
     * Taking a rate divides by time: bytes becomes bytes/seconds. The input is copied, so the old
     * Units is never modified.
     */
    protected static Units getDerivativeOfUnits(Units oldUnits) {
      Units units = new Units();
      units.numerators = Lists.newArrayList(oldUnits.getNumerators());
      units.denominators = Lists.newArrayList(oldUnits.getDenominators());
      units.denominators.add("seconds");
      return units;
    }

    /**
     * Integrating multiplies by time, cancelling one "seconds" denominator when present:
     * bytes/seconds becomes bytes, while bytes becomes bytes*seconds. remove drops only the first
     * occurrence.
     */
    protected static Units getIntegralOfUnits(Units oldUnits) {
      Units units = new Units();
      units.numerators = Lists.newArrayList(oldUnits.getNumerators());
      units.denominators = Lists.newArrayList(oldUnits.getDenominators());
      if (oldUnits.getDenominators().contains("seconds")) {
        units.denominators.remove("seconds");
      } else {
        units.numerators.add("seconds");
      }
      return units;
    }

    public ImmutableList<String> getNumerators() {
      return ImmutableList.copyOf(numerators);
    }

    public ImmutableList<String> getDenominators() {
      return ImmutableList.copyOf(denominators);
    }

    /**
     * The numerator is required; a null denominator yields a unit with no denominator. The lists
     * are immutable, so the result cannot be extended in place.
     */
    public static Units fromNumeratorAndDenominator(String numerator,
        String denominator) {
      Preconditions.checkNotNull(numerator);
      Units units = new Units();
      units.numerators = ImmutableList.of(numerator);
      if (denominator != null) {
        units.denominators = ImmutableList.of(denominator);
      } else {
        units.denominators = EMPTY_UNITS;
      }
      return units;
    }

    @VisibleForTesting
    Units() {

    }

    /**
     * Folds the child units left to right, taking the i-th operation between child i and child
     * i+1, so operations must hold at least one fewer entry than childUnits. For a/b*c with a in
     * bytes, b in seconds and c in hosts, the result is bytes*hosts over seconds. An empty
     * childUnits gives empty, known units.
     */
    public static Units fromChildUnits(List<Units> childUnits,
        List<CompositeMetric.ArithmeticOperation> operations,
        String metricExpression) {
      Units units = new Units();
      int operationIndex = 0;
      boolean first = true;
      for (Units childUnit : childUnits) {
        // Any unknown child makes the whole expression unknown, and the loop stops there.
        if (childUnit == UNKNOWN_UNITS) {
          units = UNKNOWN_UNITS;
          break;
        }
        if (first) {
          // Mutable copies are taken here because MULTI and DIV append to these lists and the
          // child's lists may be immutable or shared.
          units.numerators = Lists.newArrayList(childUnit.numerators);
          units.denominators = Lists.newArrayList(childUnit.denominators);
          first = false;
        } else {
          CompositeMetric.ArithmeticOperation op = operations.get(operationIndex++);
          switch (op) {
          case PLUS:
          case MINUS:
            // Addition and subtraction keep the units and require an exact match, including order:
            // bytes*hosts differs from hosts*bytes.
            if (!childUnit.numerators.equals(units.numerators)
                || !childUnit.denominators.equals(units.denominators)) {
              THROTTLING_LOGGER.warn("Units don't match for metric expression"
                  + metricExpression);
              // Mismatched units make the whole expression unknown, and the fold stops here.
              units = Units.UNKNOWN_UNITS;
              return units;
            }
            break;
          case MULTI:
            units.numerators.addAll(childUnit.numerators);
            units.denominators.addAll(childUnit.denominators);
            break;
          case DIV:
            // Division swaps the divisor: dividing bytes/seconds by hosts/seconds appends seconds
            // to the numerators and hosts to the denominators.
            units.numerators.addAll(childUnit.denominators);
            units.denominators.addAll(childUnit.numerators);
            break;
          default:
            throw new UnsupportedOperationException("Unknown op "
                + op.toString());
          }
        }
      }
      return units;
    }
  }

  protected static final ImmutableList<Metric> EMPTY_CHILDREN = ImmutableList
      .of();
  protected static final ImmutableList<CompositeMetric.ArithmeticOperation> EMPTY_OPERATIONS = ImmutableList
      .of();
  protected static final ImmutableList<String> EMPTY_UNKNOWN_METRICS = ImmutableList
      .of();
  /**
   * Used for atoms with no schema entry; NONE is the lowest-priority value, so combining it with
   * other children never raises their requirement.
   */
  protected static final TsquerySchemaMetrics EMPTY_SCHEMA_METRICS = new TsquerySchemaMetrics(
      ImmutableSet.<MetricInfo> of(), DataPointsNeeded.NONE);

  abstract public MetricType getType();

  protected List<Metric> children;
  protected List<CompositeMetric.ArithmeticOperation> operations;
  protected String expression;
  protected MetricInfo metricInfo;

  public MetricInfo getMetricInfo() {
    return metricInfo;
  }

  /**
   * Returns the child metrics.
   * 
   * For example, a function metric's child is the metric inside the function,
   * sum(foo) it's child is foo.
   * 
   * @return A List of ChildMetrics.
   */
  public List<Metric> getChildMetrics() {
    // Returns a copy so callers cannot change the tree's children.
    return ImmutableList.copyOf(children);
  }

  /**
   * Returns the arithmetic operators that are used to compute the value of a
   * metric.
   * 
   * For example, see the expression 10 * foo + bar. The ArithmeticOperations
   * for this metric object would be * and +.
   * 
   * @return The arithmetic operations this Metric uses.
   */
  public List<CompositeMetric.ArithmeticOperation> getOperations() {
    return ImmutableList.copyOf(operations);
  }

  /**
   * Returns the Metric's expression. For example, a function sum(foo) would
   * return the String "sum(foo)".
   * 
   * @return The metric expression.
   */
  public String getExpression() {
    return expression;
  }

  public abstract void updateFromMetricInfoSource(
      MetricInfo.MetricInfoSource source, int recursionLimit);

  /**
   * Returns the metrics that Tsquery failed to find in CMON's schema.
   * 
   * @param recursionLimit prevents the metric tree from recursing infinitely.
   * 
   * @return The metrics that Tsquery failed to find in CMON's schema.
   */
  public abstract ImmutableList<String> calculateUnknownMetrics(int recursionLimit);

  /**
   * Returns the schema metrics that Tsquery can use to answer the query. It
   * includes the metric information and the number of data points required.
   * 
   * @param recursionLimit prevents the metric tree from recursing infinitely.
   * @return The needed schema metrics.
   */
  public abstract TsquerySchemaMetrics calculateSchemaMetrics(int recursionLimit);

  /**
   * Returns the units of the metric.
   * 
   * <p>
   * The Units is this class' internal representation of units.
   * 
   * @param recursionLimit prevents the metric tree from recursing infinitely.
   * @return The units of the metric.
   */
  public abstract Units calculateUnits(int recursionLimit);

  /**
   * Returns true if interpolation needs to be performed beforehand.
   * 
   * @param recursionLimit prevents the metric tree from recursing infinitely.
   * @return True if padding may be performed.
   */
  public abstract boolean calculateRequiresPadding(int recursionLimit);

  /**
   * The specification of a TsqueryMetric. A TsquerySchemaMetric contains the
   * CMON metric info and the data points needed.
   */
  public static class TsquerySchemaMetrics {
    /**
     * Stored as passed, without a copy; combineSchemaMetrics passes a fresh mutable HashSet.
     */
    public final Set<MetricInfo> metrics;
    public final DataPointsNeeded dataPointsNeeded;

    /**
     * Create a new {@link TsquerySchemaMetrics}
     * 
     * @param metrics The {@link Set} of the {@link MetricInfo} this metric
     *          requires
     * @param pointsNeeded The {@link DataPointsNeeded}
     */
    public TsquerySchemaMetrics(Set<MetricInfo> metrics,
        DataPointsNeeded pointsNeeded) {
      Preconditions.checkNotNull(metrics);
      Preconditions.checkNotNull(pointsNeeded);
      this.metrics = metrics;
      this.dataPointsNeeded = pointsNeeded;
    }

    /**
     * Combines a list of TsquerySchemaMetrics into one TsquerySchemaMetric. The
     * DataPointsNeeded will be the most restrictive while the Set<MetricInfo>
     * will be the union.
     *
     * @param schemaMetricsList The {@link List} of
     *          {@link TsquerySchemaMetrics} to combine
     * @return A TsquerySchemaMetrics
     */
    public static TsquerySchemaMetrics combineSchemaMetrics(
        List<TsquerySchemaMetrics> schemaMetricsList) {
      Preconditions.checkNotNull(schemaMetricsList);
      Set<MetricInfo> metricInfos = Sets.newHashSet();
      // Starts from NONE, so an empty list gives no metrics and needs no points; otherwise the
      // lowest ordinal present wins, such as ALL over LAST.
      DataPointsNeeded pointsNeeded = DataPointsNeeded.NONE;
      for (TsquerySchemaMetrics schemaMetrics : schemaMetricsList) {
        // This is a set union, so a MetricInfo needed by several children appears once.
        metricInfos.addAll(schemaMetrics.metrics);
        int newPriority = schemaMetrics.dataPointsNeeded.ordinal();
        if (newPriority < pointsNeeded.ordinal()) {
          pointsNeeded = schemaMetrics.dataPointsNeeded;
        }
      }
      return new TsquerySchemaMetrics(metricInfos, pointsNeeded);
    }

    /**
     * Returns true if the Metric should be able to perform computations with
     * only the last value of the metric store. Use this information make sure
     * MetricStores have enough information to find the one value.
     * 
     * @return True if only the last value from the points is needed for
     *         computation.
     */
    public boolean onlyNeedLastValue() {
      // NONE counts too, since a literal needs no stored points at all.
      return dataPointsNeeded.equals(DataPointsNeeded.LAST)
          || dataPointsNeeded.equals(DataPointsNeeded.NONE);
    }
  }

  /**
   * Returns the TimeSeriesEntityTypes the function requires. By default all
   * types are returned.
   * 
   * @param recursionLimit prevents the metric tree from recursing infinitely.
   * @return The TimeSeriesEntityType of the Function.
   */
  public ImmutableSet<TimeSeriesEntityType> calculateEntityTypesForFactMetrics(
      int recursionLimit) {
    // Subclasses narrow this; the default imposes no entity type restriction.
    return ImmutableSet.copyOf(TimeSeriesEntityType.getAllTypes());
  }

  @Override
  public String toString() {
    return expression;
  }

  /**
   * Returns the printable string for the metric (metric atom displays name
   * rather than describe)
   * 
   * @return The display name
   */
  public String getDisplayName() {
    return toString();
  }

  /**
   * Returns the DataType of the Metric.
   *
   * @return The DataType.
   */
  public abstract DataType getReturnType();

  /**
   * @return The StringBuilder representation of this Metric. The StringBuilder
   *         is equivalent to the toString() method but prevents unnecessary
   *         copying.
   * @see #toString()
   */
  public abstract StringBuilder getStringBuilder();

}
