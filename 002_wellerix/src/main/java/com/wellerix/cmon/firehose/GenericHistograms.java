package com.wellerix.cmon.firehose;

import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.wellerix.cmon.firehose.nozzle.Units;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * What the histograms of work attributes need to know of an attribute's type: whether its values
 * are numbers, and their units.
 */
public class GenericHistograms {

  private GenericHistograms() {
  }

  /** Whether attributes of the type have numeric values. */
  public static boolean isNumericFilterType(AvroFilterType filterType) {
    Preconditions.checkNotNull(filterType);
    switch (filterType) {
    case NUMBER:
    case BYTES:
    case MILLISECONDS:
    case BYTES_PER_SECOND:
    case BYTE_SECONDS:
      return true;
    default:
      return false;
    }
  }

  /**
   * The units of the values of attributes of the type; plain numbers and non-numeric types have
   * none.
   */
  public static Units convertFilterTypeToUnits(AvroFilterType filterType) {
    Preconditions.checkNotNull(filterType);
    switch (filterType) {
    case BYTES:
      return units(ImmutableList.of("bytes"), ImmutableList.<String>of());
    case MILLISECONDS:
      return units(ImmutableList.of("ms"), ImmutableList.<String>of());
    case BYTES_PER_SECOND:
      return units(ImmutableList.of("bytes"), ImmutableList.of("seconds"));
    case BYTE_SECONDS:
      return units(ImmutableList.of("bytes", "seconds"), ImmutableList.<String>of());
    default:
      return units(ImmutableList.<String>of(), ImmutableList.<String>of());
    }
  }

  private static Units units(List<String> numerators, List<String> denominators) {
    return Units.newBuilder()
        .setNumerators(numerators)
        .setDenominators(denominators)
        .build();
  }
}
