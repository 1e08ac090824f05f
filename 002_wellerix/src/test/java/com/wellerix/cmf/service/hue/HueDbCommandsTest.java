/*
 * Checks that the Hue dump and load database works build their script arguments as the command
 * word followed by the dump file name. Each test puts the file name into a config map under the
 * template name of the dump file parameter, then compares the work's arguments with the expected
 * two-item list.
 */
package com.wellerix.cmf.service.hue;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * Tests for HueDumpDbCmdWork and HueLoadDbCmdWork.
 */
public class HueDbCommandsTest {

  @Test
  public void testDumpDbScriptArgs() {
    DbRole role = mock(DbRole.class);
    when(role.getId()).thenReturn(1L);
    final HueDbCmdWorks.HueDumpDbCmdWork dumpDb = HueDbCmdWorks.HueDumpDbCmdWork.of(role);

    final String fileName = "";
    final Map<String, Object> confData = Maps.newHashMap();
    // The work reads the file name from the config data by this template key, so the key must
    // match the parameter's template name.
    confData.put(HueParams.DATABASE_DUMP_FILE.getTemplateName(), fileName);

    // Expected order: first the verb dumpdata, then the file name unchanged.
    assertEquals(Arrays.asList("dumpdata", fileName), dumpDb.getScriptArguments(confData));
  }

  @Test
  public void testLoadDbScriptArgs() {
    DbRole role = mock(DbRole.class);
    when(role.getId()).thenReturn(1L);
    final HueDbCmdWorks.HueLoadDbCmdWork dumpDb = HueDbCmdWorks.HueLoadDbCmdWork.of(role);

    final String fileName = "";
    final Map<String, Object> confData = Maps.newHashMap();
    confData.put(HueParams.DATABASE_DUMP_FILE.getTemplateName(), fileName);

    // Same layout as the dump test, with loaddata as the verb.
    assertEquals(Arrays.asList("loaddata", fileName), dumpDb.getScriptArguments(confData));
  }
}
