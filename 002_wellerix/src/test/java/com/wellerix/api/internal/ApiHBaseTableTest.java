/*
 * Tests the HBase table model from this package: equals and hashCode depend on both the table name
 * and the deleted flag, toString prints both, and checkJsonXML round-trips it.
 */
package com.wellerix.api.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.model.ApiModelTest;

import org.junit.Test;

public class ApiHBaseTableTest {
  @Test
  public void testEquals() {
    ApiHBaseTable t1 = new ApiHBaseTable("t1", true);
    ApiHBaseTable t2 = new ApiHBaseTable("t1", true);

    assertTrue(t1.equals(t2));
    assertEquals(t1.hashCode(), t2.hashCode());

    t2.setTableName("t2");
    assertFalse(t1.equals(t2));
    t2.setTableName(t1.getTableName());

    // Only the deleted flag differs here, so it must take part in equals; it is then set back to
    // true.
    t2.setDeleted(false);
    assertFalse(t1.equals(t2));
    t2.setDeleted(true);
  }

  @Test
  public void testToString() {
    ApiHBaseTable t = new ApiHBaseTable("t1", true);
    assertEquals("ApiHBaseTable{tableName=t1, deleted=true}", t.toString());
  }

  @Test
  public void testSerialization() throws Exception {
    ApiHBaseTable t = new ApiHBaseTable("t1", true);
    ApiModelTest.checkJsonXML(t);
  }
}
