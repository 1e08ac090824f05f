package com.wellerix.cmf.tsquery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A tsquery Metric that represents a tsquery function.
 * Each {@link MetricFunction} is handled differently and the semantics we follow
 * for
 * each function is mentioned in the documentation of the function in
 * the enum {@link MetricFunction}.
 */
public abstract class FunctionMetric extends Metric {

  /**
   * To improve the readability of tsquery functions in the enum definition
   * (MetricFunction), we use this constant to indicate when the function does
   * not require padding.
   */
  private static boolean NO_PADDING = false;

  /**
   * Information about how the function is being invoked.
   */
  protected final MetricFunction function;

  /**
   * Defines each tsquery function that is available.
   * All the functions names are registered in this enum.
   *
   * The arguments are the following:
   * 1. Name of the function.
   * 2. Whether it needs padding or not. Use the NO_PADDING const variable to
   * indicate which functions cannot be padded.
   * 3. Input types.
   * 4. Return type.
   * 5. Min number of required arguments. This is only needed for functions
   * whose number of arguments can vary.
   */
  public enum MetricFunction {
    // * dt(<streams>) calculates the derivative (change in value divided by
    // change in time) between each data point of the timeseries and returns a stream.
    // The first point of the derivative is assumed to be 0.
    DT("dt", !NO_PADDING, ImmutableList.of(DataType.STREAM), DataType.STREAM,
        DataPointsNeeded.ALL),
    // dt0(<streams>) works similar to "dt". But dt0() assumes that for one period
    // earlier than the first point of the input, the value was 0, so the first
    // entry of dt0() will equal to the first entry in the input divided by the size
    // of period.
    DT0("dt0", !NO_PADDING, ImmutableList.of(DataType.STREAM), DataType.STREAM,
        DataPointsNeeded.ALL),
    // * gethostfact("property", "default")
    // * getClusterFact("property", "default")
    //     returns a scalar with the value of the property named /property/ on the
    //     current selected host/cluster
    GETHOSTFACT("getHostFact", NO_PADDING, ImmutableList.of(DataType.STRING,
        DataType.SCALAR), DataType.SCALAR, DataPointsNeeded.NONE),
    /**
     * Takes the same arguments as GETHOSTFACT; only the entity types returned by
     * GetFactFunctionMetric differ.
     */
    GETCLUSTERFACT("getClusterFact", NO_PADDING, ImmutableList.of(
        DataType.STRING, DataType.SCALAR), DataType.SCALAR, DataPointsNeeded.NONE),
    // * moving_avg(<streams>, window) calculates mean over the last /window/
    // number of streams  and returns a stream. e.g. moving_avg(ts,n) will compute
    // a moving average over n streams and returns a stream of (n-1) averages.
    MOVING_AVG("moving_avg", !NO_PADDING,
        ImmutableList.of(DataType.STREAM, DataType.SCALAR),
        DataType.STREAM, DataPointsNeeded.ALL),
    /**
     * Reduces a whole stream to one scalar, so convertsStreamsToScalars() is true for MIN, MAX,
     * LAST and SUM.
     */
    MIN("min", NO_PADDING, ImmutableList.of(DataType.STREAM), DataType.SCALAR, DataPointsNeeded.ALL),
    MAX("max", NO_PADDING, ImmutableList.of(DataType.STREAM), DataType.SCALAR, DataPointsNeeded.ALL),
    /**
     * Only the final point is read, so evaluation can fetch less data than for functions that need
     * all points.
     */
    LAST("last", NO_PADDING, ImmutableList.of(DataType.STREAM), DataType.SCALAR, DataPointsNeeded.LAST),
    /**
     * Unlike MIN and MAX, avg returns a stream and is padded, so convertsStreamsToScalars() is
     * false for it.
     */
    AVG("avg", !NO_PADDING, ImmutableList.of(DataType.STREAM), DataType.STREAM,
        DataPointsNeeded.ALL),
    // * greatest(ts1, ts2) returns, streams by stream, whichever time series has
    //  the largest value and outputs that as a stream.
    GREATEST("greatest", NO_PADDING, ImmutableList.of(DataType.STREAM, DataType.STREAM),
        DataType.STREAM, DataPointsNeeded.ALL),
    // * least(ts1, ts2) returns, streams by stream, whichever time series has the
    // smallest value and outputs that as a stream.
    LEAST("least", NO_PADDING, ImmutableList.of(DataType.STREAM, DataType.STREAM),
        DataType.STREAM, DataPointsNeeded.ALL),
    // * sum(ts) sums every data in the stream together and returns the
    // sum as a scalar
    SUM("sum", NO_PADDING, ImmutableList.of(DataType.STREAM), DataType.SCALAR, DataPointsNeeded.ALL),
    // * integral(ts) calculates the area under a curve and returns a stream.
    // * This is close to the units of the time series, but multiplied by seconds.
    INTEGRAL("integral", !NO_PADDING, ImmutableList.of(DataType.STREAM),
        DataType.STREAM, DataPointsNeeded.ALL),
    /**
     * The second argument is a STRING naming the statistic; the points needed depend on that
     * statistic, hence CONTEXTUAL.
     */
    STATS(
        "stats",
        NO_PADDING,
        ImmutableList.of(DataType.STREAM, DataType.STRING),
        DataType.STREAM,
        DataPointsNeeded.CONTEXTUAL),
    /**
     * A minimum of 0 arguments means both STRING inputs are optional, so calls with 0, 1 or 2
     * arguments pass the count check.
     */
    COUNT_SERVICE_ROLES("count_service_roles", NO_PADDING, ImmutableList.of(
        DataType.STRING, DataType.STRING), DataType.SCALAR, 0, DataPointsNeeded.NONE),
    // * counter_delta(ts) calculates the difference between
    // counter values. So if we have value
    // v1, v2, v3, ... vn the output would be v2 - v1, v3 - v2, v4 - v3, etc
    COUNTER_DELTA("counter_delta", !NO_PADDING, ImmutableList.of(DataType.STREAM),
        DataType.STREAM, DataPointsNeeded.ALL);

    /**
     * Keys are lower-cased names, so lookup through fromString ignores case; two constants whose
     * names differ only in case would overwrite each other.
     */
    private static Map<String, MetricFunction> mapFunctionNameToMetricFunction =
        Maps.newHashMap();

    static {
      // The static block runs after all constants exist, so values() is complete here; constants
      // cannot use this map in their constructors.
      for (MetricFunction metricFunction : MetricFunction.values()) {
        mapFunctionNameToMetricFunction.put(
            metricFunction.getFunctionString().toLowerCase(), metricFunction);
      }
    }

    /**
     * This is a set of statistics we accept for the tsquery stats function.
     */
    public static enum TsqueryStat {
      MAX, MIN, AVG, STD_DEV, TOTAL, SAMPLE, COUNTER;
    }

    private final String function;
    private final boolean requiresPadding;
    private final DataType returnType;
    private final List<DataType> inputTypes;
    private final int minRequiredArgs;
    private final DataPointsNeeded pointsNeeded;

    /**
     * @param function Name of the function as it is used in tsquery.
     * @param requiresPadding
     * @param inputTypes
     * @param returnType
     * @param pointsNeeded
     */
    MetricFunction(String function, boolean requiresPadding, List<DataType> inputTypes,
        DataType returnType, DataPointsNeeded pointsNeeded) {
      // With a fixed argument list the minimum equals the list size, e.g. 2 for greatest(ts1,
      // ts2).
      this(function, requiresPadding, inputTypes, returnType, inputTypes.size(), pointsNeeded);
    }

    /**
     * @param function Name of the function as it is used in tsquery.
     * @param requiresPadding
     * @param inputTypes
     * @param returnType
     * @param minRequiredArgs
     * @param pointsNeeded
     */
    MetricFunction(String function, boolean requiresPadding, List<DataType> inputTypes,
        DataType returnType, int minRequiredArgs, DataPointsNeeded pointsNeeded) {
      this.function = function;
      this.requiresPadding = requiresPadding;
      this.inputTypes = inputTypes;
      this.returnType = returnType;
      this.minRequiredArgs = minRequiredArgs;
      this.pointsNeeded = pointsNeeded;
    }

    public String getFunctionString() {
      return function;
    }

    /**
     * @return whether the function requires padding
     */
    public boolean requiresPadding() {
      return requiresPadding;
    }

    public DataType getReturnType() {
      return returnType;
    }

    public List<DataType> getInputTypes() {
      return inputTypes;
    }

    /**
     * @return true if the function converts an entire stream into a scalar value
     */
    public boolean convertsStreamsToScalars() {
      // True only for a single STREAM input with a SCALAR result; sum and last qualify, but
      // getHostFact does not because it takes two inputs.
      return getInputTypes().size() == 1 &&
          getInputTypes().get(0).equals(DataType.STREAM) &&
          getReturnType().equals(DataType.SCALAR);
    }

    /**
     * @param function
     * @return the metric function associated with the function name
     * @throws UnknownTsqueryMetricFunction if there is no metric function with
     *         that name.
     */
    public static MetricFunction fromString(String function) {
      // A null name throws NullPointerException before any lookup; unknown names throw
      // UnknownTsqueryMetricFunction instead of returning null.
      MetricFunction func = mapFunctionNameToMetricFunction.get(function.toLowerCase());
      if (func != null) {
        return func;
      }
      throw new UnknownTsqueryMetricFunction(function);
    }

    /**
     * @return the minimal number of arguments required by the function to be
     * considered valid. If a function has a fixed number of arguments, then
     * this method will return the number of arguments that function has.
     * Otherwise, the return value represent the minimal number of arguments for
     * the function to be valid.
     */
    public int getMinRequiredArgs() {
      return minRequiredArgs;
    }

    /**
     * @return the number of data points that we need to process this function,
     * e.g. all data points for the sum function, or only the last point for
     * the last function.
     */
    public DataPointsNeeded getDataPointsNeeded() {
      return pointsNeeded;
    }
  }

  /**
   * Returns a new tsquery metric function instance.
   * Expects the function parameter to be always set.
   */
  public static FunctionMetric newFunctionMetric(List<Metric> params,
      String expression, String function) {
    Preconditions.checkNotNull(function);
    MetricFunction func = MetricFunction.fromString(function);
    // Every constant must have a case here; a new constant without one reaches default and is
    // rejected as unknown even though fromString accepted it.
    switch (func) {
      case DT:
      case DT0:
        return new DerivativeFunctionMetric(params, expression, function);
      case COUNTER_DELTA:
      case SUM:
      case INTEGRAL:
        // sum and counter_delta share integral-based units and display names with integral.
        return new IntegralBasedFunctionMetric(params, expression, function);
      case MOVING_AVG:
      case MIN:
      case MAX:
      case GREATEST:
      case LEAST:
      case LAST:
      case AVG:
        return new SchemaFunctionMetric(params, expression, function);
      case STATS:
        return new StatsFunctionMetric(params, expression, function);
      case GETHOSTFACT:
      case GETCLUSTERFACT:
      case COUNT_SERVICE_ROLES:
        return new GetFactFunctionMetric(params, expression, function);
      default:
        throw new UnknownTsqueryMetricFunction(function);
    }
  }

  /**
   * Calls the super constructor and sets up the function portion appropriately
   *
   * @param metrics
   * @param expression
   * @param function
   */
  protected FunctionMetric(List<Metric> metrics, String expression, String function) {
    // Arguments are checked before any field is set, so a null argument never leaves a half-built
    // metric.
    Preconditions.checkNotNull(function);
    Preconditions.checkNotNull(metrics);
    Preconditions.checkNotNull(expression);
    // We don't use metricInfo for this Metric type
    this.metricInfo = null;
    this.expression = expression;
    // The copy keeps later changes to the caller's list out of the children; null elements make
    // copyOf throw.
    this.children = ImmutableList.copyOf(metrics);
    this.operations = EMPTY_OPERATIONS;
    // This resolves the name again after newFunctionMetric did, so an unknown name also fails when
    // subclasses are built directly.
    this.function = MetricFunction.fromString(function);
  }

  public MetricFunction getMetricFunction() {
    return function;
  }

  /**
   * Decided by the function alone, regardless of the children, so recursionLimit is not consulted.
   */
  @Override
  public boolean calculateRequiresPadding(int recursionLimit) {
    // Function metric requires padding iff the function requires padding
    return function.requiresPadding();
  }

  @Override
  public DataType getReturnType() {
    return function.getReturnType();
  }

  @Override
  public String toString() {
    return getStringBuilder().toString();
  }

  /**
   * Rebuilds the expression in canonical form, e.g. a call written as DT(x) comes out as dt(x),
   * and no arguments give dt().
   */
  @Override
  public StringBuilder getStringBuilder() {
    StringBuilder builder = new StringBuilder();
    builder.append(function.getFunctionString());
    builder.append("(");
    List<StringBuilder> childrenStrs = Lists.newArrayList();
    for (Metric child : children) {
      childrenStrs.add(child.getStringBuilder());
    }
    builder.append(StringUtils.join(childrenStrs, ", "));
    builder.append(")");
    return builder;
  }

  @Override
  public String getDisplayName() {
    return this.toString();
  }

}
