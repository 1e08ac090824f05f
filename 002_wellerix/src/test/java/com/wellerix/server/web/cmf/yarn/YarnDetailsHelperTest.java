/*
 * Tests YarnDetailsHelper's static text humanizers and its SKIP_DISPLAY_ATTR_PREDICATE. The
 * humanizer cases show that known counter groups and names become readable titles, while
 * unrecognized input comes back unchanged. The predicate test checks that predefined filter
 * predicates are kept, and that blacklisted synthetic attributes and names with an MR2 counter
 * prefix are skipped. It also checks that, across a YarnApplicationManager's attribute metadata,
 * the predicate matches blacklist membership exactly.
 */
package com.wellerix.server.web.cmf.yarn;

import static com.wellerix.server.web.cmf.yarn.YarnDetailsHelper.BLACKLISTED_SYNTHETIC_ATTRIBUTES;
import static com.wellerix.server.web.cmf.yarn.YarnDetailsHelper.SKIP_DISPLAY_ATTR_PREDICATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmon.YarnCounterDescription;
import com.wellerix.cmon.firehose.Constants;
import com.wellerix.cmon.firehose.LDBWorkDetailsStore;
import com.wellerix.cmon.firehose.MR2CountersAnalysisRule;
import com.wellerix.cmon.firehose.YarnApplicationFilterHandlerFactory;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryStore;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryTable;
import com.wellerix.cmon.tstore.leveldb.LDBYarnUsageManager;
import com.wellerix.ipe.rules.AttributeMetadata;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

/**
 * Unit tests for YarnDetailsHelper.
 */
public class YarnDetailsHelperTest {

  @Test
  public void testHumanizeCounterGroup() {
    // Both the spaced upper-case form and the dotted camel-case form map to the same title, and
    // the singular COUNTER becomes Counters.
    assertEquals("File Input Format Counters",
        YarnDetailsHelper.humanizeCounterGroup("FILE INPUT FORMAT COUNTER"));
    assertEquals("File Input Format Counters",
        YarnDetailsHelper.humanizeCounterGroup(
            "some.namespaced.name.fileInputFormatCounter"));
    // An unrecognized group name is returned as given.
    assertEquals("CATPANTS",
        YarnDetailsHelper.humanizeCounterGroup("CATPANTS"));
  }

  @Test
  public void testHumanizeCounterName() {
    // The underscore name maps to a reordered title with ID in capitals, and an unrecognized name
    // is returned unchanged.
    assertEquals("Shuffle Bad ID Errors",
        YarnDetailsHelper.humanizeCounterName("shuffle_errors_bad_id"));
    assertEquals("DOGGYHAT",
        YarnDetailsHelper.humanizeCounterName("DOGGYHAT"));
  }

  @Test
  public void testAttributeDisplayPredicate() {
    // The predefined predicates are properly displayed.
    for (String attr :
        YarnApplicationFilterHandlerFactory.getPredefinedFilterPredicates()) {
      assertFalse(SKIP_DISPLAY_ATTR_PREDICATE.apply(attr));
    }
    // Specifically skipped synthetic fields should be filtered from the web
    // display.
    for (String attr : BLACKLISTED_SYNTHETIC_ATTRIBUTES) {
      assertTrue(SKIP_DISPLAY_ATTR_PREDICATE.apply(attr));
    }

    // Test that, of the YarnApplicationManager's attributes, exactly the
    // blacklisted ones are filtered.
    LDBWorkSummaryStore yarnAppStore = mock(LDBWorkSummaryStore.class);
    // Any getSummaryIterator call on the mocked store returns this mocked iterator instead of
    // Mockito's null.
    LDBWorkSummaryTable.WorkIterator wi = mock(LDBWorkSummaryTable.WorkIterator.class);
    when(yarnAppStore.getSummaryIterator(any(Instant.class),
        any(Instant.class), any(Boolean.class), any(Boolean.class))).
        thenReturn(wi);

    // The manager is built over mocked stores and default Constants; only its detailsManager's
    // attribute metadata is used below.
    YarnApplicationManager appManager = new YarnApplicationManager(
        null,
        mock(TimeSeriesStore.class),
        yarnAppStore,
        mock(LDBWorkDetailsStore.class),
        YarnCounterDescription.getDefaultCounterDescriptions(),
        new Duration(1000),
        50,
        1000,
        10,
        Constants.DEFAULT_YARN_WORKLOAD_ATTRIBUTES,
        Constants.DEFAULT_YARN_SINGLE_APPLICATION_ATTRIBUTES,
        50,
        new Duration(5 * 60 * 1000),
        10000,
        10000,
        mock(PollingScmProxy.class),
        mock(LDBYarnUsageManager.class),
        new Duration(Constants.DEFAULT_JOB_HISTORY_INITIAL_POLLING_WINDOW),
        new Duration(Constants.DEFAULT_RESOURCE_MANAGER_INITIAL_POLLING_WINDOW),
        2,
        new Duration(Constants.DEFAULT_YARN_APP_USAGE_UPDATE_WINDOW_MS));

    // Equality checks both directions: every blacklisted attribute is skipped, and every other
    // attribute is shown.
    for (AttributeMetadata md : appManager.detailsManager.getAttributeMetadata()) {
      assertEquals(BLACKLISTED_SYNTHETIC_ATTRIBUTES.contains(md.getName()),
                   SKIP_DISPLAY_ATTR_PREDICATE.apply(md.getName()));
    }

    // Attributes labeled with a known MR2 counter prefix should not be in the
    // filter display.
    final String suffix = "inconsequential";
    // Any MR2 counter prefix followed by an arbitrary suffix must be skipped, while the suffix
    // alone must not be.
    for (String prefix : MR2CountersAnalysisRule.PREFIXES) {
      assertTrue(SKIP_DISPLAY_ATTR_PREDICATE.apply(prefix + suffix));
    }

    // Otherwise, nothing else should be filtered out.
    assertFalse(SKIP_DISPLAY_ATTR_PREDICATE.apply(suffix));
  }
}
