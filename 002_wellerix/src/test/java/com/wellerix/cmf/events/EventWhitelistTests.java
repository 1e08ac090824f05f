/*
 * The test runs raw region-server log lines through a LogEventFilterer built from the
 * region-server whitelist defaults in JSON. It then checks what the filterer hands to a capturing
 * sink: category, severity, first event code and the attributes parsed out of each message. The
 * sink keeps only the most recently accepted event in a public field, so each block of assertions
 * must run right after its own filter call. Besides copying the raw attributes, the sink adds
 * converted ones (milliseconds, bytes, table name) through EventAttributeConverters, so the test
 * can check both the text and the numeric form.
 */
package com.wellerix.cmf.events;

import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeConverters;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.FiltererConfig;
import com.wellerix.cmf.event.LogEvent;
import com.wellerix.cmf.event.LogEventFilterer;
import com.wellerix.cmf.event.LogEventSink;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.service.config.LogEventWhitelistDefaults;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.junit.Assert;
import org.junit.Test;

public class EventWhitelistTests {

  /**
   * Lets the sink treat the three EventAttributeConverters calls through one generic shape, so a
   * single convertValues helper serves Long and String results alike.
   */
  private interface TestConverter<T> {
    T convertString(String value);
  }

  /**
   * Acts as the filterer's output and stands in for the attribute conversion a real sink would do,
   * so converted values can be asserted alongside the raw ones.
   */
  private static class SimpleEventSink implements LogEventSink {

    /**
     * Replaced on every acceptEvent call, so it always holds the latest accepted event; the test
     * reads it right after each filter call.
     */
    public SimpleEvent event;

    /**
     * Turns duration text into milliseconds; the assertions expect "10sec" to give 10000 and
     * "2888ms" to give 2888.
     */
    private TestConverter<Long> durationConverter = new TestConverter<Long>() {
      @Override
      public Long convertString(String value) {
        return EventAttributeConverters.getMsFromDuration(value);
      }
    };

    /**
     * Turns file-size text into bytes; the assertions expect "94.0m" to give 98566144, which is 94
     * × 1,048,576, so "m" is read as a 1024-based megabyte.
     */
    private TestConverter<Long> fileSizeConverter = new TestConverter<Long>() {
      @Override
      public Long convertString(String value) {
        return EventAttributeConverters.getBytesFromFileSize(value);
      }
    };

    /**
     * Derives a table name from a region name; the assertions expect the text before the first
     * comma, so "eventTest,,1355249755714…" gives "eventTest".
     */
    private TestConverter<String> tableConverter = new TestConverter<String>() {
      @Override
      public String convertString(String value) {
        return EventAttributeConverters.getTableNameFromRegionName(value);
      }
    };

    /**
     * Builds a fresh SimpleEvent from the incoming message and timestamp, copies every attribute,
     * then adds a converted attribute for the duration, file-size and region keys.
     */
    @Override
    public void acceptEvent(LogEvent event) {
      /*
       * Do our own minimal attribute conversion here so that some of the
       * converted values can be validated.
       */
      this.event = new SimpleEvent(event.getMessage(), new Date(event.getTimestamp()));
      for (Map.Entry<String, List<String>> e : event.getAttributes().entrySet()) {
        // The raw list is copied before any conversion, so the original text stays readable even
        // when conversion yields nothing.
        this.event.getAttributes().put(e.getKey(), e.getValue());
        // A null result means the key maps to no EventAttribute; conversion is then skipped, but
        // the raw copy made above is kept.
        EventAttribute attr = EventAttribute.safeAttribute(e.getKey());
        if (attr == null) {
          continue;
        }
        List<String> convertedValues;
        EventAttribute attrToAdd;
        // Each convertible attribute is paired with the name its converted values are stored
        // under: DURATION to DURATION_MS, FILE_SIZE to FILE_SIZE_BYTES, REGION to TABLE.
        switch (attr) {
        case DURATION:
          convertedValues = convertValues(durationConverter, e.getValue());
          attrToAdd = EventAttribute.DURATION_MS;
          break;
        case FILE_SIZE:
          convertedValues = convertValues(fileSizeConverter, e.getValue());
          attrToAdd = EventAttribute.FILE_SIZE_BYTES;
          break;
        case REGION:
          convertedValues = convertValues(tableConverter, e.getValue());
          attrToAdd = EventAttribute.TABLE;
          break;
        // All other known attributes need no derived form; their raw copy is enough.
        default:
          continue;
        }
        // When no value could be converted, no derived attribute is written, so a derived getter
        // such as the one for milliseconds finds nothing rather than an empty list. The put
        // replaces any list already stored under that derived name.
        if (!convertedValues.isEmpty()) {
          this.event.getAttributes().put(attrToAdd.name(), convertedValues);
        }
      }
    }

    /**
     * Applies the converter to each input value in order and returns the results as strings.
     */
    private <T> List<String> convertValues(TestConverter<T> converter, List<String> inputVals) {
      // Sized to the input, because each input value yields at most one output.
      List<String> result = Lists.newArrayListWithCapacity(inputVals.size());
      for (String input : inputVals) {
        T convertedValue = converter.convertString(input);
        // Values the converter returns as null are dropped, so the result can be shorter than the
        // input and is then no longer index-aligned with it.
        if (convertedValue != null) {
          result.add(convertedValue.toString());
        }
      }
      return result;
    }
  }

  /**
   * Each filter call is asserted true, so every sample line must match a rule in the region-server
   * defaults. Severity comes from the matched rule, not from the log level: several INFO lines are
   * classed IMPORTANT.
   */
  @Test
  public void testRegionServerWhitelist() throws IOException {
    SimpleEventSink sink = new SimpleEventSink();

    // One filterer and one sink are reused for every sample, which works because each accepted
    // event overwrites sink.event.
    LogEventFilterer filterer = new LogEventFilterer(
        FiltererConfig.fromJsonString(LogEventWhitelistDefaults.REGIONSERVER_DEFAULT), sink);

    LogEvent event;

    // The region has an empty start key (two commas in a row), and the table is still the text
    // before the first comma.
    event = new LogEvent(Level.INFO,
        "Starting major compaction on region eventTest,,1355249755714.fa13d323865002390825d32e096c8544.",
        System.currentTimeMillis());
    Assert.assertTrue(filterer.filter(event));
    Assert.assertEquals(EventCategory.HBASE, EventUtil.getCategory(sink.event));
    Assert.assertEquals(EventSeverity.INFORMATIONAL, EventUtil.getSeverity(sink.event));
    Assert.assertEquals(EventCode.EV_HBASE_COMPACTION_REGION_STARTED,
        EventUtil.getFirstCode(sink.event));
    Assert.assertEquals("eventTest,,1355249755714.fa13d323865002390825d32e096c8544.",
        EventUtil.getRegion(sink.event));
    Assert.assertEquals("eventTest", EventUtil.getTable(sink.event));

    // "after 0sec" is parsed as the duration, and the sink converts it to "0" milliseconds.
    event = new LogEvent(Level.INFO,
        "completed compaction on region eventTest,,1355249755714.fa13d323865002390825d32e096c8544. after 0sec",
        System.currentTimeMillis());
    Assert.assertTrue(filterer.filter(event));
    Assert.assertEquals(EventCategory.HBASE, EventUtil.getCategory(sink.event));
    Assert.assertEquals(EventSeverity.INFORMATIONAL, EventUtil.getSeverity(sink.event));
    Assert.assertEquals(EventCode.EV_HBASE_COMPACTION_REGION_COMPLETED,
        EventUtil.getFirstCode(sink.event));
    Assert.assertEquals("eventTest,,1355249755714.fa13d323865002390825d32e096c8544.",
        EventUtil.getRegion(sink.event));
    Assert.assertEquals("eventTest", EventUtil.getTable(sink.event));
    Assert.assertEquals("0sec", EventUtil.getDuration(sink.event));
    Assert.assertEquals("0", EventUtil.getDurationMs(sink.event));

    // The column family is the word between "compaction on" and "in region", here "family".
    event = new LogEvent(
        Level.INFO,
        "Starting compaction on family in region usertable,user100151100000,1343909252525.3d3f141810e775913f4d4f818dcc8d03.",
        System.currentTimeMillis());
    Assert.assertTrue(filterer.filter(event));
    Assert.assertEquals(EventCategory.HBASE, EventUtil.getCategory(sink.event));
    Assert.assertEquals(EventSeverity.INFORMATIONAL, EventUtil.getSeverity(sink.event));
    Assert.assertEquals(EventCode.EV_HBASE_COMPACTION_COLUMN_FAMILY_STARTED,
        EventUtil.getFirstCode(sink.event));
    Assert.assertEquals("family", EventUtil.getColumnFamily(sink.event));
    Assert.assertEquals(
        "usertable,user100151100000,1343909252525.3d3f141810e775913f4d4f818dcc8d03.",
        EventUtil.getRegion(sink.event));
    Assert.assertEquals("usertable", EventUtil.getTable(sink.event));

    // The key=value form supplies file count, size, priority, request time in nanoseconds and
    // duration. The size "94.0m" becomes 98566144 bytes and "10sec" becomes 10000 ms.
    event = new LogEvent(
        Level.INFO,
        "completed compaction: regionName=usertable,user57257700000,1341312581862.cb5762f26c35435133a061c4a8df54db., storeName=family, fileCount=4, fileSize=94.0m, priority=3, time=1115137703418940; duration=10sec",
        System.currentTimeMillis());
    Assert.assertTrue(filterer.filter(event));
    Assert.assertEquals(EventCategory.HBASE, EventUtil.getCategory(sink.event));
    Assert.assertEquals(EventSeverity.INFORMATIONAL, EventUtil.getSeverity(sink.event));
    Assert.assertEquals(EventCode.EV_HBASE_COMPACTION_COLUMN_FAMILY_COMPLETED,
        EventUtil.getFirstCode(sink.event));
    Assert.assertEquals("family", EventUtil.getColumnFamily(sink.event));
    Assert.assertEquals(
        "usertable,user57257700000,1341312581862.cb5762f26c35435133a061c4a8df54db.",
        EventUtil.getRegion(sink.event));
    Assert.assertEquals("usertable", EventUtil.getTable(sink.event));
    Assert.assertEquals("4", EventUtil.getFileCount(sink.event));
    Assert.assertEquals("94.0m", EventUtil.getFileSize(sink.event));
    Assert.assertEquals("98566144", EventUtil.getFileSizeBytes(sink.event));
    Assert.assertEquals("3", EventUtil.getPriority(sink.event));
    Assert.assertEquals("1115137703418940", EventUtil.getRequestTimeNanos(sink.event));
    Assert.assertEquals("10sec", EventUtil.getDuration(sink.event));
    Assert.assertEquals("10000", EventUtil.getDurationMs(sink.event));

    // A second wording ("Completed compaction: Request =") is expected to give the same code and
    // the same attributes as the lowercase form above.
    event = new LogEvent(
        Level.INFO,
        "Completed compaction: Request = regionName=usertable,user57257700000,1341312581862.cb5762f26c35435133a061c4a8df54db., storeName=family, fileCount=4, fileSize=94.0m, priority=3, time=1115137703418940; duration=10sec",
        System.currentTimeMillis());
    Assert.assertTrue(filterer.filter(event));
    Assert.assertEquals(EventCategory.HBASE, EventUtil.getCategory(sink.event));
    Assert.assertEquals(EventSeverity.INFORMATIONAL, EventUtil.getSeverity(sink.event));
    Assert.assertEquals(EventCode.EV_HBASE_COMPACTION_COLUMN_FAMILY_COMPLETED,
        EventUtil.getFirstCode(sink.event));
    Assert.assertEquals("family", EventUtil.getColumnFamily(sink.event));
    Assert.assertEquals(
        "usertable,user57257700000,1341312581862.cb5762f26c35435133a061c4a8df54db.",
        EventUtil.getRegion(sink.event));
    Assert.assertEquals("usertable", EventUtil.getTable(sink.event));
    Assert.assertEquals("4", EventUtil.getFileCount(sink.event));
    Assert.assertEquals("94.0m", EventUtil.getFileSize(sink.event));
    Assert.assertEquals("98566144", EventUtil.getFileSizeBytes(sink.event));
    Assert.assertEquals("3", EventUtil.getPriority(sink.event));
    Assert.assertEquals("1115137703418940", EventUtil.getRequestTimeNanos(sink.event));
    Assert.assertEquals("10sec", EventUtil.getDuration(sink.event));
    Assert.assertEquals("10000", EventUtil.getDurationMs(sink.event));

    // Although logged at INFO, an aborted compaction is expected to be IMPORTANT. The raw file
    // size keeps its parenthesized breakdown.
    event = new LogEvent(
        Level.INFO,
        "aborted compaction: regionName=usertable,user14204250000,1343664921158.46031339fc09660ec799839e848bb129., storeName=family, fileCount=5, fileSize=1011.7m (806.0m, 103.5m, 38.7m, 32.7m, 30.8m), priority=2, time=3467433088321386; duration=2hrs, 46mins, 40sec",
        System.currentTimeMillis());
    Assert.assertTrue(filterer.filter(event));
    Assert.assertEquals(EventCategory.HBASE, EventUtil.getCategory(sink.event));
    Assert.assertEquals(EventSeverity.IMPORTANT, EventUtil.getSeverity(sink.event));
    Assert.assertEquals(EventCode.EV_HBASE_COMPACTION_COLUMN_FAMILY_ABORTED,
        EventUtil.getFirstCode(sink.event));
    Assert.assertEquals("family", EventUtil.getColumnFamily(sink.event));
    Assert.assertEquals(
        "usertable,user14204250000,1343664921158.46031339fc09660ec799839e848bb129.",
        EventUtil.getRegion(sink.event));
    Assert.assertEquals("usertable", EventUtil.getTable(sink.event));
    Assert.assertEquals("5", EventUtil.getFileCount(sink.event));
    Assert.assertEquals("1011.7m (806.0m, 103.5m, 38.7m, 32.7m, 30.8m)",
        EventUtil.getFileSize(sink.event));
    // Only the leading total is converted: 1011.7 × 1,048,576 = 1,060,844,339.2, asserted as
    // 1060844339.
    Assert.assertEquals("1060844339", EventUtil.getFileSizeBytes(sink.event));
    Assert.assertEquals("2", EventUtil.getPriority(sink.event));
    Assert.assertEquals("3467433088321386", EventUtil.getRequestTimeNanos(sink.event));
    Assert.assertEquals("2hrs, 46mins, 40sec", EventUtil.getDuration(sink.event));
    // The multi-part duration is summed: 2 × 3600 + 46 × 60 + 40 = 10,000 seconds, which is
    // 10,000,000 ms.
    Assert.assertEquals("10000000", EventUtil.getDurationMs(sink.event));

    String cdh3FlushCompleted = "Finished memstore flush of ~208.0 for region usertable,user21406500000,1343395234633.e3238e1c32ff464ccda9781e06db3570. in 2888ms, sequenceid=330172815, compaction requested=false";
    String cdh4FlushCompleted = "Finished memstore flush of ~124.1m/130172640, currentsize=17.8m/18654160 for region usertable,user21406500000,1343395234633.e3238e1c32ff464ccda9781e06db3570. in 2888ms, sequenceid=330172815, compaction requested=false";
    // Both flush wordings, with and without the size and current-size segment, must give the same
    // code, region, duration, sequence id and compaction flag.
    for (String content : ImmutableList.of(cdh3FlushCompleted, cdh4FlushCompleted)) {
      event = new LogEvent(Level.INFO, content, System.currentTimeMillis());
      Assert.assertTrue(filterer.filter(event));
      Assert.assertEquals(EventCategory.HBASE, EventUtil.getCategory(sink.event));
      Assert.assertEquals(EventSeverity.INFORMATIONAL, EventUtil.getSeverity(sink.event));
      Assert.assertEquals(EventCode.EV_HBASE_FLUSH_COMPLETED, EventUtil.getFirstCode(sink.event));
      Assert.assertEquals(
          "usertable,user21406500000,1343395234633.e3238e1c32ff464ccda9781e06db3570.",
          EventUtil.getRegion(sink.event));
      Assert.assertEquals("usertable", EventUtil.getTable(sink.event));
      Assert.assertEquals("2888ms", EventUtil.getDuration(sink.event));
      // "2888ms" is already in milliseconds, so the converted value is the same number.
      Assert.assertEquals("2888", EventUtil.getDurationMs(sink.event));
      Assert.assertEquals("330172815", EventUtil.getSequenceId(sink.event));
      Assert.assertEquals("false", EventUtil.getCompactionRequested(sink.event));
    }

    // An INFO-level flush caused by heap pressure is expected to be classed IMPORTANT.
    event = new LogEvent(
        Level.INFO,
        "Flush of region usertable,user100471200000,1341268626405.8c0955b96dad54b8461be658ddb3ea6f. due to global heap pressure",
        System.currentTimeMillis());
    Assert.assertTrue(filterer.filter(event));
    Assert.assertEquals(EventCategory.HBASE, EventUtil.getCategory(sink.event));
    Assert.assertEquals(EventSeverity.IMPORTANT, EventUtil.getSeverity(sink.event));
    Assert.assertEquals(EventCode.EV_HBASE_FLUSH_DUE_TO_HEAP_PRESSURE,
        EventUtil.getFirstCode(sink.event));
    Assert.assertEquals("usertable,user100471200000,1341268626405.8c0955b96dad54b8461be658ddb3ea6f.",
        EventUtil.getRegion(sink.event));
    Assert.assertEquals("usertable", EventUtil.getTable(sink.event));

    // A WARN line about too many store files is expected to be CRITICAL, the highest severity
    // asserted in this test.
    event = new LogEvent(
        Level.WARN,
        "Region usertable,user18045450000,1341477544158.3cf522f0106af31622143e854a1793c5. has too many store files; delaying flush up to 90000ms",
        System.currentTimeMillis());
    Assert.assertTrue(filterer.filter(event));
    Assert.assertEquals(EventCategory.HBASE, EventUtil.getCategory(sink.event));
    Assert.assertEquals(EventSeverity.CRITICAL, EventUtil.getSeverity(sink.event));
    Assert.assertEquals(EventCode.EV_HBASE_FLUSH_DELAYED_TOO_MANY_STORE_FILES,
        EventUtil.getFirstCode(sink.event));
    Assert.assertEquals("usertable,user18045450000,1341477544158.3cf522f0106af31622143e854a1793c5.",
        EventUtil.getRegion(sink.event));
    Assert.assertEquals("usertable", EventUtil.getTable(sink.event));

    event = new LogEvent(
        Level.INFO,
        "Starting split of region usertable,user14204250000,1345518466746.5e61e9df95603d3fe58bb464a006b5e6.",
        System.currentTimeMillis());
    Assert.assertTrue(filterer.filter(event));
    Assert.assertEquals(EventCategory.HBASE, EventUtil.getCategory(sink.event));
    Assert.assertEquals(EventSeverity.INFORMATIONAL, EventUtil.getSeverity(sink.event));
    Assert.assertEquals(EventCode.EV_HBASE_SPLIT_STARTED, EventUtil.getFirstCode(sink.event));
    Assert.assertEquals(
        "usertable,user14204250000,1345518466746.5e61e9df95603d3fe58bb464a006b5e6.",
        EventUtil.getRegion(sink.event));
    Assert.assertEquals("usertable", EventUtil.getTable(sink.event));

    // The region is taken after "failed split of" and ends at its trailing period, before the ";".
    // Its table "ufdr" is derived from it even though the message carries an exception text.
    event = new LogEvent(
        Level.INFO,
        "Running rollback/cleanup of failed split of ufdr,011365398471659,1337823505339.bd1079bf948c672e493432020dc0e144.; Failed create of ephemeral /hbase/unassigned/bd1079bf948c672e493432020dc0e144 java.io.IOException: Failed create of ephemeral /hbase/unassigned/bd1079bf948c672e493432020dc0e144",
        System.currentTimeMillis());
    Assert.assertTrue(filterer.filter(event));
    Assert.assertEquals(EventCategory.HBASE, EventUtil.getCategory(sink.event));
    Assert.assertEquals(EventSeverity.IMPORTANT, EventUtil.getSeverity(sink.event));
    Assert.assertEquals(EventCode.EV_HBASE_SPLIT_ABORTED, EventUtil.getFirstCode(sink.event));
    Assert.assertEquals("ufdr,011365398471659,1337823505339.bd1079bf948c672e493432020dc0e144.",
        EventUtil.getRegion(sink.event));
    Assert.assertEquals("ufdr", EventUtil.getTable(sink.event));

    // The parent region becomes the event's region. The two new regions come back as daughter
    // regions in message order. The last daughter is followed by a sentence period ("..") but is
    // expected with a single trailing dot.
    event = new LogEvent(
        Level.INFO,
        "Region split, META updated, and report to master. Parent=usertable,user15324600000,1341501549659.f8babecd6ec6de1516d69c54fec4e1f9., new regions: usertable,user15324600000,1341502724556.98bf5b3523ac271cb50ab06a5794a020., usertable,user1540463130,1341502724556.044c2c9aa70a7340e0b285d7de797454.. Split took 6sec",
        System.currentTimeMillis());
    Assert.assertTrue(filterer.filter(event));
    Assert.assertEquals(EventCategory.HBASE, EventUtil.getCategory(sink.event));
    Assert.assertEquals(EventSeverity.INFORMATIONAL, EventUtil.getSeverity(sink.event));
    Assert.assertEquals(EventCode.EV_HBASE_SPLIT_COMPLETED, EventUtil.getFirstCode(sink.event));
    Assert.assertEquals(
        "usertable,user15324600000,1341501549659.f8babecd6ec6de1516d69c54fec4e1f9.",
        EventUtil.getRegion(sink.event));
    Assert.assertEquals("usertable", EventUtil.getTable(sink.event));
    Assert.assertEquals(ImmutableList.of(
        "usertable,user15324600000,1341502724556.98bf5b3523ac271cb50ab06a5794a020.",
        "usertable,user1540463130,1341502724556.044c2c9aa70a7340e0b285d7de797454."),
        EventUtil.getDaughterRegions(sink.event));
    Assert.assertEquals("6sec", EventUtil.getDuration(sink.event));
    Assert.assertEquals("6000", EventUtil.getDurationMs(sink.event));

    // The same split message with "hbase:meta" in place of "META" must match the same rule and
    // give identical attributes.
    event = new LogEvent(
        Level.INFO,
        "Region split, hbase:meta updated, and report to master. Parent=usertable,user15324600000,1341501549659.f8babecd6ec6de1516d69c54fec4e1f9., new regions: usertable,user15324600000,1341502724556.98bf5b3523ac271cb50ab06a5794a020., usertable,user1540463130,1341502724556.044c2c9aa70a7340e0b285d7de797454.. Split took 6sec",
        System.currentTimeMillis());
    Assert.assertTrue(filterer.filter(event));
    Assert.assertEquals(EventCategory.HBASE, EventUtil.getCategory(sink.event));
    Assert.assertEquals(EventSeverity.INFORMATIONAL, EventUtil.getSeverity(sink.event));
    Assert.assertEquals(EventCode.EV_HBASE_SPLIT_COMPLETED, EventUtil.getFirstCode(sink.event));
    Assert.assertEquals(
        "usertable,user15324600000,1341501549659.f8babecd6ec6de1516d69c54fec4e1f9.",
        EventUtil.getRegion(sink.event));
    Assert.assertEquals("usertable", EventUtil.getTable(sink.event));
    Assert.assertEquals(ImmutableList.of(
        "usertable,user15324600000,1341502724556.98bf5b3523ac271cb50ab06a5794a020.",
        "usertable,user1540463130,1341502724556.044c2c9aa70a7340e0b285d7de797454."),
        EventUtil.getDaughterRegions(sink.event));
    Assert.assertEquals("6sec", EventUtil.getDuration(sink.event));
    Assert.assertEquals("6000", EventUtil.getDurationMs(sink.event));

    /*
     * Split of the table's first region (empty start key).
     */
    event = new LogEvent(
        Level.INFO,
        "Region split, META updated, and report to master. Parent=eventTest,,1360095733450.c133ea0ee368495bd586dc477970c40a., new regions: eventTest,,1360095771740.d723a1892de84c24c0da378bc7503ad4., eventTest,r1,1360095771740.812487816c7fd9bbfc147b97378a85be.. Split took 1sec",
        System.currentTimeMillis());
    Assert.assertTrue(filterer.filter(event));
    Assert.assertEquals(EventCategory.HBASE, EventUtil.getCategory(sink.event));
    Assert.assertEquals(EventSeverity.INFORMATIONAL, EventUtil.getSeverity(sink.event));
    Assert.assertEquals(EventCode.EV_HBASE_SPLIT_COMPLETED, EventUtil.getFirstCode(sink.event));
    Assert.assertEquals("eventTest,,1360095733450.c133ea0ee368495bd586dc477970c40a.",
        EventUtil.getRegion(sink.event));
    Assert.assertEquals("eventTest", EventUtil.getTable(sink.event));
    // The first daughter keeps the parent's empty start key (",,"), and the second starts at "r1".
    // "1sec" converts to 1000 ms below.
    Assert.assertEquals(ImmutableList.of("eventTest,,1360095771740.d723a1892de84c24c0da378bc7503ad4.", "eventTest,r1,1360095771740.812487816c7fd9bbfc147b97378a85be."), EventUtil.getDaughterRegions(sink.event));
    Assert.assertEquals("1sec", EventUtil.getDuration(sink.event));
    Assert.assertEquals("1000", EventUtil.getDurationMs(sink.event));

  }

}
