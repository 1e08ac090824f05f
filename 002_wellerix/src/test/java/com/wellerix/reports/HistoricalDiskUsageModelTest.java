/*
 * Exercises HistoricalDiskUsageModel on a fixed history of two daily snapshots, each giving the
 * same three owners the same three-number entries. createTestModel wraps that history with an HDFS
 * name, an optional nameservice, a chosen DiskGraphValue and daily aggregation. Each test then
 * reads one view from the model: owner ordering, per-date rows, top-N rows with an averaged
 * remainder, CSV text or chart series. The expected numbers show which entry field each graph
 * value selects: BYTES the first, RAW_BYTES the second, FILE_COUNT the third.
 */
package com.wellerix.reports;

import static org.junit.Assert.assertEquals;

import com.wellerix.headlamp.api.DiskGraphValue;
import com.wellerix.headlamp.api.HistoricalDiskUsageEntry;
import com.wellerix.headlamp.api.HistoricalDiskUsageResult;
import com.wellerix.headlamp.api.HistoricalDiskUsageSnapshot;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.charts.include.TimeSeriesPoint;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

/**
 * Tests various methods of the {@link HistoricalDiskUsageModel} class.
 */
public class HistoricalDiskUsageModelTest {

  private static final long START_SECONDS = 1306969596L;
  /**
   * START_SECONDS is in seconds, and multiplying by 1000 gives the millisecond Instant that row
   * dates are compared against. The model must therefore convert snapshot seconds the same way.
   */
  private static final Instant START_DATE = new Instant(START_SECONDS * 1000L);

  /**
   * The date is in seconds. Snapshots differ only by date, so per-date results differ only in
   * their dates. Under RAW_BYTES the owners rank foobar 130, foo 120, bar 110.
   */
  private HistoricalDiskUsageSnapshot createSnap(long date) {
    HistoricalDiskUsageSnapshot snap = new HistoricalDiskUsageSnapshot();
    snap.setDate(date);
    snap.putToByOwner("foo", new HistoricalDiskUsageEntry(100L, 120L, 10L));
    snap.putToByOwner("foobar", new HistoricalDiskUsageEntry(110L, 130L, 11L));
    snap.putToByOwner("bar", new HistoricalDiskUsageEntry(120L, 110L, 12L));
    return snap;
  }

  private HistoricalDiskUsageModel createTestModel(DiskGraphValue graphValue) {
    return createTestModel("hdfs1", "nameservice1", graphValue);
  }

  private HistoricalDiskUsageModel createTestModel(String hdfsName,
      String nameservice, DiskGraphValue graphValue) {
    HistoricalDiskUsageResult diskUsage = new HistoricalDiskUsageResult();
    long date = START_SECONDS;
    diskUsage.addToEntries(createSnap(date));
    // 24 * 60 * 60 is 86400 seconds, one day later, which testGetData expects as START_DATE plus
    // one standard day.
    diskUsage.addToEntries(createSnap(date + 24 * 60 * 60));
    HistoricalDiskUsageModel model = new HistoricalDiskUsageModel(hdfsName,
        nameservice, diskUsage, graphValue, TimeAggregation.DAILY);
    return model;
  }

  @Test
  public void testOrderNamesBy() {
    HistoricalDiskUsageModel model = createTestModel(DiskGraphValue.RAW_BYTES);
    List<String> names = model.getNames();
    // Names come back with the highest RAW_BYTES value first, foobar (130), foo (120), bar (110),
    // which is neither insertion nor alphabetical order.
    assertEquals(3L, names.size());
    assertEquals("foobar", names.get(0));
    assertEquals("foo", names.get(1));
    assertEquals("bar", names.get(2));
  }

  @Test
  public void testGetData() {
    HistoricalDiskUsageModel model = createTestModel(DiskGraphValue.RAW_BYTES);
    List<HistoricalDiskUsageRowModel> data = model.getData();
    assertEquals(2L, data.size());
    assertEquals(START_DATE, data.get(0).getDate());
    assertEquals(START_DATE.plus(Duration.standardDays(1L)),
                 data.get(1).getDate());
  }

  @Test
  public void testGet1ColumnOfData() {
    HistoricalDiskUsageModel model = createTestModel(DiskGraphValue.RAW_BYTES);
    // getData(1) keeps only the top name as its own column and folds the remaining owners into the
    // other value.
    List<HistoricalDiskUsageRowModel> data = model.getData(1);
    assertEquals(2L, data.size());
    assertEquals(START_DATE, data.get(0).getDate());
    // foobar is the "top" user and thus first column
    assertEquals(130L, data.get(0).getValueByName("foobar"));
    // other is the average of remaining bytes which is foo and bar's average.
    assertEquals((120L + 110L) / 2L, data.get(0).getOtherValue());
    assertEquals(START_DATE.plus(Duration.standardDays(1L)),
                 data.get(1).getDate());
  }

  @Test
  public void testGetVariousGraphValues() {
    HistoricalDiskUsageModel model = createTestModel(DiskGraphValue.RAW_BYTES);
    List<HistoricalDiskUsageRowModel> data = model.getData(1);
    assertEquals(START_DATE, data.get(0).getDate());
    assertEquals(130L, data.get(0).getValueByName("foobar"));
    assertEquals(START_DATE.plus(Duration.standardDays(1L)),
                 data.get(1).getDate());

    // Rebuilding the model with BYTES makes foobar's value the first entry field, 110, instead of
    // 130.
    model = createTestModel(DiskGraphValue.BYTES);
    data = model.getData(1);
    assertEquals(START_DATE, data.get(0).getDate());
    // foobar is the "top" user and thus first column
    assertEquals(110L, data.get(0).getValueByName("foobar"));
    assertEquals(START_DATE.plus(Duration.standardDays(1L)),
                 data.get(1).getDate());

    model = createTestModel(DiskGraphValue.FILE_COUNT);
    data = model.getData(1);
    assertEquals(START_DATE, data.get(0).getDate());
    // foobar is the "top" user and thus first column
    assertEquals(11L, data.get(0).getValueByName("foobar"));
    assertEquals(START_DATE.plus(Duration.standardDays(1L)),
                 data.get(1).getDate());
  }

  @Test
  public void testGetFirstNNames() {
    HistoricalDiskUsageModel model = createTestModel(DiskGraphValue.RAW_BYTES);
    // getFirstNNames(2) takes the first two names of the same ranking, dropping bar.
    List<String> firstNNames = model.getFirstNNames(2);
    assertEquals(2L, firstNNames.size());
    assertEquals("foobar", firstNNames.get(0));
    assertEquals("foo", firstNNames.get(1));
  }

  @Test
  public void testGetCSVData() {
    HistoricalDiskUsageModel model = createTestModel(DiskGraphValue.RAW_BYTES);
    String actual = model.getCSVData().toString();
    // The first line joins the HDFS name and nameservice with a comma. The later snapshot
    // (1306969596000 plus 86400000 ms gives 1307055996000) is listed before the earlier one, and
    // columns follow the ranking.
    String expected = "hdfs1,nameservice1\n" +
                      "Date,foobar,foo,bar\n" +
                      "1307055996000,130,120,110\n" +
                      "1306969596000,130,120,110\n";
    assertEquals(expected, actual);

    // Check the case where an HDFS result doesn't have a nameservice.
    model = createTestModel("hdfs123", null, DiskGraphValue.RAW_BYTES);
    actual = model.getCSVData().toString();
    expected = "hdfs123\n" +
               "Date,foobar,foo,bar\n" +
               "1307055996000,130,120,110\n" +
               "1306969596000,130,120,110\n";
    assertEquals(expected, actual);
  }

  @Test
  public void testGetChartData() {
    HistoricalDiskUsageModel model = createTestModel(DiskGraphValue.RAW_BYTES);
    int numOfTopUsers = 1;
    Map<String, List<TimeSeriesPoint>> chartData = model.getChartData(model.getData(numOfTopUsers), numOfTopUsers);
    // There is one series per top name plus one for the others' average, so 1 + 1 = 2 entries.
    assertEquals(numOfTopUsers + 1, chartData.size());
    List<TimeSeriesPoint> seriesA = chartData.get("foobar");
    assertEquals(130.0, seriesA.get(0).value, 0.001);
    assertEquals(130.0, seriesA.get(1).value, 0.001);
    assertEquals(START_DATE, seriesA.get(0).date);
    // The average series is keyed by the localized label, so the lookup uses I18n.t rather than a
    // fixed string. (120 + 110) / 2 is 115 in integer arithmetic, compared as a double within
    // 0.001.
    List<TimeSeriesPoint> seriesB = chartData.get(I18n.t("label.othersAverage"));
    assertEquals((120 + 110) / 2, seriesB.get(0).value, 0.001);
    assertEquals((120 + 110) / 2, seriesB.get(1).value, 0.001);
  }

  @Test
  public void testGetChartDataLocalized() {
    // The locale is set through static I18n calls, so the original is saved and restored in the
    // finally block to keep later tests from running under German.
    Locale originalLocale = I18n.getLocale();
    I18n.setLocale(Locale.GERMAN);

    try {
      HistoricalDiskUsageModel model =
          createTestModel(DiskGraphValue.RAW_BYTES);
      int numOfTopUsers = 1;
      Map<String, List<TimeSeriesPoint>> chartData =
          model.getChartData(model.getData(numOfTopUsers), numOfTopUsers);
      assertEquals(numOfTopUsers + 1, chartData.size());
      List<TimeSeriesPoint> seriesA = chartData.get("foobar");
      assertEquals(130.0, seriesA.get(0).value, 0.001);
      assertEquals(130.0, seriesA.get(1).value, 0.001);
      assertEquals(START_DATE, seriesA.get(0).date);
      // The key is resolved while the German locale is still active, matching the label the model
      // used when building the map.
      List<TimeSeriesPoint> seriesB = chartData.get(I18n.t("label.othersAverage"));
      assertEquals((120 + 110) / 2, seriesB.get(0).value, 0.001);
      assertEquals((120 + 110) / 2, seriesB.get(1).value, 0.001);
    } finally {
      I18n.setLocale(originalLocale);
    }
  }
}
