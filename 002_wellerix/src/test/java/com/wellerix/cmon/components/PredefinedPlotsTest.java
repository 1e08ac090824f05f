/*
 * Smoke test that calls both where-clause builders on every RmanViewType value; it fails only if a
 * call throws, since return values are not checked.
 */
package com.wellerix.cmon.components;

import com.wellerix.cmon.MonitoringTypes;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class PredefinedPlotsTest {

  @Test
  public void testHaveWhereClausesForAllViewTypes() {
    for (PredefinedPlots.RmanViewType viewType : PredefinedPlots.RmanViewType.values()) {
      viewType.getRolesWhereClause(ImmutableList.of(
          MonitoringTypes.DATANODE_SUBJECT_TYPE), null);
      viewType.getServiceWhereClause("IMPALA");
    }
  }

}
