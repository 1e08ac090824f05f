/*
 * Checks that YarnAuxServiceExtension keeps its class name, aux service id and configs, and throws
 * IllegalArgumentException for an id that contains a hyphen or starts with a digit. Two extensions
 * compare equal when their class name and id match, even when their owning services differ.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableMap;

import org.junit.Before;
import org.junit.Test;

public class YarnAuxServiceExtensionTest extends MockBaseTest {

  private DbService spark1;
  private DbService spark2;

  @Before
  public void setupContext() {
    DbCluster cluster = createCluster(1l, "cluster", CdhReleases.CDH5_8_0);
    spark1 = createService(2l, "spark1", "YARN", cluster);
    spark2 = createService(3l, "spark2", "YARN", cluster);
  }

  @Test
  public void testNormalAuxId() {
    // The four-argument form carries a config map, and getConfigs returns an equal map.
    YarnAuxServiceExtension ext = new YarnAuxServiceExtension("class", "id", spark1, ImmutableMap.of("key", "value"));
    assertEquals("class", ext.getClassName());
    assertEquals("id", ext.getAuxServiceId());
    assertEquals(ImmutableMap.of("key", "value"), ext.getConfigs());
  }

  @Test(expected = IllegalArgumentException.class)
  public void testBadId() {
    // A hyphen in the id makes the constructor throw.
    new YarnAuxServiceExtension("class", "aux-id", spark1);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testBadIdStartWithNumber() {
    // An id that begins with a digit is rejected even though the rest of it is letters.
    new YarnAuxServiceExtension("class", "6auxid", spark1);
  }

  @Test
  public void testEquals() {
    YarnAuxServiceExtension ext1 = new YarnAuxServiceExtension("class", "auxId", spark1);
    YarnAuxServiceExtension ext2 = new YarnAuxServiceExtension("class2", "auxId", spark1);
    YarnAuxServiceExtension ext3 = new YarnAuxServiceExtension("class2", "auxId1", spark1);
    YarnAuxServiceExtension ext4 = new YarnAuxServiceExtension("class2", "auxId1", spark2);

    // Changing only the class name is enough to make two extensions unequal.
    assertNotEquals(ext1, ext2);
    assertNotEquals(ext2, ext3);
    // ext3 and ext4 differ only in their owning service and still compare equal, so the service
    // plays no part in equality.
    assertEquals(ext3, ext4);
  }
}
