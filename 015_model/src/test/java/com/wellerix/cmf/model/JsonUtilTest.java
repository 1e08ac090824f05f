/*
 * Exercises JsonUtil, which is built on the older org.codehaus Jackson API. It covers list and map
 * round trips, JsonRuntimeException on malformed input, and the "safe" variants that return null
 * instead of throwing. It also checks exact compact and indented output for a HostStats object.
 * The RangeMap test round-trips Guava RangeMaps three ways: through
 * SerializableMap/SerializableRange, by direct serialization, and nested as a map value.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.SerializableMap;
import com.wellerix.enterprise.SerializableRange;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test case for json util.
 */
public class JsonUtilTest {
  @Test
  public void testToAndFromArrays() {
    List<String> data = Lists.newArrayList("a", "b", "c");
    Assert.assertEquals("[\"a\",\"b\",\"c\"]", JsonUtil.listToJsonString(data));
    Assert.assertEquals(data, JsonUtil.jsonStringToList("[\"a\",\"b\",\"c\"]"));
    // Empty input yields an empty list rather than an exception.
    Assert.assertEquals(Collections.emptyList(), JsonUtil.jsonStringToList(""));
  }

  @Test
  public void testToAndFromMaps() {
    // A LinkedHashMap keeps insertion order, so the expected string below is always a then c.
    Map<String, String> map = Maps.newLinkedHashMap();
    map.put("a", "b");
    map.put("c", "d");
    Assert.assertEquals(map, JsonUtil.jsonStringToMap(JsonUtil.mapToJsonString(map)));
    Assert.assertEquals("{\"a\":\"b\",\"c\":\"d\"}", JsonUtil.mapToJsonString(map));
    Assert.assertEquals(map, JsonUtil.jsonStringToMap("{\"a\":\"b\",\"c\":\"d\"}"));
  }

  /**
   * Malformed JSON surfaces as the unchecked JsonRuntimeException.
   */
  @Test(expected = JsonUtil.JsonRuntimeException.class)
  public void testBadJson() {
    JsonUtil.jsonStringToList("[");
  }

  @Test(expected = JsonUtil.JsonRuntimeException.class)
  public void testBadJson2() {
    // Well-formed JSON of the wrong shape, an array where an object is needed, also throws.
    JsonUtil.jsonStringToMap("[1,2]");
  }

  @Test
  public void testSafeListFromString() {
    // The int size is widened to long to compare with 2L.
    Assert.assertEquals(JsonUtil.safeListFromString("[\"1\",\"2\"]").size(), 2L);
  }

  @Test
  public void testSafeListFromStringWithBadInput() {
    // Where jsonStringToList throws on "[", this variant returns null.
    Assert.assertNull(JsonUtil.safeListFromString("["));
  }

  @Test
  public void testSafeStringFromList() {
    Assert.assertEquals(JsonUtil.safeStringFromList(ImmutableList.of("1", "2")), "[\"1\",\"2\"]");
  }

  @Test
  public void testSafeStringFromListWithNullInput() {
    Assert.assertNull(JsonUtil.safeStringFromList(null));
  }

  @Test
  public void testSafeStringFromMap() {
    Assert.assertEquals(JsonUtil.safeStringFromMap(ImmutableMap.of("1", "2")), "{\"1\":\"2\"}");
  }

  @Test
  public void testSafeStringFromMapWithNullInput() {
    Assert.assertNull(JsonUtil.safeStringFromMap(null));
  }

  @Test
  public void testSafeMapFromStringWithBadInput() {
    // An unterminated object given to the list parser also returns null.
    Assert.assertNull(JsonUtil.safeListFromString("{"));
  }

  @Test
  public void testAvroJson() {
    HostStats s = new HostStats();
    s.setLoadAvg(Lists.newArrayList(1.1f, 1.1f, 1.0f));
    s.setMountpointAvailableSpaceBytes(ImmutableMap.of("a", (long) 123, "b", (long) 124));
    s.setPhysicalMemoryTotal(123l);
    s.setPhysicalMemoryUsed(123l);
    s.setVirtualMemoryTotal(123l);
    s.setVirtualMemoryUsed(123l);
    // The second argument true selects indented output, as ex2 shows.
    String x1 = JsonUtil.valueAsString(s);
    String x2 = JsonUtil.valueAsString(s, true);
    // Each property appears under both a camelCase and a snake_case name, keys are sorted by
    // character code (so loadAvg comes before load_avg), and the never-set parcelDownloads is
    // written as null rather than omitted.
    String ex1 =
        "{\"loadAvg\":[1.1,1.1,1.0],\"load_avg\":[1.1,1.1,1.0],"
        + "\"mountpointAvailableSpaceBytes\":{\"a\":123,\"b\":124},"
        + "\"mountpoint_available_space_bytes\":{\"a\":123,\"b\":124},"
        + "\"parcelDownloads\":null,"
        + "\"parcel_downloads\":null,"
        + "\"physicalMemoryTotal\":123,"
        + "\"physicalMemoryUsed\":123,\"physical_memory_total\":123,\"physical_memory_used\":123,\"virtualMemoryTotal\":123,\"virtualMemoryUsed\":123,\"virtual_memory_total\":123,\"virtual_memory_used\":123}";
    String ex2 =
        "{\n"
        + "  \"loadAvg\" : [ 1.1, 1.1, 1.0 ],\n"
        + "  \"load_avg\" : [ 1.1, 1.1, 1.0 ],\n"
        + "  \"mountpointAvailableSpaceBytes\" : {\n"
        + "    \"a\" : 123,\n"
        + "    \"b\" : 124\n"
        + "  },\n"
        + "  \"mountpoint_available_space_bytes\" : {\n"
        + "    \"a\" : 123,\n"
        + "    \"b\" : 124\n"
        + "  },\n"
        + "  \"parcelDownloads\" : null,\n"
        + "  \"parcel_downloads\" : null,\n"
        + "  \"physicalMemoryTotal\" : 123,\n"
        + "  \"physicalMemoryUsed\" : 123,\n"
        + "  \"physical_memory_total\" : 123,\n"
        + "  \"physical_memory_used\" : 123,\n"
        + "  \"virtualMemoryTotal\" : 123,\n"
        + "  \"virtualMemoryUsed\" : 123,\n"
        + "  \"virtual_memory_total\" : 123,\n"
        + "  \"virtual_memory_used\" : 123\n"
        + "}";
    // The actual string is passed as the message so a failure prints it in full.
    Assert.assertEquals(x1, ex1, x1);
    Assert.assertEquals(x2, ex2, x2);
  }

  /**
   * Test conversion to Map and serialization/deserialization of a RangeMap
   */
  @Test
  public void testConvertAndSerializeRangeMap() {
    // Mixes unbounded, open and closed endpoints and leaves gaps: 2 and values in (5, 6) map to
    // nothing, while 3 falls in (2, 3] only.
    RangeMap<Long, String> rangeMap = TreeRangeMap.create();
    rangeMap.put(Range.<Long>lessThan(1L), "<1");
    rangeMap.put(Range.closedOpen(1L, 2L), "[1,2)");
    rangeMap.put(Range.openClosed(2L, 3L), "(2, 3]");
    rangeMap.put(Range.open(3L, 4L), "(3, 4)");
    rangeMap.put(Range.closed(4L, 5L), "[4, 5]");
    rangeMap.put(Range.<Long>atLeast(6L), ">=6");
    testRangeMapConversion(rangeMap);

    // Two unbounded ranges meet at 5, closed on the left side and open on the right, with no gap.
    rangeMap.clear();
    rangeMap.put(Range.<Long>atMost(5L), "<=5");
    rangeMap.put(Range.<Long>greaterThan(5L), ">5");
    testRangeMapConversion(rangeMap);
  }

  // Try to convert and serialize the given rangeMap
  private static void testRangeMapConversion(RangeMap<Long, String> rangeMap) {
    // Check conversion back to RangeMap
    SerializableMap<SerializableRange<Long>, String> converted =
        SerializableRange.convertFromRangeMap(rangeMap);
    // The converted form must convert back to a RangeMap equal to the input.
    RangeMap<Long, String> unconverted = SerializableRange.convertToRangeMap(converted);
    Assert.assertEquals(rangeMap, unconverted);

    // Try to serialize to a String and deserialize back to a Map
    String json = JsonUtil.valueAsString(converted);
    SerializableMap<SerializableRange<Long>, String> valueFromJson =
        JsonUtil.valueFromString(
            new TypeReference<SerializableMap<SerializableRange<Long>, String>>() {}, json);
    // Comparing key counts first makes a dropped entry show up as a count mismatch.
    Assert.assertEquals(converted.getKeys().size(), valueFromJson.getKeys().size());
    Assert.assertEquals(converted, valueFromJson);
    unconverted = SerializableRange.convertToRangeMap(valueFromJson);
    Assert.assertEquals(rangeMap, unconverted);

    // Try to serialize to a String and deserialize back to a RangeMap
    String json2 = JsonUtil.valueAsString(rangeMap);
    // Serializing the RangeMap directly must give the same JSON as serializing its converted form.
    Assert.assertEquals(json, json2);
    unconverted = JsonUtil.valueFromString(new TypeReference<RangeMap<Long, String>>() {}, json2);
    Assert.assertEquals(rangeMap, unconverted);

    // Wraps the RangeMap in a TreeMap to check that it also round-trips as a map value, not only
    // at the top level.
    SortedMap<String, RangeMap<Long, String>> wrappedRangeMap = Maps.newTreeMap();
    wrappedRangeMap.put("wrappedRangeMapKey", rangeMap);
    json = JsonUtil.valueAsString(wrappedRangeMap);
    SortedMap<String, RangeMap<Long, String>> deserializedWrappedRangeMap =
        JsonUtil.valueFromString(
            new TypeReference<SortedMap<String, RangeMap<Long, String>>>() {}, json);
    Assert.assertEquals(wrappedRangeMap, deserializedWrappedRangeMap);
  }
}
