package com.wellerix.cmf.model;

import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.SerializableMap;
import com.wellerix.enterprise.SerializableRange;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test cases for Jackson JSON utility routines
 */
public class JsonUtil2Test {

  /**
   * Test conversion to Map and serialization/deserialization of a RangeMap
   */
  @Test
  public void testConvertAndSerializeRangeMap() {
    // Covers every bound type, bounded and unbounded, with gaps at 2 and between 5 and 6 so that
    // missing ranges survive the round trip.
    RangeMap<Long, String> rangeMap = TreeRangeMap.create();
    rangeMap.put(Range.<Long>lessThan(1L), "<1");
    rangeMap.put(Range.closedOpen(1L, 2L), "[1,2)");
    rangeMap.put(Range.openClosed(2L, 3L), "(2, 3]");
    rangeMap.put(Range.open(3L, 4L), "(3, 4)");
    rangeMap.put(Range.closed(4L, 5L), "[4, 5]");
    rangeMap.put(Range.<Long>atLeast(6L), ">=6");
    testRangeMapConversion(rangeMap);

    rangeMap.clear();
    // Two adjacent ranges meeting at 5 with opposite bound types check that the boundary is kept
    // exactly.
    rangeMap.put(Range.<Long>atMost(5L), "<=5");
    rangeMap.put(Range.<Long>greaterThan(5L), ">5");
    testRangeMapConversion(rangeMap);
  }

  // Try to convert and serialize the given rangeMap
  private static void testRangeMapConversion(RangeMap<Long, String> rangeMap) {
    // Check conversion back to RangeMap
    SerializableMap<SerializableRange<Long>, String> converted =
        SerializableRange.convertFromRangeMap(rangeMap);
    // The first round trip stays in memory and must give an equal RangeMap before any JSON is
    // involved.
    RangeMap<Long, String> unconverted = SerializableRange.convertToRangeMap(converted);
    Assert.assertEquals(rangeMap, unconverted);

    // Try to serialize to a String and deserialize back to a Map
    String json = JsonUtil2.valueAsString(converted);
    SerializableMap<SerializableRange<Long>, String> valueFromJson =
        JsonUtil2.valueFromString(
            new TypeReference<SerializableMap<SerializableRange<Long>, String>>() {}, json);
    // Key counts are compared first so a lost range shows up as a count mismatch rather than only
    // as an inequality.
    Assert.assertEquals(converted.getKeys().size(), valueFromJson.getKeys().size());
    Assert.assertEquals(converted, valueFromJson);
    unconverted = SerializableRange.convertToRangeMap(valueFromJson);
    Assert.assertEquals(rangeMap, unconverted);

    // Try to serialize to a String and deserialize back to a RangeMap
    String json2 = JsonUtil2.valueAsString(rangeMap);
    // A RangeMap serialized directly must give the same JSON as its SerializableMap form, so
    // either form can be read back as the other.
    Assert.assertEquals(json, json2);
    unconverted = JsonUtil2.valueFromString(new TypeReference<RangeMap<Long, String>>() {}, json2);
    Assert.assertEquals(rangeMap, unconverted);
  }
}
