/*
 * Checks MonitoringParams in two ways. Reflection over its declared static ParamSpec fields checks
 * that each spec uses the default param context and the monitoring display group. Default values
 * of the datanode block count thresholds are also checked across several releases. Each reflective
 * test collects the names of offending fields in a StringBuilder and compares the result with the
 * empty string, so a single failure reports every bad field at once.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.hdfs.HdfsThresholdConstants;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link MonitoringParams}.
 */
public class MonitoringParamsTest {

  /**
   * Monitoring params shouldn't be exposed to the user, so every static
   * param spec in {@link MonitoringParams} must use the default param context.
   */
  @Test
  public void testNoContext() throws IllegalArgumentException, IllegalAccessException {
    // Monitoring params should be internal to the monitoring side only.
    StringBuilder sb = new StringBuilder();
    for (Field field : MonitoringParams.class.getDeclaredFields()) {
      final int modifiers = field.getModifiers();
      // Only static fields are read, because field.get(null) needs no instance for them; the type
      // check skips static fields of unrelated types.
      if (Modifier.isStatic(modifiers) && ParamSpec.class.isAssignableFrom(field.getType())) {
        ParamSpec<?> paramSpec = (ParamSpec<?>) field.get(null);
        // DEFAULT is on the left, so a null context is reported as an offender rather than causing
        // an exception.
        if (!ParamSpec.ParamContext.DEFAULT.equals(paramSpec.getContext())) {
          sb.append(field.getName()).append(", ");
        }
      }
    }

    final String badParams = sb.toString();
    // The collected string is also the failure message, for example "A, B, " when two fields are
    // wrong, so every offender is named.
    Assert.assertEquals(badParams, "", badParams);
  }

  @Test
  public void testPermittedDisplayGroups() throws IllegalArgumentException, IllegalAccessException {
    // Monitoring params should be internal to the monitoring side only.
    StringBuilder sb = new StringBuilder();
    for (Field field : MonitoringParams.class.getDeclaredFields()) {
      final int modifiers = field.getModifiers();
      if (Modifier.isStatic(modifiers) && ParamSpec.class.isAssignableFrom(field.getType())) {
        ParamSpec<?> paramSpec = (ParamSpec<?>) field.get(null);
        // The literal is on the left, so a null display group key is reported (shown as "null")
        // instead of throwing.
        if (!("label.filter.monitoring".equals(paramSpec.getDisplayGroupKey()))) {
          sb.append(field.getName()).append(" (").append(paramSpec.getDisplayGroupKey()).append("),");
        }
      }
    }

    final String badParams = sb.toString();
    Assert.assertEquals(badParams, "", badParams);
  }

  /**
   * Expected warnings step up by release: 200000 for 4.0.0 and 4.4.0, 500000 from 4.5.0 through
   * the latest CDH5 release, and 1000000 for 6.0.0 and the latest CDH6 release.
   */
  @Test
  public void testDataNodeBlockCountThresholds() {
    DualThreshold cdh400 = MonitoringParams.DATANODE_BLOCK_COUNT_THRESHOLDS
        .getDefaultValue(CdhReleases.CDH4_0_0);
    assertDualthreshold(cdh400, 200000);

    DualThreshold cdh440 = MonitoringParams.DATANODE_BLOCK_COUNT_THRESHOLDS
        .getDefaultValue(CdhReleases.CDH4_4_0);
    assertDualthreshold(cdh440, 200000);

    DualThreshold cdh450 = MonitoringParams.DATANODE_BLOCK_COUNT_THRESHOLDS
        .getDefaultValue(CdhReleases.CDH4_5_0);
    assertDualthreshold(cdh450, 500000);

    DualThreshold latestCdh5 = MonitoringParams.DATANODE_BLOCK_COUNT_THRESHOLDS
        .getDefaultValue(CdhReleases.LATEST_CDH5_RELEASE);
    assertDualthreshold(latestCdh5, 500000);

    DualThreshold cdh600 = MonitoringParams.DATANODE_BLOCK_COUNT_THRESHOLDS
        .getDefaultValue(CdhReleases.CDH6_0_0);
    assertDualthreshold(cdh600, 1000000);

    DualThreshold latestCdh6 = MonitoringParams.DATANODE_BLOCK_COUNT_THRESHOLDS
        .getDefaultValue(CdhReleases.LATEST_CDH6_RELEASE);
    assertDualthreshold(latestCdh6, 1000000);
  }

  /**
   * The warning level varies by release, while the critical level (-2.0) and the relation are
   * expected to be the same for every release; a delta of 0.0 requires exact equality.
   */
  public void assertDualthreshold(DualThreshold threshold, double blockCount) {
    Assert.assertEquals(blockCount, threshold.getWarning(), 0.0);
    Assert.assertEquals(-2.0, threshold.getCritical(), 0.0);
    Assert.assertEquals(HdfsThresholdConstants.DATANODE_BLOCK_COUNT_RELATION,
        threshold.getRelation());
  }
}
