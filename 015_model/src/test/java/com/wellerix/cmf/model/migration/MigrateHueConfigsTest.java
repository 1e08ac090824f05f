/*
 * Checks the static MigrateHueConfigs.getUnsafeHueDbDirPath. A null config returns a fixed default
 * path. A database_dir under that default's directory comes back unchanged. A database_dir
 * elsewhere yields null.
 */
package com.wellerix.cmf.model.migration;

import com.wellerix.cmf.model.DbBaseTest;
import com.wellerix.cmf.model.migration.models.Config;

import java.sql.SQLException;

import org.junit.Assert;
import org.junit.Test;

public class MigrateHueConfigsTest extends DbBaseTest {

  @Test
  public void testGetUnsafeHueDbDirPath() throws SQLException {
    Config defaultConfig = null;
    Assert.assertEquals("/usr/share/hue/desktop/desktop.db",
        MigrateHueConfigs.getUnsafeHueDbDirPath(defaultConfig));

    MigrateHueConfigs mhc = new MigrateHueConfigs();

    String path = "/usr/share/hue/desktop/blah.db";
    // makeConfig is an instance method, so the test creates a MigrateHueConfigs object just to
    // build the input configs.
    Config unsafeConfig = mhc.makeConfig(-1L,
        "database_dir", path);
    Assert.assertEquals(path, MigrateHueConfigs.getUnsafeHueDbDirPath(unsafeConfig));

    path = "/var/lib/blah.db";
    Config safeConfig = mhc.makeConfig(-1L,
        "database_dir", path);
    Assert.assertNull(MigrateHueConfigs.getUnsafeHueDbDirPath(safeConfig));
  }
}
