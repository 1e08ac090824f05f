/*
 * Checks the argument lists that the Oozie database command works hand to their script. Each work
 * is built by its of factory from a mocked role, and getScriptArguments reads a configuration map
 * keyed by parameter template names.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.model.DbRole;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class OozieDbCommandsTest {

  @Test
  public void testScriptArgs() {
    // Only the id (1) is stubbed on the mocked role, so the factories run with nothing else known
    // about it.
    DbRole r = Mockito.mock(DbRole.class);
    Mockito.when(r.getId()).thenReturn(1L);
    OozieDbCmdWorks.CreateOozieDbTablesCmdWork createCmd =
        OozieDbCmdWorks.CreateOozieDbTablesCmdWork.of(r);
    OozieDbCmdWorks.UpgradeOozieDbCmdWork upgradeCmd =
        OozieDbCmdWorks.UpgradeOozieDbCmdWork.of(r);
    Map<String, Object> confData = Maps.newHashMap();
    // The database type is set to mysql, yet each expected result is a single verb, so the type
    // never appears among these arguments.
    confData.put(OozieParams.OOZIE_DATABASE_TYPE.getTemplateName(),
                 "mysql");
    Assert.assertEquals("create", Iterables.getOnlyElement(createCmd.getScriptArguments(confData)));
    Assert.assertEquals("upgrade", Iterables.getOnlyElement(upgradeCmd.getScriptArguments(confData)));
  }

  @Test
  public void testDumpDbScriptArgs() {
    DbRole role = Mockito.mock(DbRole.class);
    Mockito.when(role.getId()).thenReturn(1L);
    OozieDbCmdWorks.DumpOozieDbCmdWork dumpDb =
        OozieDbCmdWorks.DumpOozieDbCmdWork.of(role);
    String fileName = "dump.zip";
    Map<String, Object> confData = Maps.newHashMap();
    // The expected list is the verb followed by the value stored under the dump file's template
    // name, here dump_db then dump.zip.
    confData.put(OozieParams.OOZIE_DATABASE_DUMP_FILE.getTemplateName(),
        "dump.zip");
    Assert.assertEquals(Arrays.asList("dump_db", "dump.zip"),
        dumpDb.getScriptArguments(confData));
  }

  @Test
  public void testLoadDbScriptArgs() {
    DbRole role = Mockito.mock(DbRole.class);
    Mockito.when(role.getId()).thenReturn(1L);
    OozieDbCmdWorks.LoadOozieDbCmdWork loadDb =
        OozieDbCmdWorks.LoadOozieDbCmdWork.of(role);
    String fileName = "dump.zip";
    Map<String, Object> confData = Maps.newHashMap();
    // Load mirrors dump: the load_db verb first, then the same dump file value.
    confData.put(OozieParams.OOZIE_DATABASE_DUMP_FILE.getTemplateName(),
        "dump.zip");
    Assert.assertEquals(Arrays.asList("load_db", "dump.zip"),
        loadDb.getScriptArguments(confData));
  }
}
