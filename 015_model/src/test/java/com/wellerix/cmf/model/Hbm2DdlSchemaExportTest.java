package com.wellerix.cmf.model;

import com.wellerix.enterprise.HsqlSchemaExportUtil;
import com.wellerix.enterprise.dbutil.DbCommonBaseTest;

import org.junit.Test;

/**
 * Test case that runs hbm2ddl on the current database schema.
 */
public class Hbm2DdlSchemaExportTest {
  @Test
  public void testSchemaExport() {
    // Fails if the schema generated from the "model" persistence unit does not match what the
    // export check expects.
    HsqlSchemaExportUtil.checkSchemaExport(DbCommonBaseTest.getDefaultPersistenceUnit("model"),
        ModelConfiguration.getJPAProperties());
  }
}
