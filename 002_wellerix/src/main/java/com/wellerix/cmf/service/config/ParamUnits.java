package com.wellerix.cmf.service.config;

import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The units associated with a ParamSpec (e.g., seconds, MB). These units are
 * used to provide a name to the user and to provide a hint as to the correct
 * unit when the user is typing in a value.
 */
public enum ParamUnits {
  NONE("none", ParamUnitType.OTHER),
  MILLISECONDS("millis", ParamUnitType.TIME),
  /**
   * The scale is in milliseconds, the TIME base unit: SECONDS is 1000 and DAYS is 86400000.
   */
  SECONDS("seconds", ParamUnitType.TIME, TimeUnit.SECONDS.toMillis(1)),
  MINUTES("minutes", ParamUnitType.TIME, TimeUnit.MINUTES.toMillis(1)),
  HOURS("hours", ParamUnitType.TIME, TimeUnit.HOURS.toMillis(1)),
  DAYS("days", ParamUnitType.TIME, TimeUnit.DAYS.toMillis(1)),

  BYTES("bytes", ParamUnitType.SIZE),
  /**
   * The scale is in bytes, the SIZE base unit, using powers of 1024. GIGABYTES is 1073741824.
   */
  KILOBYTES("KiB", ParamUnitType.SIZE, 1024L),
  MEGABYTES("MiB", ParamUnitType.SIZE, 1024 * 1024L),
  GIGABYTES("GiB", ParamUnitType.SIZE, 1024 * 1024 * 1024L),

  PERCENT("percent", ParamUnitType.OTHER),
  PAGES("pages", ParamUnitType.OTHER),
  TIMES("times", ParamUnitType.OTHER),
  LINES("lines", ParamUnitType.OTHER),;

  public static enum ParamUnitType {
    SIZE,
    TIME,
    OTHER
  }

  private final String label;
  private final ParamUnitType unitType;

  /**
   * Set the scale for units of the TIME and SIZE type. This must be set to the
   * scale for transforming, for example {@code GIGABYTES.toBaseUnit(1)} would
   * return 1073741824, since the base unit for SIZE is bytes.
   */
  private final long scale;

  ParamUnits(String label, ParamUnitType type) {
    // Units without an explicit scale, including the base units and OTHER units, have a scale of
    // 1.
    this(label, type, 1L);
  }

  ParamUnits(String label, ParamUnitType type, long scale) {
    this.label = label;
    this.unitType = type;
    this.scale = scale;
  }

  public String getRepresentation() {
    return I18n.t("label.unit." + label.toLowerCase());
  }

  public ParamUnitType getUnitType() {
    return unitType;
  }

  /**
   * Transforms a value represented using this unit to a value represented
   * using the type's base unit (the unit treated with a scale of 1);
   *
   * For example:
   *   MINUTES.toBaseUnit(1) returns 60,000
   *   BYTES.toBaseUnit(1024) returns 1024
   *   PAGES.toBaseUnit(2) returns 2
   *
   * This method is pretty dumb, since it shouldn't be used for anything
   * <em>other</em> than times or sizes.
   */
  public long toBaseUnit(long value) {
    // There is no overflow check. For large values on GIGABYTES or DAYS, the long product can wrap
    // around.
    return scale * value;
  }

  /**
   * A helper class which associates a unit to its scale. The scale could
   * instead be computed by calling {@link ParamUnits#toBaseUnit(long)} on the
   * unit, with a value of 1, but this would be inefficient.
   *
   * This is serialized as a JSON object, with keys "label" and "scale".
   */
  public static class ParamUnitAndScale {
    @JsonIgnore
    private final ParamUnits unit;
    @JsonProperty
    private final long scale;

    /**
     * Creates a {@code ParamUnitAndScale}, where the scale property is computed
     * relative to the given base unit. For example, creating an instance for
     * {@code KILOBYTES}, relative to {@code BYTES}, would result in a scale of
     * 1024. Creating an instance for {@code DAYS} relative to {@code MINUTES}
     * would result in the scale being 1440.
     *
     * A {@code ParamUnitAndScale} instance created like this:
     *
     *     new ParamUnitAndScale(HOURS, SECONDS);
     *
     * would have scale = 3600.
     *
     * @param unit the specific units for the conversion, used to give a label
     * to this option (e.g., MINUTES)
     * @param base what the scale is relative to (e.g., SECONDS).
     */
    public ParamUnitAndScale(ParamUnits unit, ParamUnits base) {
      this.unit = unit;
      // Integer division is exact only because callers pass a unit whose scale is at least the
      // base's, and these scales divide evenly. Example: HOURS over SECONDS is 3600000 / 1000 =
      // 3600.
      this.scale = unit.scale / base.scale;
    }

    @JsonIgnore
    public ParamUnits getUnit() {
      return this.unit;
    }

    @JsonProperty
    public String getLabel() {
      return unit.getRepresentation();
    }

    public long getScale() {
      return scale;
    }
  }

  // The unit scales are computed once and stored
  private static final Map<ParamUnits, List<ParamUnitAndScale>> UNIT_TO_OPTIONS =
      computeRelatedUnitsWithScales();

  /**
   * Returns the units and scales for which unit-conversion may be offered to the
   * user. This includes the related units whose scale is at least that of the
   * current unit, so that no rounding is needed in the conversion.
   *
   * Units scales are currently only provided for the TIME and SIZE units.
   * Other units will return an empty list.
   *
   * @return pairs of a unit and its scale (see {@link ParamUnitAndScale}),
   * relative to this instance of {@link ParamUnits}. The first element is this
   * instance, with a scale of 1 (relative to itself).
   *
   * In the case of {@link #SECONDS}, the result would be the list:
   *   [[SECONDS, 1], [MINUTES, 60], [HOURS, 3600], [DAYS, 86400]]
   *
   * But for {@link #PAGES}, it would be empty, as there are no related units.
   */
  public List<ParamUnitAndScale> getRelatedUnitsWithScales() {
    // Only TIME and SIZE units have entries. OTHER units get an empty list.
    if (UNIT_TO_OPTIONS.containsKey(this)) {
      return UNIT_TO_OPTIONS.get(this);
    }
    return Collections.emptyList();
  }

  private static Map<ParamUnits, List<ParamUnitAndScale>> computeRelatedUnitsWithScales() {
    Map<ParamUnits, List<ParamUnitAndScale>> result = Maps.newHashMap();

    // The list order fixes the order of the options shown for each unit.
    List<ParamUnits> SIZE_UNITS = ImmutableList.of(BYTES, KILOBYTES, MEGABYTES, GIGABYTES);
    List<ParamUnits> TIME_UNITS = ImmutableList.of(MILLISECONDS, SECONDS, MINUTES, HOURS, DAYS);

    populateMap(SIZE_UNITS, result);
    populateMap(TIME_UNITS, result);

    return result;
  }

  private static void populateMap(List<ParamUnits> units, Map<ParamUnits, List<ParamUnitAndScale>> result) {
    for (ParamUnits unit: units) {
      List<ParamUnitAndScale> options = unit.computeRelatedUnitsWithScales(units);
      result.put(unit, options);
    }
  }

  private List<ParamUnitAndScale> computeRelatedUnitsWithScales(List<ParamUnits> relatedUnits) {
    List<ParamUnitAndScale> result = Lists.newLinkedList();
    for (ParamUnits relatedUnit : relatedUnits) {
      // Skipping smaller units keeps each scale a whole number of at least 1. The unit itself
      // passes, so it always comes first with scale 1.
      if (relatedUnit.scale >= this.scale) {
        result.add(new ParamUnitAndScale(relatedUnit, this));
      }
    }
    return result;
  }
}
