package com.wellerix.server.web.cmf.work;

import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.service.MonitoringParams;

import org.junit.Assert;
import org.junit.Test;

public class AbstractWorkDaoTest {
  /**
   * It is easy for Work.WorkListSetting and MonitoringParams.WorkListSetting to get out of
   * sync.  This test prevents that.
   */
  @Test
  public void testWorkVisibilitySettingsConsistent() {
    // Equal counts plus every name resolving below means the two enums hold exactly the same
    // names.
    Assert.assertEquals(Work.WorkListSetting.values().length, MonitoringParams.WorkListSetting.values().length);

    // This will throw an exception if these don't match.
    for (Work.WorkListSetting val : Work.WorkListSetting.values()) {
      // valueOf throws IllegalArgumentException when a name has no counterpart, failing the test.
      MonitoringParams.WorkListSetting.valueOf(val.name());
    }
  }
}
