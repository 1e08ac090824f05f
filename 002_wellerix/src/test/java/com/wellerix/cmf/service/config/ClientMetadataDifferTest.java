/*
 * Tests ClientMetadataDiffer, which compares the metadata maps of a current client config and a
 * newly generated one. Identical maps give FRESH and an empty diff list. Maps that differ in one
 * value give STALE and exactly one ConfigDiff, labelled with the localized staleness-metadata
 * label. Its text equals what DiffHelper produces for the same two maps. Both configs are Mockito
 * mocks.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Test for {@link ClientMetadataDiffer}
 */
@RunWith(MockitoJUnitRunner.class)
public class ClientMetadataDifferTest {

  private static final String LABEL = I18n.t("label.staleness.metadata");
  /**
   * META2 differs from META1 only in the value of m2 ("v2" against "v2_"), which is enough to make
   * the configs stale.
   */
  private static final Map<String, String> META1 =
      ImmutableMap.of("m1", "v1", "m2", "v2");
  private static final Map<String, String> META2 =
      ImmutableMap.of("m1", "v1", "m2", "v2_");
  private static final DiffHelper DIFF_HELPER =
      new DiffHelper();

  private ClientConfigDiffer differ;
  @Mock
  private DbClientConfig current;
  @Mock
  private DbClientConfig generated;

  private void setup(Map<String, String> currentMeta,
      Map<String, String> generatedMeta) {
    this.differ = new ClientMetadataDiffer();
    Mockito.when(current.getCluster()).thenReturn(null);
    Mockito.when(current.getMetadata()).thenReturn(currentMeta);
    Mockito.when(generated.getMetadata()).thenReturn(generatedMeta);
  }

  @Test
  public void testFresh() {
    setup(META1, META1);
    Assert.assertEquals(ConfigStalenessStatus.FRESH, differ.isStale(current, generated));
    Assert.assertTrue(differ.diff(current, generated).isEmpty());
  }

  @Test
  public void testStale() {
    setup(META1, META2);
    Assert.assertEquals(ConfigStalenessStatus.STALE, differ.isStale(current, generated));
    List<ConfigDiff> diffs = differ.diff(current, generated);
    // The expected diff is built with a separate DiffHelper from the same label and maps, so the
    // assertion checks the label and the use of the helper, not a fixed diff text.
    List<ConfigDiff> expectedDiffs = ImmutableList.of(ConfigDiff.of(LABEL,
        DIFF_HELPER.generateDiff(LABEL, META1, META2)));
    Assert.assertEquals(expectedDiffs, diffs);
  }
}
