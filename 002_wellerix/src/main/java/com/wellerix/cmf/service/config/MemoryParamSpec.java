package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

/**
 * MemoryParamSpec here just adds some additional methods to {@link
 * NumericParamSpec} method to support some MemoryAllocation-specific heap
 * validators.
 */
public class MemoryParamSpec extends NumericParamSpec {
  @VisibleForTesting
  static final double DEFAULT_SCALE_FACTOR = 1.0;

  /** Default consumption - the configured value in base units, multiplied by the scale factor. */
  private static final ConsumptionFunction DEFAULT_CONSUMPTION_FUNCTION =
      new ConsumptionFunction() {
        @Override
        public Long getConsumption(MemoryParamSpec ps,
            DbRole role) throws ParamParseException {
          Long value =
              ps.extractFromStringMap(role.getConfigsMap(),
                  role.getService().getServiceVersion());
          // A null configured value yields null, so the role adds nothing to memory usage.
          // Conversion to base units happens before scaling, and the cast truncates. For example 2
          // GiB with factor 1.5 gives 3221225472 bytes.
          return value != null ?
              (long) (ps.getUnit().toBaseUnit(value) * ps.getScaleFactor()) : null;
        }
      };

  private final double scaleFactor;
  private final ConsumptionFunction func;
  private final RangeMap<Release, Integer> versionedAutoConfigShares;

  protected MemoryParamSpec(MemoryParamSpec.Builder<?> b) {
    super(b);
    scaleFactor = b.scaleFactor;
    func = b.func;
    // Share ranges outside the releases the property name map supports are dropped.
    versionedAutoConfigShares =
        filterBySupportedVersion(
            convertToReleaseRangeMap(b.versionedAutoConfigShares),
            getPropertyNameMap());
    Preconditions.checkNotNull(units);
    // Units must be NONE or a size unit, so the consumption is a byte-like quantity.
    Preconditions.checkArgument(ParamUnits.NONE.equals(units) || ParamUnits.ParamUnitType.SIZE.equals(units.getUnitType()));
  }

  public static class Builder<S extends MemoryParamSpec.Builder<S>> extends NumericParamSpec.Builder<S> {
    private static final Range<Integer> PERCENTAGE = Range.closed(0, 100);
    private double scaleFactor = DEFAULT_SCALE_FACTOR;
    private ConsumptionFunction func = DEFAULT_CONSUMPTION_FUNCTION;
    private RangeMap<Release, Integer> versionedAutoConfigShares = ReleaseRangeMap.create();

    @Override
    public MemoryParamSpec build() {
      return new MemoryParamSpec(this);
    }

    @Override
    protected ParamUnits getDefaultParamUnits() {
      return ParamUnits.BYTES;
    }

    /** Specifies the scaling factor for a memory consumption. */
    public MemoryParamSpec.Builder<S> scaleFactor(double scaleFactor) {
      this.scaleFactor = scaleFactor;
      return this;
    }

    /**
     * Sets the function used to return the memory consumption for a
     * role. If the function returns null, the role will not contribute to
     * memory usage.
     */
    public MemoryParamSpec.Builder<S> consumptionFunction(
      ConsumptionFunction func) {
      this.func = func;
      return this;
    }

    /**
     * Sets the auto config share for a memory configuration. Must be a
     * percentage value, and must be specified or the memory config will not
     * participate in autoconfig.
     */
    public MemoryParamSpec.Builder<S> autoConfigShare(int autoConfigShare) {
      return autoConfigShare(Constants.SERVICE_ALL_VERSIONS_RANGE, autoConfigShare);
    }

    /**
     * Sets the auto config share for a memory configuration. Must be a
     * percentage value, and must be specified or the memory config will not
     * participate in autoconfig.
     */
    public MemoryParamSpec.Builder<S> autoConfigShare(Range<Release> version, int autoConfigShare) {
      // Accepts 0 to 100 inclusive. Anything else throws IllegalArgumentException.
      Preconditions.checkArgument(PERCENTAGE.contains(autoConfigShare));
      versionedAutoConfigShares.put(version, autoConfigShare);
      return this;
    }
  }

  public interface ConsumptionFunction {

    /**
     * Returns the role's consumption of the given memory param. The function
     * may return null.
     */
    Long getConsumption(MemoryParamSpec ps, DbRole role) throws ParamParseException;
  }

  public static MemoryParamSpec.Builder<?> builder() {
    return new MemoryParamSpec.Builder<>();
  }

  public double getScaleFactor() {
    return scaleFactor;
  }

  public String getDisplayScaleFactor() {
    // Shows the scaling as a whole percentage over 1.0, truncated toward zero. For example 1.25
    // gives "25" and 0.8 gives "-19" because of floating-point rounding.
    return String.valueOf((int) ((scaleFactor - 1.0) * 100));
  }

  public boolean isScaled() {
    // Exact double comparison, which only works because an unset factor is this exact constant.
    return getScaleFactor() != DEFAULT_SCALE_FACTOR;
  }

  public Long getConsumption(DbRole role) throws ParamParseException {
    return this.func.getConsumption(this, role);
  }

  public Integer getAutoConfigShare(Release version) {
    // Returns null for releases with no share, and such a config takes no part in autoconfig.
    return versionedAutoConfigShares.get(version);
  }
}
